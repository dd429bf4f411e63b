// Stand-in for com.clj.fastble's BleScanCallback (the BLE library is not served by any registry): what a scan
// reports. BleManager calls each method on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /** success is false when Bluetooth is off or a scan is already running; nothing else follows then. */
    public abstract void onScanStarted(boolean success);

    /** Once per device found during this scan. */
    public abstract void onScanning(BleDevice result);

    /** At the scan time-out, with every device that this scan found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
