/*
 * Device record, also used as a list item of a single fixed type.
 */
package com.gartalin.smartcur.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 设备信息
 */
public class Device implements MultiItemEntity {

    public User user;

    public String did;
    public String name;
    public int deviceType;
    public String remark;
    public boolean is_online;
    public String product_key;
    public String device_mac;
    public String room_did;
    public int share;
    public int reverse;
    public String fav;
    public int speed;
    public String gateway_did;
    /**
     * transient, so Java serialization skips it.
     */
    public transient int id;

    @Override
    public String toString() {
        // Omits is_online and id.
        return "Device{" +
                "user=" + user +
                ", did='" + did + '\'' +
                ", name='" + name + '\'' +
                ", deviceType=" + deviceType +
                ", remark='" + remark + '\'' +
                ", product_key='" + product_key + '\'' +
                ", device_mac='" + device_mac + '\'' +
                ", room_did='" + room_did + '\'' +
                ", share=" + share +
                ", reverse=" + reverse +
                ", fav='" + fav + '\'' +
                ", speed=" + speed +
                ", gateway_did='" + gateway_did + '\'' +
                '}';
    }

    @Override
    public int getItemType() {
        // Every Device reports item type 1, so a multi-type list shows all devices with the same
        // item layout.
        return 1;
    }
}
