/*
 * Holds one shared gateway device and a device map for the whole process, and turns the binary
 * frames the gateway reports into RxBus events. setGizWifiDevice subscribes the device if needed
 * and attaches the shared listener. On a successful report that carries a "binary" entry, the
 * listener passes the bytes to sysData. sysData reads the first three bytes as head, length and
 * command. Only while GlobalCache reports PRIORITY.MQTT control does it post MyConnectEvent,
 * NotifyData, or MyGroupConnectEvent followed by MyTimerEvent. deviceList is created empty in the
 * constructor and emptied by release; nothing here fills it.
 */
package com.gartalin.smartcur.base;

import android.util.Log;

import com.gartalin.smartcur.event.MyConnectEvent;
import com.gartalin.smartcur.event.MyGroupConnectEvent;
import com.gartalin.smartcur.event.MyTimerEvent;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.utils.RxBus;
import com.clj.fastble.utils.HexUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.valroLio.NotifyData;
import com.telink.util.ArraysUtils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MyCache {


    /**
     * Created eagerly when the class loads, so getInstance always returns this one instance.
     */
    private static final MyCache ourInstance = new MyCache();

    private GizWifiDevice gizWifiDevice;
    /**
     * One listener instance is shared by every device handed to setGizWifiDevice, so frames from
     * any of them end up in sysData.
     */
    GizWifiDeviceListener listener = new GizWifiDeviceListener() {
        @Override
        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            super.didUpdateNetStatus(device, netStatus);

        }

        @Override
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            super.didReceiveData(result, device, dataMap, sn);

            Log.e("didReceiveData", "didReceiveData: " + result.getResult() + "size" + dataMap.size() + "name" + device.getAlias());


            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                // Only the raw "binary" entry is handled; any other keys in dataMap are ignored.
                if (dataMap.get("binary") != null) {
                    byte[] data = (byte[]) dataMap.get("binary");
                    String aa = HexUtil.formatHexString(data, true);

                    Log.e("didReceiveData", "didReceiveData: " + aa);
                    sysData(data);
                }
            }

        }
    };
    private HashMap<String, GizWifiDevice> deviceList;

    /**
     * Expects at least three bytes for the header reads, and at least ten for the connection
     * branch, which reads data[9] without checking the length.
     */
    public void sysData(byte[] data) {
        Log.e("gatway", "接受来自网关的消息:" + ArraysUtils.bytesToHexString(data, ","));

        // Masking with 0xff reads each byte as 0..255, so a first byte of 0xFB compares equal to
        // 251 rather than -5.
        int head = data[0] & 0xff;
        int length = data[1] & 0xff;
        int command = data[2] & 0xff;

        // When the control state is anything other than MQTT, the frame is only logged and no
        // event is posted.
        if (GlobalCache.getInstance().getControlState() == PRIORITY.MQTT) {
            // 网关连接状态
            if (head == 251 && length == 0x08 && command == 0x24) {
                // data[9] is compared as a signed byte; any value other than 0 or 1 posts nothing.
                if (data[9] == 1) {
                    RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_SUCCESS));
                } else if (data[9] == 0) {
                    RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_FAIL));
                }
            } else {

                // Requiring more than nine bytes keeps the reads of indices 4 through 8 inside the
                // array.
                if (data.length > 9) {

                    // 设备状态通知
                    if (head == 255 && data[7] == 0x00 && data[8] == 0x00) {

                        int pos = data[6] & 0xff;
                        // The mask keeps only bits 3 and 4, so power is 0, 8, 16 or 24; for
                        // example, 0x1F gives 0x18, which is 24.
                        int power = data[5] & 0x18;

                        int alarm = data[4] & 0xff;

                        // An alarm byte of 0x70 selects the three-argument NotifyData constructor
                        // with true; any other value uses the two-argument one.
                        if (alarm == 0x70) {
                            RxBus.getInstance().post(new NotifyData(true, pos, power));
                        } else {
                            RxBus.getInstance().post(new NotifyData(pos, power));

                        }
                    }
                }

                // A head of 251 cannot also pass the head-255 status check above, so a frame posts
                // at most one of these two event groups.
                if (head == 251 && command == 0x22 && data.length > 12) {

                    // The group event is posted before the timer event, so subscribers see them in
                    // that order.
                    RxBus.getInstance().post(new MyGroupConnectEvent());

                    // This byte is masked, so values above 127 stay positive. For example,
                    // 0xC8 gives 200.
                    int ts = data[10] & 0xff;

                    RxBus.getInstance().post(new MyTimerEvent(ts));


                }
            }

        }
    }

    public static MyCache getInstance() {
        return ourInstance;
    }

    public HashMap<String, GizWifiDevice> getDeviceList() {
        return deviceList;
    }

    private MyCache() {

        // The map is created once here; release empties it but keeps the same instance.
        deviceList = new HashMap<>();

    }

    /**
     * 数据释放
     */
    public void release() {
        // Clearing rather than replacing means references obtained from getDeviceList see the map
        // become empty.
        deviceList.clear();
    }

    /**
     * Replaces the held device without detaching the listener from the previous one. It subscribes
     * only when the device is not yet subscribed, then attaches the shared listener so its data
     * reaches sysData. A null argument throws at isSubscribed.
     */
    public void setGizWifiDevice(GizWifiDevice gizWifiDevice) {
        Log.e("setGizWifiDevice", "setGizWifiDevice: ");
        this.gizWifiDevice = gizWifiDevice;
        if (!gizWifiDevice.isSubscribed()) {
            gizWifiDevice.setSubscribe(null, true);
        }
        gizWifiDevice.setListener(listener);
    }

    public GizWifiDevice getGizWifiDevice() {
        return gizWifiDevice;
    }
}
