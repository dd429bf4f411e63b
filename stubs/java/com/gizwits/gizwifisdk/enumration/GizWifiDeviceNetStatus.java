// Stand-in for the Gizwits SDK's device network status enum (not served by any registry): what
// GizWifiDeviceListener.didUpdateNetStatus reports (offline, online, online and subscribed/controllable).
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiDeviceNetStatus {
    GizDeviceOffline,
    GizDeviceOnline,
    GizDeviceControlled
}
