/*
 * A Throwable carrying an integer code that says why Bluetooth cannot be used; the three negative
 * constants are the codes used.
 */
package com.gartalin.utils.prepare;

public class BleNotReadyException extends Throwable {
    public static final int NOT_SUPPORT_BLUETOOTH = -1;
    public static final int BLUETOOTH_NOT_OPEN = -2;
    public static final int LOCATION_PERMISSIONS_HAS_DENIED = -3;

    private int code;
    public BleNotReadyException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
