// Stand-in for the Gizwits SDK's Wi-Fi configuration mode enum (not served by any registry): the mode the app
// passes to setDeviceOnboardingDeploy.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiConfigureMode {
    GizWifiAirLink
}
