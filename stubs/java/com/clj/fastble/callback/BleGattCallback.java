// Stand-in for com.clj.fastble's BleGattCallback (the BLE library is not served by any registry): what a
// connection attempt reports. BleManager calls each method on the main thread.
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public abstract class BleGattCallback {

    /** The attempt has begun. */
    public abstract void onStartConnect();

    /** Every try of the attempt failed (not in range, Bluetooth off, too many links). */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** The link is up; status is 0 (GATT success). */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /** The link went down: isActiveDisConnected is true when this side asked for it. */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
