// Stand-in for com.clj.fastble's BleException (the BLE library is not served by any registry): why a BLE
// operation failed. Codes used by BleManager: 100 time-out, 101 GATT/link error, 102 device not connected
// (the control screens reconnect on it), 103 any other refusal (no such characteristic, no data).
package com.clj.fastble.exception;

public class BleException {
    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
