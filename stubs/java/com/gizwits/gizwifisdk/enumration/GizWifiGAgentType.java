// Stand-in for the Gizwits SDK's Wi-Fi module type enum (not served by any registry): the module type the app
// passes to setDeviceOnboardingDeploy.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiGAgentType {
    GizGAgentESP
}
