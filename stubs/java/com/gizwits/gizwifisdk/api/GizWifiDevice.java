// Stand-in for the Gizwits SDK's GizWifiDevice (the SDK is not served by any registry): a device of the
// in-memory device cloud. Bound devices read their binding in standin.cloud.CloudStore live (alias, online,
// bound), so changes made through the cloud HTTP stand-in show here. setSubscribe answers didSetSubscribe and
// didUpdateNetStatus; write({"binary": frame}, sn) on a gateway runs the frame through the gateway simulation
// in GizStandIn, whose answers arrive through didReceiveData. All callbacks arrive on the main thread.
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import standin.cloud.CloudStore;

public class GizWifiDevice {

    private final String did;
    private final String mac;
    private final String productKey;
    /** Used while the device has no binding in the store (set up on the LAN without binding). */
    private final String localAlias;
    private final boolean localGateway;
    private volatile boolean subscribed;
    private volatile GizWifiDeviceListener listener;

    GizWifiDevice(String did, String mac, String productKey, String alias, boolean gateway) {
        this.did = did;
        this.mac = mac;
        this.productKey = productKey;
        this.localAlias = alias == null ? "" : alias;
        this.localGateway = gateway;
    }

    private CloudStore.Binding binding() {
        return CloudStore.get().find(did);
    }

    public boolean isBind() {
        CloudStore.Binding b = binding();
        return b != null && b.uid != null;
    }

    public String getDid() {
        return did;
    }

    public String getAlias() {
        CloudStore.Binding b = binding();
        if (b != null) {
            synchronized (CloudStore.get()) {
                return b.alias;
            }
        }
        return localAlias;
    }

    public String getMacAddress() {
        return mac;
    }

    public String getProductKey() {
        return productKey;
    }

    public boolean isOnline() {
        CloudStore.Binding b = binding();
        if (b != null) {
            synchronized (CloudStore.get()) {
                return b.online;
            }
        }
        return true;
    }

    /** A gateway: a device that is not a sub-device of another. */
    boolean isGateway() {
        CloudStore.Binding b = binding();
        if (b != null) {
            synchronized (CloudStore.get()) {
                return !b.subDevice;
            }
        }
        return localGateway;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    /** Subscribes (or not) to the device's reports; answers didSetSubscribe, then didUpdateNetStatus. */
    public void setSubscribe(String productSecret, final boolean subscribe) {
        final boolean online = isOnline();
        final GizWifiErrorCode result = online ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY;
        if (online) {
            subscribed = subscribe;
        }
        final boolean now = subscribed;
        GizWifiSDK.onMain(new Runnable() {
            @Override
            public void run() {
                GizWifiDeviceListener l = listener;
                if (l != null) {
                    l.didSetSubscribe(result, GizWifiDevice.this, now);
                    if (online) {
                        l.didUpdateNetStatus(GizWifiDevice.this,
                                now ? GizWifiDeviceNetStatus.GizDeviceControlled : GizWifiDeviceNetStatus.GizDeviceOnline);
                    }
                }
            }
        });
    }

    /**
     * Sends data to the device. A "binary" entry (byte[]) is a frame: a gateway takes it (GizStandIn records it)
     * and answers each reply frame through didReceiveData with {"binary": reply} and this sn. A device that is
     * not subscribed or not online answers the error instead.
     */
    public void write(ConcurrentHashMap<String, Object> data, final int sn) {
        final GizWifiErrorCode error;
        if (!isOnline()) {
            error = GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY;
        } else if (!subscribed) {
            error = GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_SUBSCRIBED;
        } else {
            error = null;
        }
        if (error != null) {
            GizWifiSDK.onMain(new Runnable() {
                @Override
                public void run() {
                    GizWifiDeviceListener l = listener;
                    if (l != null) {
                        l.didReceiveData(error, GizWifiDevice.this, new ConcurrentHashMap<String, Object>(), sn);
                    }
                }
            });
            return;
        }
        Object binary = data == null ? null : data.get("binary");
        if (!(binary instanceof byte[])) {
            return;
        }
        List<byte[]> replies = GizStandIn.deviceReceived(this, ((byte[]) binary).clone(), sn, isGateway());
        for (final byte[] reply : replies) {
            GizWifiSDK.onMain(new Runnable() {
                @Override
                public void run() {
                    GizWifiDeviceListener l = listener;
                    if (l != null) {
                        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
                        map.put("binary", reply);
                        l.didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiDevice.this, map, sn);
                    }
                }
            });
        }
    }
}
