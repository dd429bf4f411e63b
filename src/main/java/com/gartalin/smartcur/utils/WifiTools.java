package com.gartalin.smartcur.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi helper for the gateway set-up: scans, reads the current connection and joins networks.
 */
public class WifiTools {

    /**
     * createWifiInfo types.
     */
    private static final int TYPE_NO_PASSWORD = 1;
    private static final int TYPE_WEP = 2;
    private static final int TYPE_WPA = 3;

    private final WifiManager wifiManager;

    public WifiTools(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * The current network's SSID as the system reports it, usually in double quotes.
     */
    public String getSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getSSID() == null ? "" : info.getSSID();
    }

    /**
     * The current access point's BSSID (its MAC), or "" when not connected.
     */
    public String getBSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    /**
     * The saved networks; empty when the system gives none.
     */
    public List<WifiConfiguration> getConfiguration() {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        return list == null ? new ArrayList<WifiConfiguration>() : list;
    }

    /**
     * A network description for addNetwork. type: 1 open, 2 WEP, 3 WPA/WPA2 with the password.
     * hidden marks the network as one that does not broadcast its SSID, so the system probes for
     * it by name.
     */
    public WifiConfiguration createWifiInfo(String ssid, String password, int type, boolean hidden) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = hidden;
        switch (type) {
            case TYPE_WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case TYPE_WPA:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            case TYPE_NO_PASSWORD:
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return config;
    }

    /**
     * Saves the network and switches to it. Returns whether the switch was accepted.
     */
    public boolean addNetwork(WifiConfiguration config) {
        int netId = config.networkId >= 0 ? config.networkId : wifiManager.addNetwork(config);
        if (netId < 0) {
            return false;
        }
        return wifiManager.enableNetwork(netId, true);
    }
}
