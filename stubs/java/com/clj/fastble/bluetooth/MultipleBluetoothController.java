// Stand-in for com.clj.fastble's MultipleBluetoothController (the BLE library is not served by any
// registry): the set of connections that BleManager keeps; the app only drops pending connection attempts.
package com.clj.fastble.bluetooth;

import com.clj.fastble.BleManager;

public class MultipleBluetoothController {
    private final BleManager manager;

    public MultipleBluetoothController(BleManager manager) {
        this.manager = manager;
    }

    /** Abandons the attempts still connecting to this device: they report nothing more. */
    public void removeConnectingBle(BleBluetooth bleBluetooth) {
        if (bleBluetooth != null && bleBluetooth.getDevice() != null) {
            manager.cancelConnecting(bleBluetooth.getDevice().getMac());
        }
    }
}
