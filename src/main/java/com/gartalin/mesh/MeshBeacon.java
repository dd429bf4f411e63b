package com.gartalin.mesh;

/**
 * A curtain as one scan result shows it (MeshScan builds these; GlobalCache keeps the first one per MAC).
 */
public class MeshBeacon {
    public String mac;
    public String deviceName;
    public int rssi;

    /**
     * Takes the address, advertised name and signal of one scan result. The raw advertisement record is not
     * read: no caller uses more than these three.
     */
    public void load(String mac, String name, int rssi, byte[] scanRecord) {
        this.mac = mac;
        this.deviceName = name;
        this.rssi = rssi;
    }
}
