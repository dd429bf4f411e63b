/*
 * Manages Bluetooth LE connections and command writes through the FastBLE BleManager singleton. It
 * offers a sequential connection queue, single-device connects that can report login events, and a
 * batch hand-off of MACs to BleConnection. Each successful connect schedules a write of the
 * GlobalCache pass data on the shared handler a few hundred milliseconds later, and some paths
 * follow it with a device-time update or caller payloads at later offsets. Every write picks its
 * service and characteristic from the device's stored remark, looked up by user email and MAC, and
 * scene and list writes may first rewrite the command's fifth byte from that remark. The
 * connectOne variants post connection state to RxBus, while bleDevices, connectionQueue and
 * failedDevices are instance state shared by all methods.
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
import com.telink.util.ArraysUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBleManager {
    /**
     * Holds the last list handed to connectList. writeList and writeListDisConnect iterate it, so
     * they do nothing until connectList has been called.
     */
    private List<BleDevice> bleDevices = new ArrayList<>();
    /**
     * Keyed by MAC. connectAndSendData adds a device here when its connect fails, connect
     * successes in the queue and in checkConnect remove it, and connectList clears it.
     */
    private Map<String,BleDevice> failedDevices= new HashMap<>();
    /**
     * Returns the live map, so callers see and can change the same entries this class uses.
     */
    public Map<String, BleDevice> getFailedDevices() {
        return failedDevices;
    }

    /**
     * Holder idiom: the JVM initialises INSTANCE once, on the first call to getInstance, with no
     * explicit locking.
     */
    private static class SingletonHolder {
        static final MyBleManager INSTANCE = new MyBleManager();
    }

    public static MyBleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Asks the library for the connection state. The other methods use it to decide whether to
     * connect or write.
     */
    public boolean isConnect(BleDevice bleDevice){
        return BleManager.getInstance().isConnected(bleDevice);
    }

    /*待连接列表*/
    private List<BleDevice> connectionQueue = new ArrayList<>();

    /*添加连接项*/
    public void setConnectionQueue(List<BleDevice> bleDevices) {
        // Replacing the queue drops pending entries. A connect already in flight keeps its
        // callback, and that callback's fail and disconnect paths compare the head with their own
        // device before removing it.
        connectionQueue.clear();
        connectionQueue.addAll(bleDevices);
        startConnectTask();
    }

    /*封装顺序连接方法*/
    private void startConnectTask() {
        // Connects the queue head one at a time. A success, a failure, a disconnect of the head
        // or a head that is already connected removes it and moves on.
        if (connectionQueue.size() != 0) {
            // currentDevice is captured so later callbacks can tell whether the head still belongs
            // to this attempt after the list was replaced or advanced.
            final BleDevice currentDevice = connectionQueue.get(0);
            if (!isConnect(currentDevice)) {
                BleManager.getInstance().connect(currentDevice.getMac(), new BleGattCallback() {
                    @Override
                    public void onStartConnect() {

                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        Log.e("exception",""+exception.getDescription());
                        // This is a reference comparison. If the queue changed meanwhile, a stale
                        // failure leaves the new head alone and starts no extra connect.
                        if (connectionQueue.size() > 0 && connectionQueue.get(0) == currentDevice) {
                            connectionQueue.remove(0);
                            startConnectTask();
                        }
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        getFailedDevices().remove(bleDevice.getMac());
                        // The pass write runs 200 ms later on the handler, but the queue advances
                        // at once, so the next connect starts before that write.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeOneData(bleDevice, DataCommon.pass(GlobalCache.getInstance().getPassData()));
                            }
                        }, 200);
                        // Unlike the fail and disconnect paths, this removes the head without
                        // comparing it to currentDevice.
                        if (connectionQueue.size() > 0) {

                            connectionQueue.remove(0);
                        }
                        /*连接下一个*/
                        startConnectTask();
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                        // The GATT is disconnected and closed before any queue handling, so this
                        // happens even on the early return below.
                        gatt.disconnect();
                        gatt.close();


                        /*移除*/
                        if (connectionQueue.isEmpty() || connectionQueue.get(0) != currentDevice) {
                            // A stale disconnect, meaning the head is a different attempt, does
                            // not advance the queue.
                            return;
                        }
                        if (connectionQueue.size() > 0) {

                            connectionQueue.remove(0);
                        }
                        /*连接下一个*/
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After a disconnect the next connect waits 500 ms. After a
                                // success or failure it starts immediately.
                                startConnectTask();
                            }
                        }, 500);
                    }
                });
            } else {
                // An already-connected head is skipped without a new connect or pass write.
                // Recursion continues at once, so N connected devices in a row recurse N calls
                // deep on this thread.
                if (connectionQueue.size() > 0) {

                    connectionQueue.remove(0);
                }
                startConnectTask();
            }
        }
    }

    /**
     * Shared by every path to schedule delayed writes and queue steps. Only Runnables are posted
     * to it, and handleMessage adds nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * Connects a single device only when it is not already connected, with no queue and no RxBus
     * events. On success it is cleared from failedDevices and the pass data is sent after 200 ms.
     */
    public void  checkConnect(final BleDevice bleDevice){
        if(!isConnect(bleDevice)){
            BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
                @Override
                public void onStartConnect() {
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    Log.e("onConnectFail","onConnectFail: "+exception);
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    Log.e("onConnectSuccess","onConnectSuccess: "+bleDevice.getMac());
                    getFailedDevices().remove(bleDevice.getMac());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeOneData(bleDevice, DataCommon.pass(GlobalCache.getInstance().getPassData()));
                        }
                    }, 200);
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    Log.e("onDisConnected","checkConnect: "+isActiveDisConnected+device.getMac());
                    gatt.disconnect();
                    gatt.close();
                }
            });
        }else{
            Log.e("checkConnect","checkConnect:该设备已连接 "+bleDevice.getMac());
        }
    }

    /**
     * With isLogin true, RxBus receives CONNECT_START, CONNECT_FAIL or CONNECT_SUCCESS. DISCONNECT
     * is posted on a disconnect whatever isLogin is.
     */
    public void connectOne(final BleDevice bleDevice,final boolean isLogin){

        // Any running scan is cancelled before the connect.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        boolean isConnected=BleManager.getInstance().isConnected(bleDevice);
        // If the target is already connected and APP.isConnecting is false, every connected
        // device, the target included, is disconnected before the target is connected again.
        if(isConnected && !APP.isConnecting){
            List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
            for(BleDevice bleDevice1:allConnectedDevice){
                BleManager.getInstance().disconnect(bleDevice1);
            }
            Log.e("onDisConnected","connectOne00: "+isConnected+bleDevice.getMac());

        }
        BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.e("onStartConnect", "connectOne: ");
                if(isLogin) {
                    RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_START));
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("onConnectFail","connectOne: "+exception);
                if(isLogin){
                    RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_FAIL));
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e("111onConnectSuccess","connectOne: "+bleDevice.getMac());
                // The delays all count from the same moment, so the order follows the delays and
                // not the code: pass write at 300 ms, NotifyData at 400 ms, then the time update
                // and CONNECT_SUCCESS at 500 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RxBus.getInstance().post(new NotifyData());
                    }
                }, 400);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeOneData(bleDevice,DataCommon.pass(GlobalCache.getInstance().getPassData()));
                    }
                }, 300);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeOneData(bleDevice,DataCommon.updateDeviceTime());
                        if(isLogin) {
                            RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_SUCCESS));
                        }
                    }
                }, 500);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("onDisConnected","connectOne11: "+isActiveDisConnected+""+gatt.getDevice().getAddress());
                RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.DISCONNECT));
                gatt.disconnect();
                gatt.close();
            }
        });
    }

    /**
     * This variant skips the scan cancel, the disconnect-all and the login events. NotifyData is
     * posted at once, the pass data follows at 200 ms and the time update at 500 ms.
     */
    public void connectOne(final BleDevice bleDevice){
       BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {

                Log.e("onStartConnect","connectOne");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("onConnectFail","connectOne"+exception.toString());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e("onConnectSuccess","connectOne"+bleDevice.getMac());
                RxBus.getInstance().post(new NotifyData());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeOneData(bleDevice,DataCommon.pass(GlobalCache.getInstance().getPassData()));
                    }
                }, 200);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeOneData(bleDevice,DataCommon.updateDeviceTime());
                    }
                }, 500);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("onDisConnected","connectOne33: "+isActiveDisConnected+""+gatt.getDevice().getAddress());
                RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.DISCONNECT));
                gatt.disconnect();
                gatt.close();
            }
        });
    }

    /**
     * Hands only the MACs to BleConnection, in list order, after resetting failedDevices and
     * cancelling any scan.
     */
    public void connectList(List<BleDevice> bleDevices){

        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        failedDevices.clear();
        // The reference is stored, not copied, so later changes by the caller show up in
        // writeList.
        this.bleDevices=bleDevices;
        ArrayList<String> macTask=new ArrayList<>();
        for(BleDevice bleDevice:bleDevices){
            macTask.add(bleDevice.getMac());
        }
        BleConnection.getInstance().connect(macTask);

    }

    /**
     * Schedules up to two scene payloads, at 100 ms and 400 ms. Nothing happens when sendData is
     * false, and a null payload is skipped. writeSceneOneData checks the connection when each one
     * runs, not now.
     */
    public void SendDataForScene(final BleDevice bleDevice, final boolean sendData, final byte[] data1, final byte[] data2) {
        if(sendData) {
            if(data1!=null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeSceneOneData(bleDevice, data1);
                    }
                }, 100);
            }
            if(data2!=null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeSceneOneData(bleDevice, data2);
                    }
                }, 400);
            }
        }
    }

    /**
     * On success the pass data goes at 200 ms, then data1 at 400 ms and data2 at 800 ms when
     * sendData is true. These go through writeOneData, so their fifth byte is not rewritten.
     */
    public void connectAndSendData(List<BleDevice> bleDevices, final BleDevice bleDevice, final boolean sendData, final byte[] data1, final byte[] data2){
        BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.e("onStartConnect","onStartConnect: ");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("onConnectFail","onConnectFail: "+exception+bleDevice.getMac());
                // This is the only path here that records failures. Callers read them through
                // getFailedDevices.
                failedDevices.put(bleDevice.getMac(),bleDevice);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e("SuccesssendData","onConnectSuccess: "+bleDevice.getMac());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeOneData(bleDevice, DataCommon.pass(GlobalCache.getInstance().getPassData()));
                    }
                }, 200);
                if(sendData) {
                    if(data1!=null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeOneData(bleDevice, data1);
                            }
                        }, 400);
                    }
                    if(data2!=null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeOneData(bleDevice, data2);
                            }
                        }, 800);
                    }
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("onDisConnected","connectAndSendData: "+isActiveDisConnected+device.getMac());
                gatt.disconnect();
                gatt.close();
            }
        });
    }

    /**
     * Connected devices get the command after the per-device byte rewrite. Unconnected ones go to
     * connectAndSendData with sendData false, so after connecting they receive only the pass data,
     * not this data.
     */
    public void writeList(byte[] data){
        for(int i=0;i<bleDevices.size();i++) {
            final   BleDevice bleDevice = bleDevices.get(i);
            final String mac = bleDevice.getMac();
            if(isConnect(bleDevice)) {
                // getByteArrByMac changes data in place, so the next device sees the previous
                // device's rewrite. The fifth byte only moves within its pair, so each device
                // still gets the value its own remark selects.
                byte[] newData = getByteArrByMac(mac, data);
                BleManager.getInstance().write(
                        bleDevice,
                        MeshAgreement.CHARA_SERVERS_CUR(getRemarkTypeByMac(mac)).toString(),
                        MeshAgreement.CHARA_COMMAND_CUR(getRemarkTypeByMac(mac)).toString(),
                        newData,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                Log.e("onWriteSuccess", "onWriteSuccess ");
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                Log.e("onWriteFailure", "onWriteFailure: " + exception.getDescription());
                            }
                        });
            }else{
                connectAndSendData(bleDevices,bleDevice,false,null,null);
            }
        }
    }

    /**
     * Writes the raw data to every stored device without a connection check or byte rewrite, and
     * ignores the result.
     */
    public void writeListDisConnect(byte[] data){
        for(int i=0;i<bleDevices.size();i++) {
            final BleDevice bleDevice = bleDevices.get(i);
            final String mac = bleDevice.getMac();
            BleManager.getInstance().write(
                    bleDevice,
                    MeshAgreement.CHARA_SERVERS_CUR(getRemarkTypeByMac(mac)).toString(),
                    MeshAgreement.CHARA_COMMAND_CUR(getRemarkTypeByMac(mac)).toString(),
                    data,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // 发送数据到设备失败
                        }
                    });

        }
    }

    /**
     * Works like writeListDisConnect, but over the passed list and with the fifth byte rewritten
     * for each device before its write.
     */
    public void writeListDisConnectForScene(List<BleDevice> bleDevices, byte[] data){
        for(int i=0;i<bleDevices.size();i++) {
            final BleDevice bleDevice = bleDevices.get(i);
            final String mac = bleDevice.getMac();
            byte[] newData = getByteArrByMac(mac, data);
            BleManager.getInstance().write(
                    bleDevice,
                    MeshAgreement.CHARA_SERVERS_CUR(getRemarkTypeByMac(mac)).toString(),
                    MeshAgreement.CHARA_COMMAND_CUR(getRemarkTypeByMac(mac)).toString(),
                    newData,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // 发送数据到设备失败
                        }
                    });

        }
    }

    /**
     * Targets the current device from GlobalCache. The data is first logged as comma-separated
     * hex, and nothing is written when that device is not connected.
     */
    public void writeOneData(byte[] data){
        String s=ArraysUtils.bytesToHexString(data, ",");
        Log.e("writeOneData","writeOneData: "+s);
        final BleDevice bleDevice=GlobalCache.getInstance().getCurBleDevice();
        if(isConnect(bleDevice)) {
            final String mac = bleDevice.getMac();
            BleManager.getInstance().write(
                    bleDevice,
                    MeshAgreement.CHARA_SERVERS_CUR(getRemarkTypeByMac(mac)).toString(),
                    MeshAgreement.CHARA_COMMAND_CUR(getRemarkTypeByMac(mac)).toString(),
                    data,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功
                            Log.e("jj", "onWriteSuccess");
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // 发送数据到设备失败
                            Log.e("jj", "onWriteFailure:" + exception.getDescription());
                        }
                    });
        }
    }

    /**
     * Sends the data unchanged to the given device if it is connected. The connect paths use it
     * for pass data, time updates and connectAndSendData payloads.
     */
    public void writeOneData(final BleDevice bleDevice, byte[] data){
        if(isConnect(bleDevice)) {
            final String mac = bleDevice.getMac();
            BleManager.getInstance().write(
                    bleDevice,
                    MeshAgreement.CHARA_SERVERS_CUR(getRemarkTypeByMac(mac)).toString(),
                    MeshAgreement.CHARA_COMMAND_CUR(getRemarkTypeByMac(mac)).toString(),
                    data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功
                            Log.e("onWriteSuccess", "onWriteSuccess: " + ArraysUtils.bytesToHexString(justWrite, ","));
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // 发送数据到设备失败
                            Log.e("onWriteFailure", "onWriteFailure: " + exception.getDescription().toString());
                        }
                    });
        }
    }

    /*按设备备注中的类型版本改写指令的第5个字节*/
    private byte[] getByteArrByMac(String mac,byte[] bytes) {
        // Looks up the device row for this user and MAC. No row, a null remark, null bytes or a
        // length other than 7 returns the bytes untouched.
        Device device= SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).and(Device_Table.device_mac.eq(mac)).querySingle();
        if(device!=null){
            String type=device.remark;
            // Four pairs of fifth-byte values are handled the same way. The byte changes only when
            // it already holds one value of a pair, and it stays within that pair.
            if(type!=null&&bytes!=null&&bytes.length==7&&(bytes[4]==(byte)0xb1||bytes[4]==(byte)0xbf)){
               // The remark must split on commas into exactly two parts. The first part, with
               // "type:" removed, is parsed as an int.
               String[] split=device.remark.split(",");
                if(split!=null){
                    int length = split.length;
                    // A first part that does not parse throws NumberFormatException, which is
                    // swallowed, leaving the bytes as they were.
                    try{
                    if(length==2){
                        String vls=split[0].replace("type:","");
                        int values=Integer.valueOf(vls);
                        // The value's high byte picks the pair member. For "type:255,x", 255>>8 is
                        // 0 and the first value is set; for "type:300,x", 300>>8 is 1 and the
                        // second is set.
                        int version= values >> 8;
                        if(version==0){
                            bytes[4]=(byte)0xb1;
                        }else{
                            bytes[4]=(byte)0xbf;
                        }
                        String str=ArraysUtils.bytesToHexString(bytes,",");
                        Log.e("getByteArrByMac","getByteArrByMac:"+str);
                    }}catch (Exception e){

                    }
                }
            }else  if(type!=null&&bytes!=null&&bytes.length==7&&(bytes[4]==(byte)0xc1||bytes[4]==(byte)0xcf)) {
                // Same parse and choice as the branch above, applied to the second pair.
                String[] split = device.remark.split(",");
                if (split != null) {
                    if (split.length == 2) {
                        try {
                            String vls = split[0].replace("type:", "");
                            int values = Integer.valueOf(vls);
                            int version = values >> 8;
                            if (version == 0) {
                                bytes[4] = (byte) 0xc1;
                            } else {
                                bytes[4] = (byte) 0xcf;
                            }
                            String str = ArraysUtils.bytesToHexString(bytes, ",");
                            Log.e("getByteArrByMac", "getByteArrByMac:" + str);
                        } catch (Exception e) {

                        }
                    }
                }
            }else  if(type!=null&&bytes!=null&&bytes.length==7&&(bytes[4]==(byte)0x11||bytes[4]==(byte)0x1f)) {

                // Same rule for the third pair; there is still no change unless the byte already
                // holds one of its two values.
                String[] split = device.remark.split(",");
                if (split != null) {
                    if (split.length == 2) {
                        try {
                            String vls = split[0].replace("type:", "");
                            int values = Integer.valueOf(vls);
                            int version = values >> 8;
                            if (version == 0) {
                                bytes[4] = (byte) 0x11;
                            } else {
                                bytes[4] = (byte) 0x1f;
                            }


                            String str = ArraysUtils.bytesToHexString(bytes, ",");
                            Log.e("getByteArrByMac", "getByteArrByMac:" + str);
                        } catch (Exception e) {

                        }
                    }
                }
            }else  if(type!=null&&bytes!=null&&bytes.length==7&&(bytes[4]==(byte)0x51||bytes[4]==(byte)0x5f)) {

                // Same rule for the fourth pair, which is the last one checked; other fifth-byte
                // values fall through unchanged.
                String[] split = device.remark.split(",");
                if (split != null) {
                    if (split.length == 2) {
                        try {
                            String vls = split[0].replace("type:", "");
                            int values = Integer.valueOf(vls);
                            int version = values >> 8;
                            if (version == 0) {
                                bytes[4] = (byte) 0x51;
                            } else {
                                bytes[4] = (byte) 0x5f;
                            }



                            String str = ArraysUtils.bytesToHexString(bytes, ",");
                            Log.e("getByteArrByMac", "getByteArrByMac:" + str);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }


        // Returns the same array object it was given, changed or not.
        return bytes;
    }

    /**
     * Returns the whole remark string, not just its type part, and the writes pass it to
     * MeshAgreement to get the service and command UUIDs. When there is no row or no remark, "512"
     * is used instead.
     */
    private String getRemarkTypeByMac(String mac){
        Device device;
         // Runs a database query on every call, and each write calls this method twice per device.
         device= SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).and(Device_Table.device_mac.eq(mac)).querySingle();
        if(device!=null){
            String type=device.remark;
            if(type!=null){
                return device.remark;
            }
            else{
                return "512";
            }
        }
        else{
            return "512";
        }
    }

    /**
     * Like writeOneData with a device, except the fifth byte is first rewritten in place to match
     * this device's remark.
     */
    public void writeSceneOneData(final BleDevice bleDevice, byte[]data){

        if(isConnect(bleDevice)) {
            final String mac = bleDevice.getMac();

            byte[] newData = getByteArrByMac(mac, data);
            BleManager.getInstance().write(
                    bleDevice,
                    MeshAgreement.CHARA_SERVERS_CUR(getRemarkTypeByMac(mac)).toString(),
                    MeshAgreement.CHARA_COMMAND_CUR(getRemarkTypeByMac(mac)).toString(),
                    newData,

                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // 发送数据到设备失败

                        }
                    });
        }
    }
}
