// Stand-in for com.clj.fastble's BleDevice (the BLE library is not served by any registry): a device as a scan
// or a connection attempt sees it: its address, advertised name, signal and raw advertisement record.
package com.clj.fastble.data;

public class BleDevice {
    private final String mac;
    private final String name;
    private final int rssi;
    private final byte[] scanRecord;

    /**
     * name is null for a device that has not been seen advertising; scanRecord may be null then too.
     */
    public BleDevice(String mac, String name, int rssi, byte[] scanRecord) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /** "AA:BB:CC:DD:EE:FF", upper case. */
    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    /** Signal strength in dBm. */
    public int getRssi() {
        return rssi;
    }

    /** The advertisement's AD structures (length, type, data ...). */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String toString() {
        return "BleDevice{" + mac + ", " + name + ", " + rssi + "}";
    }
}
