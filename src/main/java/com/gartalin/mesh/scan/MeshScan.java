/*
 * Scans for Bluetooth LE devices and emits each usable result as a MeshBeacon through an RxJava
 * Observable. The public scan entry point checks location permission and the Bluetooth adapter
 * first, and returns an error Observable as soon as one check fails. Only when all checks pass
 * does it hand off to the private scan pipeline. That pipeline maps raw scan results into beacons,
 * drops weak or unnamed ones, and runs the scan as repeated timed passes.
 */
package com.gartalin.mesh.scan;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.gartalin.mesh.MeshBeacon;
import com.gartalin.utils.prepare.BleNotReadyException;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.yanzhenjie.permission.AndPermission;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class MeshScan {
    private Context context;
    private RxBleClient rxBleClient;
    /**
     * Holds the value of BluetoothAdapter.getDefaultAdapter(), which is null on hardware without
     * Bluetooth; scan() tests for that before using it.
     */
    private BluetoothAdapter bluetoothAdapter;

    public MeshScan(Context context) {
        this.context = context;
        rxBleClient = RxBleClient.create(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * @param scanTimes 重复扫描几次
     * @param scanningTime 每次扫描时长
     * @return MeshBeacon 返回扫描的设备
     */
    public Observable<MeshBeacon> scan(int scanTimes,int scanningTime) {
        // The checks run in a fixed order: location permission, then a missing adapter, then a
        // disabled adapter. Only the first failing check is reported.
        if (!AndPermission.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION
                , Manifest.permission.ACCESS_FINE_LOCATION))
            return Observable.error(new BleNotReadyException(BleNotReadyException.LOCATION_PERMISSIONS_HAS_DENIED));
        if (bluetoothAdapter == null)
            return Observable.error(new BleNotReadyException(BleNotReadyException.NOT_SUPPORT_BLUETOOTH));
        if (!bluetoothAdapter.isEnabled())
            return Observable.error(new BleNotReadyException(BleNotReadyException.BLUETOOTH_NOT_OPEN));
        return _scan(scanTimes,scanningTime);
    }

    private Observable<MeshBeacon> _scan(int scanTimes,int scanningTime) {
        // Low-latency mode with CALLBACK_TYPE_ALL_MATCHES reports every advertisement heard, so
        // the same device can be emitted many times in one pass.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        return rxBleClient.scanBleDevices(settings)
                .map(new Func1<ScanResult, MeshBeacon>() {
                    @Override
                    public MeshBeacon call(ScanResult scanResult) {
                        Log.e("call","call: "+scanResult.getBleDevice().getName());
                        MeshBeacon beacon = new MeshBeacon();
                        beacon.load(scanResult.getBleDevice().getMacAddress(), scanResult.getBleDevice().getName(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
                        return beacon;
                    }
                })
                .filter(new Func1<MeshBeacon, Boolean>() {
                    @Override
                    public Boolean call(MeshBeacon beacon) {
                        // A beacon passes only if it has a non-empty name and an RSSI strictly
                        // above -85 dBm: -84 is kept, while -85 and -90 are dropped.
                        return !TextUtils.isEmpty(beacon.deviceName)&&beacon.rssi>-85;
                    }
                })
                .take(scanningTime, TimeUnit.SECONDS)
                .repeat(scanTimes);
    }
}
