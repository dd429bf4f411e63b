/*
 * A scheduler record with id, date, time, repeat rule, enabled flag, raw payload, remark and
 * creation time. Six fields have getters; date and repeat are read only through toString, which
 * prints every field.
 */
package com.gartalin.smartcur.model.giz;

public class GizScheduler {
    private String id;
    private String date;
    private String time;
    private String repeat;
    private boolean enabled;
    private String raw;
    private String remark;
    private String created_at;

    public String getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getRaw() {
        return raw;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreated_at() {
        return created_at;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and enabled is not; a null field prints as
        // null, since string concatenation turns null into "null".
        return "GizScheduler{" +
                "id='" + id + '\'' +
                ", date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", repeat='" + repeat + '\'' +
                ", enabled=" + enabled +
                ", raw='" + raw + '\'' +
                ", remark='" + remark + '\'' +
                ", created_at='" + created_at + '\'' +
                '}';
    }
}
