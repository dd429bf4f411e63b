// Stand-in for com.clj.fastble's BleWriteCallback (the BLE library is not served by any registry): the outcome
// of a write, once per packet of the split write. BleManager calls each method on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** Packet current (1-based) of total was written; justWrite holds its bytes. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
