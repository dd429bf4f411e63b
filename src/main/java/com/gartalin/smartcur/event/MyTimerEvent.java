package com.gartalin.smartcur.event;

/**
 * The gateway's answer to a timer command; TimerFragment completes the pending operation when the
 * state is 1.
 */
public class MyTimerEvent {

    private int loginState;

    public MyTimerEvent(int loginState) {
        this.loginState = loginState;
    }

    public int getLoginState() {
        return loginState;
    }
}
