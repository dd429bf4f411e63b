package com.gartalin.smartcur.app;

import android.app.Activity;
import android.app.Application;

import com.clj.fastble.BleManager;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The application declared in the manifest. onCreate sets up the local database and the BLE
 * manager; BleConnection applies the BLE connection settings and NavActivity the scan rule.
 */
public class APP extends Application {

    private static APP instance;

    /**
     * Set by LoginActivity from the login result and read by NavActivity.
     */
    public static boolean isHaveEmail;

    /**
     * Set while RoomDevicesActivity runs a connection prompt; MyBleManager reads it.
     */
    public static boolean isConnecting;

    /**
     * Counts successful BLE connections; GroupFragment resets and shows it.
     */
    public static int connectedCount;

    /**
     * Set while a remote scan was started from the main list; GroupRemoteMainActivity ignores row
     * clicks while it is set.
     */
    public static boolean scanMain;

    private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public static APP getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FlowManager.init(this);
        BleManager.getInstance().init(this);
    }

    /**
     * Keeps the activities that the screens register here, weakly: a finished screen is not held.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}
