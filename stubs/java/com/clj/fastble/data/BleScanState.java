// Stand-in for com.clj.fastble's BleScanState (the BLE library is not served by any registry): whether
// BleManager is scanning.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
