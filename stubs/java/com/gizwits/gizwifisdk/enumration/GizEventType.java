// Stand-in for the Gizwits SDK's event type enum (not served by any registry): the kind of event that
// GizWifiSDKListener.didNotifyEvent reports; the stand-in reports SDK events (the start).
package com.gizwits.gizwifisdk.enumration;

public enum GizEventType {
    GizEventSDK
}
