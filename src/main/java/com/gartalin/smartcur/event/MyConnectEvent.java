/*
 * Reports a change in connection state as one of four int codes, together with a flag that marks
 * the event as scene-related; the one-argument constructor leaves that flag false.
 */
package com.gartalin.smartcur.event;

public class MyConnectEvent {

    public static final int DISCONNECT = -1; //断开连接
    public static final int CONNECT_FAIL = 404;  //连接失败
    public static final int CONNECT_SUCCESS = 1; //连接成功
    public static final int CONNECT_START = 0; //连接中
    /**
     * The value is not checked against the four constants, so any int is accepted.
     */
    private int type;
    private boolean isScene;

    public boolean isScene() {
        return isScene;
    }

    public void setScene(boolean scene) {
        isScene = scene;
    }

    public MyConnectEvent(int type) {
        this.type = type;
    }

    public MyConnectEvent(int type, boolean isScene) {
        this.type = type;
        this.isScene = isScene;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
