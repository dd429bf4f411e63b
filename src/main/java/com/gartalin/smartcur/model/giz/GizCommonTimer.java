/*
 * Fields of one group timer record: id, group id, date, time, repeat rule, enabled flag, remark
 * and creation time; it declares no methods.
 */
package com.gartalin.smartcur.model.giz;

public class GizCommonTimer {
    private String id;
    private String group_id;
    private String date;
    private String time;
    private String repeat;
    private boolean enabled;
    private String remark;
    private String created_at;
}
