// Stand-in for com.clj.fastble's BleManager (the BLE library is not served by any registry): scanning,
// connecting by MAC, writing, notifications and indications, with only the members that the app calls. The
// devices on the other side are the simulated curtains of SimulatedCurtains (the curtain motors are hosts that
// are not rebuilt here). Whether Bluetooth is on comes from the platform's BluetoothAdapter (under Robolectric:
// the shadow adapter, off until a test or the start enables it). Every callback arrives later on the main
// thread, through a Handler on the main Looper.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.bluetooth.MultipleBluetoothController;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleManager {
    private static final String TAG = "BleManager";

    static final int CODE_TIMEOUT = 100;
    static final int CODE_GATT = 101;
    static final int CODE_NOT_CONNECTED = 102;
    static final int CODE_OTHER = 103;

    /** How long connecting to a curtain in range takes. */
    private static final long CONNECT_LATENCY_MS = 100;
    /** A scan finds the curtains in range one after the other, this far apart. */
    private static final long DISCOVERY_STEP_MS = 100;

    private static final BleManager INSTANCE = new BleManager();

    private Context context;
    private boolean log;
    private int maxConnectCount = 7;
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    /** Kept as set: every operation on a simulated curtain is answered well within it. */
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private Object currentScan;
    private final Map<String, List<Attempt>> connecting = new HashMap<>();
    private final MultipleBluetoothController multipleBluetoothController = new MultipleBluetoothController(this);
    private Handler handler;

    private BleManager() {
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setMaxConnectCount(int count) {
        // Takes any count, unlike the library, which lowers a count above 7 to 7.
        maxConnectCount = count;
        return this;
    }

    /** A failed connection attempt is tried again count more times, interval ms apart, before it fails. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    /** Writes longer than this are sent as several packets of at most num bytes. */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
        return this;
    }

    /** A connection attempt to a device that does not answer fails after this many ms. */
    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        if (config != null) {
            scanRule = config;
        }
    }

    public MultipleBluetoothController getMultipleBluetoothController() {
        return multipleBluetoothController;
    }

    // ---------------------------------------------------------------------------------------------- adapter

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the adapter to switch Bluetooth on. */
    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    // ---------------------------------------------------------------------------------------------- scan

    public BleScanState getScanSate() {
        return scanState;
    }

    /**
     * Finds the simulated curtains in range, one after the other, and finishes at the rule's time-out with all
     * of them. With Bluetooth off, or while a scan runs, only onScanStarted(false) is reported.
     */
    public void scan(final BleScanCallback callback) {
        // The library reports onScanStarted(false) at once, inside this call; here it comes later
        // through the handler.
        if (!isBlueEnable() || scanState == BleScanState.STATE_SCANNING) {
            log("scan refused: bluetooth " + (isBlueEnable() ? "busy" : "off"));
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                }
            });
            return;
        }
        final Object scan = new Object();
        currentScan = scan;
        scanState = BleScanState.STATE_SCANNING;
        final List<BleDevice> found = new ArrayList<>();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
            }
        });
        List<SimulatedCurtains.Curtain> curtains = SimulatedCurtains.all();
        for (int i = 0; i < curtains.size(); i++) {
            final SimulatedCurtains.Curtain curtain = curtains.get(i);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentScan != scan || !curtain.isInRange() || !isBlueEnable()) {
                        return;
                    }
                    BleDevice device = curtain.advertisement();
                    found.add(device);
                    log("found " + device);
                    callback.onScanning(device);
                }
            }, DISCOVERY_STEP_MS * (i + 1));
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentScan != scan) {
                    return;
                }
                currentScan = null;
                scanState = BleScanState.STATE_IDLE;
                callback.onScanFinished(new ArrayList<>(found));
            }
        }, scanRule.getScanTimeOut());
    }

    /** Stops the running scan; its callback hears nothing more. */
    public void cancelScan() {
        // The library's stop still reports onScanFinished with the devices found so far; here the
        // callback hears nothing more.
        currentScan = null;
        scanState = BleScanState.STATE_IDLE;
    }

    // ---------------------------------------------------------------------------------------------- connect

    /**
     * Connects to the device with this MAC. A curtain in range answers after a short while; a device that is
     * not there lets each try run into the connect time-out; failed tries are repeated as setReConnectCount
     * says before onConnectFail.
     */
    public void connect(final String mac, final BleGattCallback callback) {
        // Returns nothing, unlike the library's connect(String, ...), which returns the
        // BluetoothGatt.
        final Attempt attempt = new Attempt(mac, deviceFor(mac), callback, reConnectCount);
        synchronized (connecting) {
            List<Attempt> list = connecting.get(key(mac));
            if (list == null) {
                list = new ArrayList<>();
                connecting.put(key(mac), list);
            }
            list.add(attempt);
        }
        log("connect " + mac);
        post(new Runnable() {
            @Override
            public void run() {
                if (!attempt.cancelled) {
                    callback.onStartConnect();
                }
            }
        });
        tryConnect(attempt);
    }

    private void tryConnect(final Attempt attempt) {
        // With Bluetooth off the library fails at once, inside connect and before any
        // onStartConnect; here onStartConnect comes first and the failure follows after the
        // latency.
        if (!isBlueEnable()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    fail(attempt, new BleException(CODE_GATT, "Bluetooth not enabled"));
                }
            }, CONNECT_LATENCY_MS);
            return;
        }
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.reachable(attempt.mac);
        if (curtain == null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryOrFail(attempt, new BleException(CODE_TIMEOUT, "connection timed out"));
                }
            }, connectOverTime);
            return;
        }
        // The library does not refuse here: it connects and drops its least recently used link
        // once more than maxConnectCount links are up.
        if (!curtain.connected && getAllConnectedDevice().size() >= maxConnectCount) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryOrFail(attempt, new BleException(CODE_GATT, "connection refused: too many links"));
                }
            }, CONNECT_LATENCY_MS);
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (attempt.cancelled) {
                    return;
                }
                SimulatedCurtains.Curtain now = SimulatedCurtains.reachable(attempt.mac);
                if (now == null || !isBlueEnable()) {
                    retryOrFail(attempt, new BleException(CODE_GATT, "connection lost: the device is gone"));
                    return;
                }
                finish(attempt);
                if (!now.connected) {
                    now.connected = true;
                    now.gatt = openGatt(attempt.mac);
                    now.subscriptions.clear();
                    now.loggedIn = false;
                }
                now.linkDevice = attempt.device;
                now.gattCallback = attempt.callback;
                log("connected " + attempt.mac);
                attempt.callback.onConnectSuccess(attempt.device, now.gatt, BluetoothGatt.GATT_SUCCESS);
            }
        }, CONNECT_LATENCY_MS);
    }

    private void retryOrFail(final Attempt attempt, BleException exception) {
        if (attempt.cancelled) {
            return;
        }
        if (attempt.retriesLeft > 0) {
            attempt.retriesLeft--;
            log("connect " + attempt.mac + " failed (" + exception.getDescription() + "), trying again");
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!attempt.cancelled) {
                        tryConnect(attempt);
                    }
                }
            }, reConnectInterval);
        } else {
            fail(attempt, exception);
        }
    }

    private void fail(Attempt attempt, BleException exception) {
        if (attempt.cancelled) {
            return;
        }
        finish(attempt);
        log("connect " + attempt.mac + " failed: " + exception.getDescription());
        attempt.callback.onConnectFail(attempt.device, exception);
    }

    private void finish(Attempt attempt) {
        synchronized (connecting) {
            List<Attempt> list = connecting.get(key(attempt.mac));
            if (list != null) {
                list.remove(attempt);
                if (list.isEmpty()) {
                    connecting.remove(key(attempt.mac));
                }
            }
        }
    }

    /** Abandons every attempt still connecting to this MAC (used by MultipleBluetoothController). */
    public void cancelConnecting(String mac) {
        List<Attempt> list;
        synchronized (connecting) {
            list = connecting.remove(key(mac));
        }
        if (list != null) {
            for (Attempt attempt : list) {
                attempt.cancelled = true;
            }
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return linked(bleDevice) != null;
    }

    /** A new list of the devices whose link is up. */
    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (SimulatedCurtains.Curtain curtain : SimulatedCurtains.all()) {
            if (curtain.connected) {
                list.add(curtain.linkDevice);
            }
        }
        return list;
    }

    /** Drops the link (onDisConnected with isActiveDisConnected true) and abandons attempts in progress. */
    public void disconnect(BleDevice bleDevice) {
        if (bleDevice == null) {
            return;
        }
        cancelConnecting(bleDevice.getMac());
        SimulatedCurtains.Curtain curtain = linked(bleDevice);
        if (curtain != null) {
            dropLink(curtain, true);
        }
    }

    /** Stops scanning, abandons attempts and drops every link. */
    public void destroy() {
        cancelScan();
        List<String> macs;
        synchronized (connecting) {
            macs = new ArrayList<>(connecting.keySet());
        }
        for (String mac : macs) {
            cancelConnecting(mac);
        }
        for (SimulatedCurtains.Curtain curtain : SimulatedCurtains.all()) {
            if (curtain.connected) {
                dropLink(curtain, true);
            }
        }
    }

    /** The link of this curtain goes down; its gatt callback hears of it. */
    void dropLink(SimulatedCurtains.Curtain curtain, final boolean active) {
        if (!curtain.connected) {
            return;
        }
        final BleGattCallback callback = curtain.gattCallback;
        final BleDevice device = curtain.linkDevice;
        final BluetoothGatt gatt = curtain.gatt;
        curtain.connected = false;
        curtain.gatt = null;
        curtain.gattCallback = null;
        curtain.subscriptions.clear();
        curtain.loggedIn = false;
        log("disconnected " + curtain.mac + (active ? "" : " by the device"));
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onDisConnected(active, device, gatt, 0);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------- GATT operations

    /**
     * Writes data to the characteristic, split into packets of setSplitWriteNum bytes; the device takes each
     * packet and onWriteSuccess follows it.
     */
    public void write(BleDevice bleDevice, String uuid_service, final String uuid_write, byte[] data,
                      final BleWriteCallback callback) {
        final SimulatedCurtains.Curtain curtain = linked(bleDevice);
        if (curtain == null) {
            writeFailure(callback, new BleException(CODE_NOT_CONNECTED, "device not connected"));
            return;
        }
        if (data == null) {
            writeFailure(callback, new BleException(CODE_OTHER, "no data to write"));
            return;
        }
        if (!curtain.canWrite(uuid_service, uuid_write)) {
            writeFailure(callback, new BleException(CODE_OTHER, "no such writable characteristic on the device"));
            return;
        }
        final List<byte[]> packets = new ArrayList<>();
        if (data.length == 0) {
            packets.add(data);
        }
        for (int from = 0; from < data.length; from += splitWriteNum) {
            packets.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + splitWriteNum)));
        }
        final boolean[] failed = {false};
        for (int i = 0; i < packets.size(); i++) {
            final int current = i + 1;
            final byte[] packet = packets.get(i);
            post(new Runnable() {
                @Override
                public void run() {
                    if (failed[0]) {
                        return;
                    }
                    if (!curtain.connected) {
                        failed[0] = true;
                        if (callback != null) {
                            callback.onWriteFailure(new BleException(CODE_NOT_CONNECTED, "device not connected"));
                        }
                        return;
                    }
                    curtain.receive(uuid_write, packet);
                    if (callback != null) {
                        callback.onWriteSuccess(current, packets.size(), packet);
                    }
                }
            });
        }
    }

    private void writeFailure(final BleWriteCallback callback, final BleException exception) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onWriteFailure(exception);
            }
        });
    }

    /** Subscribes to the characteristic's notifications; a later notify on it replaces this callback. */
    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, final BleNotifyCallback callback) {
        SimulatedCurtains.Curtain curtain = linked(bleDevice);
        final BleException refusal = curtain == null
                ? new BleException(CODE_NOT_CONNECTED, "device not connected")
                : curtain.canNotify(uuid_service, uuid_notify)
                ? null : new BleException(CODE_OTHER, "no such notifying characteristic on the device");
        if (refusal == null) {
            curtain.subscriptions.put(subscriptionKey(false, uuid_notify), callback);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal == null) {
                    callback.onNotifySuccess();
                } else {
                    callback.onNotifyFailure(refusal);
                }
            }
        });
    }

    public boolean stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        SimulatedCurtains.Curtain curtain = linked(bleDevice);
        return curtain != null && curtain.subscriptions.remove(subscriptionKey(false, uuid_notify)) != null;
    }

    /** Subscribes to the characteristic's indications; a later indicate on it replaces this callback. */
    public void indicate(BleDevice bleDevice, String uuid_service, String uuid_indicate,
                         final BleIndicateCallback callback) {
        SimulatedCurtains.Curtain curtain = linked(bleDevice);
        final BleException refusal = curtain == null
                ? new BleException(CODE_NOT_CONNECTED, "device not connected")
                : curtain.canNotify(uuid_service, uuid_indicate)
                ? null : new BleException(CODE_OTHER, "no such indicating characteristic on the device");
        if (refusal == null) {
            curtain.subscriptions.put(subscriptionKey(true, uuid_indicate), callback);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal == null) {
                    callback.onIndicateSuccess();
                } else {
                    callback.onIndicateFailure(refusal);
                }
            }
        });
    }

    public boolean stopIndicate(BleDevice bleDevice, String uuid_service, String uuid_indicate) {
        SimulatedCurtains.Curtain curtain = linked(bleDevice);
        return curtain != null && curtain.subscriptions.remove(subscriptionKey(true, uuid_indicate)) != null;
    }

    /** A value that the curtain notifies/indicates on a characteristic reaches the subscribed callbacks. */
    void deliver(final SimulatedCurtains.Curtain curtain, String characteristic, final byte[] value) {
        if (!curtain.connected) {
            return;
        }
        for (final boolean indication : new boolean[]{false, true}) {
            final String key = subscriptionKey(indication, characteristic);
            final Object callback = curtain.subscriptions.get(key);
            if (callback == null) {
                continue;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (!curtain.connected || curtain.subscriptions.get(key) != callback) {
                        return;
                    }
                    if (indication) {
                        ((BleIndicateCallback) callback).onCharacteristicChanged(value.clone());
                    } else {
                        ((BleNotifyCallback) callback).onCharacteristicChanged(value.clone());
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------- helpers

    /** Forgets scans and attempts in progress (SimulatedCurtains.reset, between tests). */
    void clearState() {
        cancelScan();
        synchronized (connecting) {
            for (List<Attempt> list : connecting.values()) {
                for (Attempt attempt : list) {
                    attempt.cancelled = true;
                }
            }
            connecting.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private SimulatedCurtains.Curtain linked(BleDevice bleDevice) {
        if (bleDevice == null) {
            return null;
        }
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(bleDevice.getMac());
        return curtain != null && curtain.connected ? curtain : null;
    }

    private BleDevice deviceFor(String mac) {
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(mac);
        return curtain != null ? curtain.advertisement() : new BleDevice(mac, null, 0, null);
    }

    /** The platform's GATT client handle for the link, which the app's callbacks disconnect and close. */
    private BluetoothGatt openGatt(String mac) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null
                    : adapter.getRemoteDevice(mac).connectGatt(context, false, new BluetoothGattCallback() {
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "no GATT handle for " + mac, e);
            return null;
        }
    }

    private static String subscriptionKey(boolean indication, String uuid) {
        return (indication ? "i:" : "n:") + (uuid == null ? "" : uuid.toLowerCase());
    }

    private static String key(String mac) {
        return mac == null ? "" : mac.toUpperCase();
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) {
            handler = new Handler(main);
        }
        return handler;
    }

    void post(Runnable runnable) {
        handler().post(runnable);
    }

    void postDelayed(Runnable runnable, long delay) {
        handler().postDelayed(runnable, delay);
    }

    void log(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    private static final class Attempt {
        final String mac;
        final BleDevice device;
        final BleGattCallback callback;
        int retriesLeft;
        volatile boolean cancelled;

        Attempt(String mac, BleDevice device, BleGattCallback callback, int retries) {
            this.mac = mac;
            this.device = device;
            this.callback = callback;
            this.retriesLeft = retries;
        }
    }
}
