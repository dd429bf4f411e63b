/*
 * Plain holder for one subgroup's device code, mac and remark.
 */
package com.gartalin.smartcur.model;

/**
 * 获取子组
 */

public class Cur_SubGroup {


    public String device_code;
    public String mac;
    public String remark;



}
