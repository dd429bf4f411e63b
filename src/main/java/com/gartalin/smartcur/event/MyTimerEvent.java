package com.gartalin.smartcur.event;

/**
 * The gateway's answer to a timer command; TimerFragment completes the pending operation when the
 * state is 1.
 */
public class MyTimerEvent {

    private int state;

    public MyTimerEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
