/*
 * Turns control requests from two RxBus event streams into either BLE writes through MyBleManager
 * or binary frames written to a Gizwits gateway device, and doubles as a receiver for screen and
 * connectivity broadcasts. ControlEvent handling picks the BLE or MQTT path from Bluetooth
 * availability and the control state kept in GlobalCache, while MQTTEvent handling always builds a
 * gateway frame and marks MQTT as the active path. Every gateway frame is framed by 0xfb and 0xfe,
 * carries MAC bytes from getMacBytes and a one-byte running-sum checksum, and passes through
 * sendData, which throttles to one frame per 300 ms. Both event streams restart a shared idle
 * timer that drops all BLE connections after about 180 seconds without events.
 */
package com.gartalin.smartcur.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.gartalin.mesh.MushSceneControl;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.model.Cur_SubGroup;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.utils.RxBus;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.valroLio.ControlEvent;
import com.valroLio.MQTTEvent;
import com.valroLio.NotifyData;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ControlManager extends BroadcastReceiver {
    public GizWifiDevice gatway;
    boolean isBluetoothOpen;
    private final String TAG = "ControlManager";
    /**
     * Time in milliseconds when sendData last got past its throttle; it starts at 0, so the first
     * frame is never held back.
     */
    long lastTime;
    /**
     * Sequence number given to each GizWifiDevice.write and then incremented; both write helpers
     * share it, and it wraps to negative after Integer.MAX_VALUE.
     */
    int sn;

    RxAppCompatActivity activity;

    /**
     * 当前没有网络连接
     */
    private static final int NETWORK_NONE = -1;
    /**
     * 当前是移动网络
     */
    private static final int NETWORK_MOBILE = 0;
    /**
     * 当前是无线网络
     */
    private static final int NETWORK_WIFI = 1;

    /**
     * Current idle-timer subscription; registQuite cancels it before starting a new one, so this
     * manager runs at most one timer at a time.
     */
    private Subscription subscription;
    private LocationManager lm;
    /**
     * Created with no looper argument, so it is tied to the constructing thread's looper, and the
     * delayed checks posted by ConnectListCheck run there.
     */
    private Handler handler;

    //管理器
    public ControlManager(final NavActivity activity){
        this.activity = activity;
        lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler();
        // All three subscriptions are bound to the activity's DESTROY event, so activity must be
        // set first; starting the timer here means BLE links are still dropped after the idle
        // period even if no event ever arrives.
        registBLE();
        registMqtt();
        registQuite();
    }



    //监听eventBus
    private void registMqtt(){
        // Events are observed on the main thread and the subscription ends when the activity is
        // destroyed.
        RxBus.getInstance().toObserverable(MQTTEvent.class)
                .compose(activity.<MQTTEvent>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MQTTEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "MQTT event handling failed", e);
                        // An error terminates this subscriber, so a new subscription is made to
                        // keep receiving MQTT events.
                        registMqtt();
                    }

                    @Override
                    public void onNext(MQTTEvent mqttEvent) {
                        // Every MQTT event restarts the idle timer and records MQTT as the active
                        // control path before the frame is built, so later default ControlEvents
                        // with Bluetooth on are routed over MQTT too.
                        registQuite();
                        int type = mqttEvent.type;
                        GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
                        switch (type){
                            case MQTTEvent.LISTCONTROL:
                                handleMqttListData(mqttEvent);
                                break;
                            case MQTTEvent.CONNECTONE:
                                handleMqttOneConnect(mqttEvent);
                                break;
                            case MQTTEvent.DISCONNECT:
                                handleMqttOneDisConnect(mqttEvent);
                                break;
                            case MQTTEvent.SCENELIST:
                                handleMqttSceneListData(mqttEvent);
                                break;

                            // Any type other than the four listed is treated as single-device data
                            // for mqttEvent.mac and mqttEvent.data.
                            default:
                                handleMqttOneData(mqttEvent);
                                break;
                        }
                    }
                });
    }

    /**
     * 场景模式控制
     * @param mqttEvent
     */
    private void handleMqttSceneListData(MQTTEvent mqttEvent) {
        byte[] getData = getMqttSceneListData(mqttEvent);

        Log.e("handleMqttOneDat111a", "handleMqttOneDat111a: " + HexUtil.formatHexString(getData, true));
        sendData(getData);
    }


    private void sendData(byte[] getData) {
        // Frames closer than 300 ms to the last accepted one are dropped, not queued; with calls
        // at 0, 200 and 350 ms after an accepted frame, the 200 ms one is lost and the 350 ms one
        // is sent.
        long curTime = System.currentTimeMillis();
        if ((curTime - lastTime) > 300){

            // In batch mode with no current device in GlobalCache nothing is written, yet lastTime
            // below still advances, so frames in the next 300 ms are dropped as well.
            if (GlobalCache.getInstance().isBatchMode()) {
                if (GlobalCache.getInstance().getDevice() != null) {
                    String did = GlobalCache.getInstance().getDevice().did;//获取这个wifi的did
                    GizWifiDevice gizWifiDevice = MyCache.getInstance().getDeviceList().get(did);
                    if (gizWifiDevice != null){
                        gatwaySendData(MyCache.getInstance().getGizWifiDevice(), getData);
                    }
                    else {
                        gatwaySendData(MyCache.getInstance().getGizWifiDevice(), getData);
                    }
                }
            } else {
                gatwaySendData(MyCache.getInstance().getGizWifiDevice(), getData);
            }
            lastTime = curTime;
        }
    }

    /**
     * 网关的数据流
     *
     * @param mGizWifiDevice
     * @param data
     */
    private void gatwaySendData(GizWifiDevice mGizWifiDevice, byte[] data) {
        // Writes only when the cached device map holds an online device whose product key equals
        // NavActivity.GATEWAKEY; the frame itself goes to mGizWifiDevice under the "binary" key,
        // and the break makes each call write at most once.
        if (MyCache.getInstance().getDeviceList().size() > 0) {
            List<GizWifiDevice> list = new ArrayList<>(MyCache.getInstance().getDeviceList().values());
            for (GizWifiDevice gizWifiDevice : list) {
                if (gizWifiDevice.getProductKey().equals(NavActivity.GATEWAKEY)){
                    if (gizWifiDevice != null && gizWifiDevice.isOnline()) {
                        //开始进行下发
                        ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap();
                        Log.e("_handleCommon", "_handleCommongateWay");
                        hashMap.put("binary", data);
                        mGizWifiDevice.write(hashMap, sn++);
                        break;
                    }
                }

            }
        }
    }


    //直连设备的写数据
    private void BTDeviceSendData(GizWifiDevice mGizWifiDevice, byte[] data) {
        // Same write as the gateway path but with no search for an online gateway; it draws from
        // the same sn counter.
        ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap();
        Log.e("_handleCommon", "_handleCommonBTDevice");
        hashMap.put("binary", data);
        mGizWifiDevice.write(hashMap, sn++);
    }


    //获取mqtt场景数据
    private byte[] getMqttSceneListData(MQTTEvent event) {
        // Frame layout: 0xfb, a length byte, 0x28, the MAC count, six bytes per MAC, one entry per
        // scene item, the pass data from GlobalCache, the checksum, then 0xfe.
        List<String> macList = event.macList;
        List<MushSceneControl> mqttData = event.mqttData;
        byte[] macMid = new byte[0];
        byte[] dataMid = new byte[0];
        byte check = 0x28;
        byte head1 = (byte)0xfb;
        for(int i = 0; i < macList.size();i++){
            String mac = macList.get(i);
            byte[] macBytes = getMacBytes(mac);
            macMid = byteMerger(macMid,macBytes);
        }

        // Each entry is 0x02, rate length, rate bytes, angle length, angle bytes; a one-byte rate
        // and two-byte angle give 1 + 2 + 3 = 6 bytes. Lengths are cast to byte, so arrays over
        // 255 bytes wrap.
        for(int i= 0;i < mqttData.size();i ++){
            byte[] rate = mqttData.get(i).rate;
            byte[] angle = mqttData.get(i).angle;
            byte[] lenData1 = {(byte)rate.length};
            byte[] lenData2 = {(byte)angle.length};
            rate = byteMerger(lenData1, rate);
            angle = byteMerger(lenData2, angle);

            byte reserve = 0x02;
            dataMid = byteMerger(dataMid, byteMerger(new byte[]{reserve}, byteMerger(rate, angle)));
        }
        // Pass data follows every entry and counts toward both the length byte and the checksum.
        dataMid = byteMerger(dataMid, GlobalCache.getInstance().getPassData());

        // The checksum starts at 0x28 and adds every MAC and body byte with byte overflow, so only
        // the low 8 bits of the sum remain; the length and count bytes are not included.
        for(int i = 0;i < macMid.length;i ++ ){
            check += macMid[i];
        }
        for (int i = 0;i< dataMid.length;i ++){
            check += dataMid[i];
        }
        // For two MACs, one 6-byte entry and p pass bytes: dataMid is 6 + p, macMid is 12, and the
        // length byte is 6 + p + 1 + 12 + 1 = 20 + p, wrapping above 255.
        byte[] b = {head1,(byte)(dataMid.length + 1 + macMid.length + 1),(byte) 0x28,(byte)macList.size()};
        byte[] bytesMid2 = byteMerger(b,macMid);
        byte[] bytesMid3 = byteMerger(bytesMid2,dataMid);

        byte[] bytesLast = {check,(byte)0xfe};
        return byteMerger(bytesMid3,bytesLast);
    }

    //one连接
    private void handleMqttOneConnect(MQTTEvent mqttEvent) {
        String mac = mqttEvent.mac;
        Log.e("handleMqtt11OneData", "handleMqttOneData: MQTT 连接");
        // 0x23 becomes both the third frame byte and the checksum seed in
        // getMqttMacOneConnectData.
        byte[] getOneData = getMqttMacOneConnectData(mac,0x23);
        Log.e("handleMqt11tOneData", "handleMqttOneData: " + HexUtil.formatHexString(getOneData, true));
        sendData(getOneData);
    }


    //one单控

        private void handleMqttOneData(MQTTEvent mqttEvent) {
            String mac = mqttEvent.mac;
            byte[] data = mqttEvent.data;

        Log.e("handleMqtt11OneData", "handleMqttOneData: MQTT 控制");
        byte[] getOneData = getMqttMacOneSendData(mac,data);
        Log.e("handleMqttOneData", "handleMqttOneData: " + HexUtil.formatHexString(getOneData, true));
        sendData(getOneData);
    }

    //one离线模式
    private void handleMqttOneDisConnect(MQTTEvent mqttEvent) {
        String mac = mqttEvent.mac;
        byte[] getOneData = getMqttMacOneDisConnect(mac);
        Log.e("handleMqttOneData", "handleMqttOneData: " + HexUtil.formatHexString(getOneData, true));
        sendData(getOneData);
    }


    //list控制
    private void handleMqttListData(MQTTEvent mqttEvent) {
        byte[] getData = getMqttListData(mqttEvent);
        Log.e("handleMqttListData", "handleMqttListData: 群控MQTT");
        Log.e("handleMqttListData", "handleMqttListData: " + HexUtil.formatHexString(getData, true));
        sendData(getData);
    }

    //one的连接数据
    private byte[] getMqttMacOneConnectData(String mac, int type) {
        // Pass data from GlobalCache is appended right after the six MAC bytes, and both are
        // summed into the checksum.
        byte[] macBytes = getMacBytes(mac);
        byte[] passData = GlobalCache.getInstance().getPassData();
        macBytes = byteMerger(macBytes, passData);

        byte head1 = (byte) 0xfb;
        // The length byte is fixed at 15 whatever the pass data length; with p pass bytes the
        // whole frame is 3 + 6 + p + 2 bytes.
        byte[] b = {head1, (byte) 15,(byte) type};
        byte[] bytesMid = byteMerger(b, macBytes);

        byte cmd = (byte) type;
        // The checksum is seeded with the type byte and then adds the MAC and pass bytes, keeping
        // only the low 8 bits through byte overflow.
        byte check = cmd;
        for (int i = 0;i< macBytes.length;i ++){
            check += macBytes[i];
        }
        check &= 0xff;
        byte[] bytesLast = {check,(byte)0xfe};
        return byteMerger(bytesMid, bytesLast);
    }


    //list的群控数据
    private byte[] getMqttListData(MQTTEvent mqttEvent) {
        // Same layout as the scene frame, but the third byte and checksum seed are 0x21, and the
        // body is mqttEvent.data repeated once per MAC, so each listed device gets identical
        // bytes.
        List<String> macList = mqttEvent.macList;
        byte[] dataMid = new byte[0];
        byte[] macMid = new byte[0];

        byte check = 0x21;
        byte head1 = (byte)0xfb;

        for(int i = 0; i < macList.size();i++){
            String mac = macList.get(i);
            byte[] macBytes = getMacBytes(mac);
            macMid = byteMerger(macMid,macBytes);
        }

        // An empty macList yields a frame with count 0, no MACs and only the pass data as body.
        for(int i = 0; i < macList.size();i++){
            byte[] data = mqttEvent.data;
            dataMid = byteMerger(dataMid,data);
        }

        byte[] passData = GlobalCache.getInstance().getPassData();
        dataMid = byteMerger(dataMid, passData);

        for(int i = 0;i < macMid.length;i ++ ){
            check += macMid[i];
        }
        for (int i = 0;i< dataMid.length;i ++){
            check += dataMid[i];
        }
        // For two MACs, three data bytes and p pass bytes: macMid is 12, dataMid is 6 + p, and the
        // length byte is 6 + p + 1 + 12 + 1 = 20 + p.
        byte[] b = {head1,(byte)(dataMid.length + 1 + macMid.length + 1),(byte) 0x21,(byte)macList.size()};
        byte[] bytesMid2 = byteMerger(b,macMid);
        byte[] bytesMid3 = byteMerger(bytesMid2,dataMid);

        byte[] bytesLast = {check,(byte)0xfe};
        return byteMerger(bytesMid3,bytesLast);
    }

    //mqtt的one模式控制
    private byte[] getMqttMacOneSendData(String mac, byte[] mqttData) {
        // Unlike the list frames there is no count byte and no pass data; a six-byte MAC with two
        // data bytes gives length 6 + 1 + 2 = 9 and a 13-byte frame.
        byte[] macBytes = getMacBytes(mac);
        byte check = 0x25;
        byte head1 = (byte)0xfb;
        // A null mqttData throws NullPointerException here, before any checksum is computed.
        byte[] b = {head1,(byte)(macBytes.length + 1 +  mqttData.length ),(byte) 0x25};
        byte[] bytesMid = byteMerger(b, macBytes);
        byte[] bytesMid2 = byteMerger(bytesMid,mqttData);
        for(int i = 0;i < macBytes.length;i ++ ){
            check += macBytes[i];
        }
        for (int i = 0;i< mqttData.length;i ++){
            check += mqttData[i];
        }
        check &= 0xff;
        byte[] bytesLast = {check,(byte)0xfe};
        return byteMerger(bytesMid2,bytesLast);
    }

    //mqtt的离线模式
    private byte[] getMqttMacOneDisConnect(String mac) {
        // Carries only the MAC: the length byte is fixed at 7, the checksum is 0x27 plus the MAC
        // bytes, and the frame is 11 bytes long.
        byte[] macBytes = getMacBytes(mac);
        byte check = 0x27;
        byte head1 = (byte)0xfb;
        byte[] b = {head1,(byte)7,(byte) 0x27};
        byte[] bytesMid = byteMerger(b, macBytes);
        for(int i = 0;i < macBytes.length;i ++ ){
            check += macBytes[i];
        }
        check &= 0xff;
        byte[] bytesLast = {check,(byte)0xfe};
        return byteMerger(bytesMid,bytesLast);
    }

    //字节数组的合并
    private byte[] byteMerger(byte[] bt1, byte[] bt2){
        // Always returns a new array sized to both inputs; two empty inputs give an empty array,
        // and a null input throws NullPointerException.
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }


    public byte[] getMacBytes(String mac){
        // Each colon-separated part is parsed as hex, so "0a:1B:..." gives 0x0a then 0x1b. Fewer
        // than six parts leave zero bytes at the end, more than six throw
        // ArrayIndexOutOfBoundsException, and a non-hex part throws NumberFormatException.
        byte[] macByte = new byte[6];//取出后6位其字节数组
        String  []macStr = mac.split(":");//通过":"拆分成6个字符串
        for (int i = 0; i < macStr.length; i++) {
            int n = Integer.parseInt(macStr[i],16);//将6个字符串转化成16进制
            macByte[i] = (byte) n;//对应字节数组
        }
        return macByte;
    }

    public void getBytesMac(byte[] mac){
        String str = "";
        String str1 = "";
        for(int i=0;i<mac.length;i++){
            // Hex digits are lowercase without zero padding, so byte 0x0a becomes "a"; with an
            // empty array lastIndexOf returns -1 and substring throws.
            String sTemp = Integer.toHexString(0xFF & mac[i]);
            str1 = sTemp + ":" ;
            str += str1;
        }
        str = str.substring(0,str.lastIndexOf(":"));
    }

    //注册事件回调
    private void registBLE(){
        // Events are observed on the main thread; an error re-subscribes in onError, as in the
        // MQTT stream.
        RxBus.getInstance().toObserverable(ControlEvent.class)
                .compose(activity.<ControlEvent>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ControlEvent>() {
                    @Override
                    public void onCompleted() {
                        Log.e("onCompleted", "onCompleted: ");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", "onError111: " + e);
                        registBLE();
                    }

                    @Override
                    public void onNext(ControlEvent controlEvent) {

                        int type = controlEvent.getType();
                        // Every ControlEvent, including a pause, restarts the idle timer before it
                        // is handled.
                        registQuite();
                        Log.e("onNext", "onNext: ss");
                        switch (type){
                            case ControlEvent.TYPE_PAUSE_CONTROL://暂停连接
                                 boolean pause = controlEvent.isPause();
                                // Only true disconnects all BLE devices; false leaves the
                                // connections as they are.
                                _pauseControl(pause);
                                break;

                            case ControlEvent.TYPE_MESH_NOTIFY://调速
                                int pos =  controlEvent.getRate();
                                int elect = controlEvent.getElect();
                                // Speed and electric values are not written anywhere here;
                                // handlerPos re-posts them on the bus for other subscribers.
                                handlerPos(pos,elect);
                                break;

                            case ControlEvent.TYPE_MESH_LIST_COMMON://列表控制
                                // The MACs come from GlobalCache's subgroup list in list order,
                                // which sets the MAC order in any MQTT list frame.
                                List<Cur_SubGroup> list = GlobalCache.getInstance().getSubGroup();
                                List<String> totalGroupMac = new ArrayList<>();
                                for(int i = 0;i < list.size();i ++){
                                    totalGroupMac.add(list.get(i).mac);
                                }
                                // With Bluetooth off, the list command goes to the gateway as an
                                // MQTT list frame and the control state switches to MQTT;
                                // otherwise BLE gets the raw bytes plus the disconnect flag.
                                if (!BleManager.getInstance().isBlueEnable()) {
                                    GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
                                    MQTTEvent mqttEvent = new  MQTTEvent(totalGroupMac, controlEvent.getCommon());
                                    handleMqttListData(mqttEvent);
                                }
                                else{
                                    byte[] data = controlEvent.getCommon();
                                    int disconnect = controlEvent.getDisconnect();
                                    handlerListData(data,disconnect);
                                }
                                break;

                            case ControlEvent.TYPE_CONNECT_LIST_NODATA://列表连接没有数据
                                List<BleDevice> bleDevicesList = controlEvent.getBleDevices();
                                ConnectListNoData(bleDevicesList);
                                break;

                            case ControlEvent.TYPE_CONNECT_LIST_SENDDATA://列表连接有数据
                                List<BleDevice> bleDevices = controlEvent.getBleDevices();
                                List<MushSceneControl> data1 = controlEvent.getData();

                                ConnectListSendData(bleDevices, data1);

                                break;

                            case ControlEvent.TYPE_ONE_CONTROL://单控发送数据
                                BleDevice bleDevice = controlEvent.getBleDevice();
                                byte[] oneData = controlEvent.getCommon();

                                handlerOneData(bleDevice, oneData);
                                break;

                            // Nothing is sent for this type; the timer restart above is its whole
                            // effect.
                            case ControlEvent.TYPE_REGISTCONTROL://重置超时计时器
                                registQuite();
                                break;

                            case ControlEvent.TYPE_CHECKCONNECTLIST://检查连接
                                List<BleDevice> bleDevices1 = controlEvent.getBleDevices();
                                ConnectListCheck(bleDevices1);
                                break;

                            case ControlEvent.LIST_DISCONNECT://列表断开连接
                                List<BleDevice> bleDevices2 = controlEvent.getBleDevices();
                                disConnectList(bleDevices2, controlEvent.getCommon());
                                break;


                            default:


                                // With Bluetooth off the command always goes over MQTT to
                                // GlobalCache's current MAC without changing the control state;
                                // with it on, the stored state picks BLE or MQTT, and any other
                                // state drops the command.
                                if (!BleManager.getInstance().isBlueEnable()) {
                                    String macs = GlobalCache.getInstance().getCurMac();
                                    MQTTEvent mqttEvent = new MQTTEvent(macs, controlEvent.getCommon());
                                    handleMqttOneData(mqttEvent);
                                } else {
                                    if (GlobalCache.getInstance().getControlState() == PRIORITY.BLE) {
                                        handlerData(controlEvent.getCommon());
                                    } else if (GlobalCache.getInstance().getControlState() == PRIORITY.MQTT) {
                                        String macs = GlobalCache.getInstance().getCurMac();//传的是单个mac地址

                                        MQTTEvent mqttEvent = new  MQTTEvent(macs,controlEvent.getCommon());
                                        handleMqttOneData(mqttEvent);
                                    }
                                }
                                break;
                        }
                    }
                });
    }


    private void disConnectList(List<BleDevice> bleDevices,byte[] data) {
        MyBleManager.getInstance().writeListDisConnectForScene(bleDevices,data);
    }

    private void ConnectListCheck(final List<BleDevice> bleDevices){
        Log.e(TAG, "--------------------------------------Old way--------------------------------------");
        // Checks are spaced 500 ms apart: the first device at once and the fourth after 1500 ms.
        // Each runnable reads the list when it runs, so changes to the list before then are seen.
        for(int i = 0;i < bleDevices.size();i++){
            final int finalI = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyBleManager.getInstance().checkConnect(bleDevices.get(finalI));
                }
            }, i * 500);
        }
    }

    private void connectDevicesNewWay(List<BleDevice> bleDevices) {
        Log.e(TAG, "++++++++++++++++++++++++++++++My way++++++++++++++++++++++++++++++++++++");
        // Hands the whole list to MyBleManager's connection queue in one call, with no timed
        // posts.
        MyBleManager.getInstance().setConnectionQueue(bleDevices);
    }



    //超时后断开所有蓝牙连接
    private void registQuite() {
        // Cancels the running timer so each call starts a fresh countdown.
        if (subscription !=null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        // interval emits tick 0 one second after subscribing, so tick 179 comes about 180 seconds
        // after the last restart; the ticks do not arrive on the main thread, so the disconnects
        // run off it.
        subscription = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .compose(this.activity.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.d("onNext", "onNexsdsadat: " + aLong );
                        if (aLong >= 179){
                            List<BleDevice> allConnectedDevices = BleManager.getInstance().getAllConnectedDevice();
                            for(BleDevice bleDevice: allConnectedDevices){
                                BleManager.getInstance().disconnect(bleDevice);
                            }
                            // Stops this timer after the disconnects; no countdown runs again
                            // until the next event calls registQuite.
                            unsubscribe();
                        }
                    }
                });
    }



    //单控通知
    private void handlerOneData(BleDevice bleDevice, byte[] data) {
        MyBleManager.getInstance().writeOneData(bleDevice, data);
    }

    //列表连接没有数据
    private void ConnectListNoData(List<BleDevice> bleDevices) {
        Log.e("ConnectListNoData", "ConnectListNoData: ");
        MyBleManager.getInstance().connectList(bleDevices);
    }

    //发送数据
    private void ConnectListSendData(List<BleDevice> bleDevices, List<MushSceneControl> data1) {
        // Devices and scene items are paired by index, so data1 needs at least as many entries as
        // bleDevices or an IndexOutOfBoundsException is thrown part-way, after earlier devices
        // were already sent.
        for (int i = 0; i < bleDevices.size(); i++) {
            MyBleManager.getInstance().SendDataForScene(bleDevices.get(i), true, data1.get(i).angle, data1.get(i).rate);
        }
    }


    //列表控制类
    private void handlerListData(byte[] data,int disconnect) {
        Log.e("handlerListData", "handlerListData: 群控ble");

        // Only the value 404 selects the disconnecting list write; any other value takes the plain
        // list write.
        if (disconnect == 404){
            MyBleManager.getInstance().writeListDisConnect(data);
        }
        else{
            MyBleManager.getInstance().writeList(data);
        }
    }
    //单设备的通知
    private void handlerData(byte[] data) {
        Log.e("handlerData", "handlerData: 111");
        MyBleManager.getInstance().writeOneData(data);
    }

    //调速通知
    private void handlerPos(int pos,int electric) {
        Log.e("handlerPos", "handlerPos: " + pos);

        // Wraps the values in a NotifyData and posts it on the same RxBus, so subscribers to
        // NotifyData react on their own schedulers.
        NotifyData notifydata = new NotifyData(pos,electric);
        RxBus.getInstance().post(notifydata);
    }

    //暂停连接
    private void _pauseControl(boolean pause) {
        // Disconnects every device BleManager reports as connected; false does nothing.
        if (pause){
            List<BleDevice> allConnectedDevices = BleManager.getInstance().getAllConnectedDevice();
            for(BleDevice bleDevice: allConnectedDevices){
                BleManager.getInstance().disconnect(bleDevice);
            }
        }
    }

    void checkAndStartManager(Context context){
        final int netWorkState = getNetWorkState(context);

        switch (netWorkState) {
            case NETWORK_MOBILE:
            case NETWORK_WIFI:
                break;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is ignored. Screen off and user present only log, while screen on, a
        // connectivity change and any other action all go through checkAndStartManager.
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case Intent.ACTION_SCREEN_OFF:
                Log.i(TAG, "onReceive: 锁屏");
                break;
            case Intent.ACTION_USER_PRESENT:
                Log.i(TAG, "onReceive: 解锁");
                break;
            case Intent.ACTION_SCREEN_ON:
                Log.i(TAG, "onReceive: 开屏");
                checkAndStartManager(context);
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
            default:
                checkAndStartManager(context);
                break;
        }
    }

    /**
     * 获取当前网络的状态
     */
    public int getNetWorkState(Context context) {
        // Returns NETWORK_NONE when the service is missing, there is no active network, it is not
        // connected, or its type is neither Wi-Fi nor mobile, such as Ethernet.
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMan != null) {
            NetworkInfo info = conMan.getActiveNetworkInfo();
            // 判断网络连接状态
            if(info != null && info.isConnected()) {
                if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NETWORK_WIFI;
                } else if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NETWORK_MOBILE;
                }
            }
        }
        return NETWORK_NONE;
    }


}
