/*
 * A plain holder for one scan result: each of mac, name and rssi (signal strength) has a getter
 * and a setter, and nothing is checked or derived when a value is set.
 */
package com.gartalin.smartcur.model;

/**
 * One curtain found by the add-device scan.
 */
public class BleDeviceMethod {

    private String mac;
    private String name;
    private int rssi;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
