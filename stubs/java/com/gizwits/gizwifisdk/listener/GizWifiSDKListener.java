// Stand-in for the Gizwits SDK's SDK-level listener (not served by any registry): the callbacks that the app
// overrides. Every callback is empty here; the SDK stand-in calls them on the main thread.
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizEventType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GizWifiSDKListener {

    public void didNotifyEvent(GizEventType eventType, Object eventSource, GizWifiErrorCode eventID, String eventMessage) {
    }

    public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
    }

    public void didChangeUserPassword(GizWifiErrorCode result) {
    }

    public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
    }

    public void didBindDevice(GizWifiErrorCode result, String did) {
    }

    public void didUnbindDevice(GizWifiErrorCode result, String did) {
    }

    public void didSetDeviceOnboarding(GizWifiErrorCode result, GizWifiDevice device) {
    }

    public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> successDevices,
                                        List<ConcurrentHashMap<String, Object>> failedDevices) {
    }
}
