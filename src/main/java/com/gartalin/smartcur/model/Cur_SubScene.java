/*
 * Plain holder for one sub-scene: did, remark, raw and time.
 */
package com.gartalin.smartcur.model;

/**
 * 子场景
 */

public class Cur_SubScene {

    public String did;
    public String remark;
    public String raw;
    public int time;
    @Override
    public String toString() {
        // raw is printed without quotes, unlike did and remark.
        return "Cur_SubScene{" +
                "did='" + did + '\'' +
                ", remark='" + remark + '\'' +
                ", raw=" + raw +
                ", time=" + time +
                '}';
    }
}
