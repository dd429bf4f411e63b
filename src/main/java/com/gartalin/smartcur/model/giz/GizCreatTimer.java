/*
 * Collects the values for a new timer: date, time, repeat rule, enabled flag, a raw payload and a
 * remark. Each field has only a setter and no getter, so callers fill it step by step and this
 * code never reads the values back one by one.
 */
package com.gartalin.smartcur.model.giz;

public class GizCreatTimer {
    private String date;
    private String time;
    private String repeat;
    private boolean enabled;
    private String raw;
    private String remark;

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
