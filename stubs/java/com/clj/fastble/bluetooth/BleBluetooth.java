// Stand-in for com.clj.fastble's BleBluetooth (the BLE library is not served by any registry): the handle of
// one device's connection, which the app builds only to hand to
// MultipleBluetoothController.removeConnectingBle.
package com.clj.fastble.bluetooth;

import com.clj.fastble.data.BleDevice;

public class BleBluetooth {
    private final BleDevice device;

    public BleBluetooth(BleDevice device) {
        this.device = device;
    }

    BleDevice getDevice() {
        return device;
    }
}
