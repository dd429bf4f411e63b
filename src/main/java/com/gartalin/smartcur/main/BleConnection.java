/*
 * Manages Bluetooth LE connections through the FastBle BleManager singleton in two ways. connect
 * takes a list of MAC addresses, disconnects connected devices not in the list, connects the rest
 * with this object as the callback, and then checks once a second until the connected count
 * matches or time runs out, when it posts a ListConnectEvent. connectOne connects a single device
 * with its own callback and reports progress through MyConnectEvent. After either kind of
 * connection, setVersionTypeByMac reads the stored device record and the cached pass data is
 * written to the device.
 */
package com.gartalin.smartcur.main;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MeshAgreement;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.event.ListConnectEvent;
import com.gartalin.smartcur.event.MyConnectEvent;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.utils.RxBus;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.valroLio.NotifyData;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;

/**
 * Because this class is itself a BleGattCallback, connectDeviceByMac can pass this, so batch
 * connections land in the overrides below, while connectOne uses separate anonymous callbacks.
 */
public class BleConnection extends BleGattCallback{
    private static final BleConnection ourInstance = new BleConnection();

    /**
     * MAC addresses from the latest connect request that still need a connect call; addresses
     * already connected and addresses that failed are removed.
     */
    private List<String> connectionTask = new ArrayList<>();

    /**
     * True from the start of a batch connect until the poll ends; onConnectFail retries only while
     * it is set.
     */
    private boolean taskState = false;

    /**
     * Size of the last requested list; the poll treats the batch as done when the total connected
     * count equals it.
     */
    private int taskCount = 0;

    /**
     * Poll ticks used by the current batch, reset to zero when the poll ends.
     */
    int connectionCount = 0;

    // Polls once a second until every requested device is connected or 12 attempts have passed
    private Handler connectionHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();

