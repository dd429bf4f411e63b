// Stand-in for com.clj.fastble's BleNotifyCallback (the BLE library is not served by any registry): the outcome
// of enabling notifications and each value that the device notifies. Called on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
