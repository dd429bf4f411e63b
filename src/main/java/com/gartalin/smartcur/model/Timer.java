/*
 * Plain record for one timer, which Timer_Table stores under set_id as its primary key, keeping
 * user only as its email.
 */
package com.gartalin.smartcur.model;

public class Timer {

    /**
     * transient keeps user out of Java serialization, yet Timer_Table still writes user.email to
     * user_email and, on load, rebuilds a User holding only that email.
     */
    public transient User user;

    public String set_id;

    public int timer_id;

    public int status;

    public int rate;

    public int hour;

    public int min;

    public int repeatDay;

    public String device_code;

    public String mac;

    public int angle;

    public long createTime;

    public String name;

    @Override
    public String toString() {
        return "Timer{" +
                "user=" + user +
                ", set_id='" + set_id + '\'' +
                ", timer_id=" + timer_id +
                ", status=" + status +
                ", rate=" + rate +
                ", hour=" + hour +
                ", min=" + min +
                ", repeatDay=" + repeatDay +
                ", device_code='" + device_code + '\'' +
                ", mac='" + mac + '\'' +
                ", angle=" + angle +
                '}';
    }
}
