// Stand-in for com.clj.fastble's BleIndicateCallback (the BLE library is not served by any registry): the
// outcome of enabling indications and each value that the device indicates. Called on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleIndicateCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