            // Only counts are compared, not addresses. The first tick comes at 1 s and
            // connectionCount rises by one on each unfinished tick, so the >= 12 test first passes
            // on the 13th tick, about 13 s after connect.
            if ((allConnectedDevice != null && allConnectedDevice.size() == taskCount) || (connectionCount >= 12)) {
                // Clears any other queued tick, such as one left by a repeated connect call, so
                // the poll does not carry on after it ends.
                connectionHandler.removeMessages(1);
                connectionCount = 0;
                StringBuilder stringBuffer = new StringBuilder();
                stringBuffer.append("[");
                if (allConnectedDevice != null) {
                    for (BleDevice device : allConnectedDevice){
                        stringBuffer.append(device.getMac());
                        stringBuffer.append(" ");
                    }
                }
                stringBuffer.append("]");
                Log.i("connected devices : "+stringBuffer.toString(),"");
                // Ending the batch here stops onConnectFail from retrying.
                taskState = false;
                RxBus.getInstance().post(new ListConnectEvent());
            }else {
                connectionCount++;
                Log.i("connectionHandler",""+connectionCount);
                connectionHandler.sendEmptyMessageDelayed(1,1000);
            }
        }
    };


    public static BleConnection getInstance() {
        return ourInstance;
    }

    private BleConnection() {
        // Library-wide settings: at most 5 connections, 5 reconnect tries 3000 ms apart, writes
        // split into 20-byte packets, a 10000 ms connect timeout and an 18000 ms operation
        // timeout.
        BleManager.getInstance().enableLog(true).setMaxConnectCount(5).setReConnectCount(5, 3000).setSplitWriteNum(20).setConnectOverTime(10000).setOperateTimeout(18 * 1000);
    }

    @Override
    public void onStartConnect() {
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        Log.e(String.format("%s onConnectFail",bleDevice.getMac()),exception.getDescription());
        // Each failure starts another attempt for the same address, using this same callback,
        // while the poll is still running. Once the poll ends, failures are not retried.
        connectionTask.remove(bleDevice.getMac());
        if (taskState) {
            connectDeviceByMac(bleDevice.getMac());
        }
    }

    @Override
    public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
        final String mac = bleDevice.getMac();
        // Only batch connections reach this counter; connectOne's callback does not touch
        // APP.connectedCount.
        APP.connectedCount++;
        Log.i(String.format("%s connected",mac),"");
        // Running setVersionTypeByMac first means DataCommon has been updated before the pass
        // frame is built; the 2 ms post runs both steps on handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVersionTypeByMac(mac);
                byte[] bt = GlobalCache.getInstance().getPassData();
                writeOneData(bleDevice,DataCommon.pass(bt));
            }
        },2);
    }

    // The stored remark holds "type:N"; the high byte of N selects the protocol version
    private void setVersionTypeByMac(String mac) {
        Device device;
        // Looks up the record for the current user's email and this MAC; no record, no remark or
        // an unparsable number leaves the version type unchanged.
        device = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).and(Device_Table.device_mac.eq(mac)).querySingle();
        if (device != null){
            String type = device.remark;
            if (type != null) {
                String[] split = device.remark.split(",");
                // Example: remark "type:300,x" splits into two parts; 300 >> 8 is 1, so version
                // type 2 is set. Values 0 to 255 give type 1; a higher byte above 1 changes
                // nothing.
                if (split != null && split.length == 2) {
                    try {
                        String vls = split[0].replace("type:", "");
                        int values = Integer.valueOf(vls);
                        int version = values >> 8;
                        if (version == 0) {
                            DataCommon.setVersionType(1);
                        } else if (version == 1) {
                            DataCommon.setVersionType(2);
                        }
                    } catch (Exception e) {

                    }
                } else if (type.trim().contains("type:")) {
                    try {
                        String vls = type.replace("type:", "");
                            int values = Integer.valueOf(vls);
                            int version = values >> 8;
                            if (version == 0) {
                                DataCommon.setVersionType(1);
                            } else if (version == 1) {
                                DataCommon.setVersionType(2);
                            }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    public void writeOneData(final BleDevice bleDevice, byte[] data) {
            // The write's success and failure are both ignored by the empty callbacks.
            if (BleManager.getInstance().isConnected(bleDevice)) {
                BleManager.getInstance().write(bleDevice, MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_COMMAND_CUR().toString(), data, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    }
                });

            } else {
                // When the device is not connected, this data is not queued; connectOne's success
                // path writes the pass frame and a time update instead.
                connectOne(bleDevice, true);
            }
    }

    /**
     * isLogin only controls the START, FAIL and SUCCESS events; DISCONNECT is posted either way.
     */
    public void connectOne(final BleDevice bleDevice, final boolean isLogin) {
        // The braces below form a plain block, not the if body, so the connect always runs; only
        // cancelScan depends on the scan state.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
            BleManager.getInstance().cancelScan();
        {
            BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    Log.e("onStartConnect", "onStartConnect: ");
                    if (isLogin) {
                        RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_START));
                    }
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    Log.e("onConnectFail", "onConnectFail: "+exception);
                    if (isLogin) {
                        RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_FAIL));
                    }
                }

                @Override
                public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    Log.e("111onConnectSuccess", "onConnectSuccess: "+bleDevice.getMac());
                    // The delays, not the code order, set the sequence: pass frame at 300 ms,
                    // NotifyData at 400 ms, then the time update and CONNECT_SUCCESS at 500 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RxBus.getInstance().post(new NotifyData());
                        }
                    },400);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setVersionTypeByMac(bleDevice.getMac());
                            writeOneData(bleDevice, DataCommon.pass(GlobalCache.getInstance().getPassData()));
                        }
                    },300);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeOneData(bleDevice, DataCommon.updateDeviceTime());
                            if (isLogin) {
                                RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_SUCCESS));
                            }
                        }
                    },500);

                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    Log.e("onDisConnected", "connectOne12: " + isActiveDisConnected + device.getMac());
                    RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.DISCONNECT));
                    // Closing releases the GATT client, so a later connection opens a fresh one.
                    gatt.disconnect();
                    gatt.close();

                }
            });
        }

    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        // Batch connections close their GATT object on disconnect the same way connectOne's
        // callback does.
        gatt.disconnect();
        gatt.close();
        Log.e(String.format("%s onDisConnected",device.getMac()),"");
    }

    public void connect(final List<String> task){
        // Replaces any earlier batch request.
        connectionTask.clear();
        connectionTask.addAll(task);
        if (task != null) {
            taskCount = task.size();
        }
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
            BleManager.getInstance().cancelScan();
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        for (BleDevice device : allConnectedDevice) {
            // Connected devices not in the list are disconnected, so that ideally only requested
            // devices count toward taskCount in the poll.
            if (!task.contains(device.getMac())) {
                BleManager.getInstance().disconnect(device);
            }else {
                // Already-connected task devices are dropped from connectionTask, so the loop
                // below does not call connect for them.
                connectionTask.remove(device.getMac());
            }
        }
        taskState = true;
        // Iterates a copy because onConnectFail removes entries from connectionTask.
        for (String mac : new ArrayList<>(connectionTask)){
                    connectDeviceByMac(mac);
        }

        // Starts the poll; its first tick runs 1 s later.
        connectionHandler.sendEmptyMessageDelayed(1,1000);
    }

    private void connectDeviceByMac(String mac) {
        // Passing this sends the outcome to this class's onConnectSuccess, onConnectFail and
        // onDisConnected.
        BleManager.getInstance().connect(mac, this);
    }


    /**
     * Created while the singleton is built, so it is bound to the looper of the thread that first
     * calls getInstance; the delayed writes in both success paths run there.
     */
    Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            _connect();
            handler.removeCallbacks(runnable);
        }
    };

    private void _connect() {
    }
}
