/*
 * Holds app-wide state in one lazily created singleton. Part of it lives in memory: devices,
 * groups, scenes, the user, the current BLE device and MAC, and scan results. The rest is kept in
 * the "share_date" SharedPreferences file, such as credentials, a timer string and the cloud
 * service area. Getters hand out the live collections, so callers change the shared state
 * directly. The service area is stored as an int (0, 1 or 2), and getCloudServiceInfo maps it to
 * host names while also updating the static GizParameter.serverArea; release resets the
 * per-session fields.
 */
package com.gartalin.smartcur.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gartalin.mesh.MeshBeacon;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizParameter.ServerArea;
import com.gartalin.smartcur.event.CommunicationEvent;
import com.gartalin.smartcur.model.Cur_SubGroup;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Group;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.model.User;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.functions.Func0;

/**
 * 全局缓存数据
 */


public class GlobalCache {

    public static final String APPID = "YOUR_APP_ID";

    private boolean isPlayingMusic;

    /**
     * Mesh设备的扫描结果,MAC为Key
     */
    private HashMap<String, MeshBeacon> scanMapDevice = new HashMap<>();

    /**
     * 设备列表集合
     */
    private List<Device> deviceList = new ArrayList<>();

    /**
     * 分组列表
     */
    private List<Group> group = new ArrayList<>();

    private List<String> gateWayCode = new ArrayList<>();

    private Scene scene;
    private List<Cur_SubGroup> subGroup; // 智能小组
    private List<Cur_SubScene> subScene; // 子场景数据

    /**
     * 当前用户
     */
    private User user;

    private int timerProg;

    private Device device;

    private BleDevice curBleDevice;

    private String curMac;

    /**
     * Defaults to BLE, and release puts it back to BLE, so each reset starts again with BLE
     * priority.
     */
    private PRIORITY controlState = PRIORITY.BLE;
    //0 中国 1 美国 2 欧洲
    private static final int CHINA = 0, US = 1, EUROPE = 2;
    private static final String USERNAME = "username", PASSWORD = "password";
    private static final String TIMER = "timer";

    /**
     * Has no setter here, so callers fill it through getBleDevice; release empties this map but
     * leaves bleDeviceList untouched.
     */
    HashMap<String, BleDevice> bleDeviceHashMaps = new HashMap<>();
    List<BleDevice> bleDeviceList = new ArrayList<>();

    private static final String FILE_NAME = "share_date";

    private byte[] passData; // 透传数据

    /**
     * Opened while the singleton is being built, so APP.getInstance() must already return the
     * application instance before the first GlobalCache.getInstance() call.
     */
    private SharedPreferences sp = APP.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

    private Observable<CommunicationEvent> getCommunicationStatus;

    public String getUserName() {
        // Returns "" instead of null when nothing has been saved; getTimer, getPassWord and
        // getSpvls behave the same way.
        return sp.getString(USERNAME, "");
    }

    public void setUserName(String userName) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USERNAME, userName);
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new value
        // at once, so an immediate getUserName already returns it.
        editor.apply();
    }

    public String getTimer() {
        return sp.getString(TIMER, "");
    }

    public void setTimer(String timer) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TIMER, timer);
        editor.apply();
    }

    public String getPassWord() {
        return sp.getString(PASSWORD, "");
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    public SharedPreferences getSharedPreferences() {
        return sp;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public void setScanDevice(MeshBeacon scanDevice) {
        // Keeps the first beacon seen for each MAC. A later scan result with the same mac is
        // ignored rather than replacing the stored one, so its fields stay as first reported.
        if (!scanMapDevice.containsKey(scanDevice.mac)) {
            this.scanMapDevice.put(scanDevice.mac, scanDevice);
        }
    }

    public HashMap<String, MeshBeacon> getScanDevice() {
        return scanMapDevice;
    }

    public void setTimerProg(int timerProg) {
        this.timerProg = timerProg;
    }

    public int getTimerProg() {
        return timerProg;
    }

    /**
     * Stores the caller's list itself rather than a copy, so the later clear() in release empties
     * that same list object.
     */
    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = deviceList;
    }

    public List<Device> getDeviceList() {
        return deviceList;
    }

    public void setSubGroup(List<Cur_SubGroup> subGroup) {
        this.subGroup = subGroup;
    }

    public List<Cur_SubGroup> getSubGroup() {
        return subGroup;
    }

    public void setSubScene(List<Cur_SubScene> subScene) {
        this.subScene = subScene;
    }

    public List<Cur_SubScene> getSubScene() {
        return subScene;
    }

    public HashMap<String, BleDevice> getBleDevice() {
        return bleDeviceHashMaps;
    }

    public List<BleDevice> getBleDeviceList() {
        return bleDeviceList;
    }

    public void addBleDeviceList(BleDevice bleDevice) {
        this.bleDeviceList.add(bleDevice);
    }


    public void setCurBleDevice(BleDevice bleDevice) {
        this.curBleDevice = bleDevice;
    }

    public BleDevice getCurBleDevice() {
        return curBleDevice;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }

    public void setGroup(List<Group> group) {
        this.group = group;
    }

    public List<Group> getGroup() {
        return group;
    }

    public void setControlState(PRIORITY controlState) {
        this.controlState = controlState;
    }

    public PRIORITY getControlState() {
        return controlState;
    }

    public void setCurMac(String curMac) {
        this.curMac = curMac;
    }

    public String getCurMac() {
        return curMac;
    }

    public byte[] getPassData() {
        return passData;
    }

    public void setPassData(byte[] passData) {
        this.passData = passData;
    }

    public List<String> getGateWayCode() {
        return gateWayCode;
    }

    public void setGateWayCode(List<String> gateWayCode) {
        this.gateWayCode = gateWayCode;
    }

    /**
     * 静态内部类进行单例
     */
    private static class SingletonHolder {
        /**
         * Created on the first access to SingletonHolder; JVM class initialisation ensures it is
         * built only once, even with concurrent getInstance calls.
         */
        static final GlobalCache INSTANCE = new GlobalCache();
    }

    private String date;

    public static GlobalCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private GlobalCache() {
        // defer runs the factory once per subscription, so each subscriber gets its own new
        // CommunicationEvent as the single emitted item.
        Observable<CommunicationEvent> getCommunicationStatus = Observable.defer(new Func0<Observable<CommunicationEvent>>() {
            @Override
            public Observable<CommunicationEvent> call() {
                CommunicationEvent communicationEvent = new CommunicationEvent();
                return Observable.just(communicationEvent);
            }
        });
        setGetCommunicationStatus(getCommunicationStatus);
    }

    public String getServiceDate() {
        return this.date;
    }

    public void setServiceDate(String date) {
        this.date = date;
    }


    public ConcurrentHashMap<String, String> getCloudServiceInfo() {
        // An unset preference yields US (1), so a fresh install maps to the US hosts; the default
        // branch is reached only for stored ints other than 0, 1 or 2.
        int serviceArea = getServiceArea();
        ConcurrentHashMap<String, String> cloudServiceInfo = new ConcurrentHashMap<>();
        switch (serviceArea) {
            case US:
                cloudServiceInfo.put("openAPIInfo", "usapi.gizwits.com");
                cloudServiceInfo.put("siteInfo", "ussite.gizwits.com");
                cloudServiceInfo.put("pushInfo", "us.push.gizwitsapi.com");
                // Besides filling the returned map, each branch overwrites the static
                // GizParameter.serverArea, so calling this method re-syncs that global with the
                // stored area.
                GizParameter.serverArea = GizParameter.ServerArea.US;
                break;
            case CHINA:
                cloudServiceInfo.put("openAPIInfo", "api.gizwits.com");
                cloudServiceInfo.put("siteInfo", "site.gizwits.com");
                cloudServiceInfo.put("pushInfo", "push.gizwitsapi.com");
                GizParameter.serverArea = GizParameter.ServerArea.CN;
                break;
            case EUROPE:
                cloudServiceInfo.put("openAPIInfo", "euapi.gizwits.com");
                cloudServiceInfo.put("siteInfo", "eusite.gizwits.com");
                cloudServiceInfo.put("pushInfo", "eupush.gizwits.com");
                GizParameter.serverArea = GizParameter.ServerArea.EUROP;
                break;
            default:
                cloudServiceInfo.put("openAPIInfo", "api.gizwits.com");
                cloudServiceInfo.put("siteInfo", "site.gizwits.com");
                cloudServiceInfo.put("pushInfo", "push.gizwitsapi.com");
                GizParameter.serverArea = GizParameter.ServerArea.CN;
        }

        return cloudServiceInfo;
    }

    public void setServiceArea(ServerArea serviceArea) {
        // The static area is assigned before GizCloud.newRetrofit() runs, and the matching int is
        // then persisted so getServiceArea and getCloudServiceInfo agree after a restart; for
        // example, EUROP stores 2. Any other value updates the static field but leaves the stored
        // int unchanged.
        GizParameter.serverArea = serviceArea;
        GizCloud.newRetrofit();

        if (serviceArea == ServerArea.CN) {
            sp.edit().putInt("serviceArea", CHINA).apply();
        } else if (serviceArea == ServerArea.US) {
            sp.edit().putInt("serviceArea", US).apply();
        } else if (serviceArea == ServerArea.EUROP) {
            sp.edit().putInt("serviceArea", EUROPE).apply();
        }
    }

    /**
     * Writes to the same preference file as the fixed keys, so a vls_name of "username",
     * "password" or "timer" overwrites those entries.
     */
    public void setSpvls(String vls_name, String vls) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(vls_name, vls);
        editor.apply();
    }

    public String getSpvls(String vls_name) {
        return sp.getString(vls_name, "");
    }

    public int getServiceArea() {
        return sp.getInt("serviceArea", US);
    }

    public Observable<CommunicationEvent> getGetCommunicationStatus() {
        return getCommunicationStatus;
    }

    public void setGetCommunicationStatus(Observable<CommunicationEvent> getCommunicationStatus) {
        this.getCommunicationStatus = getCommunicationStatus;
    }


    /**
     * APP 是否处于音乐播放
     */
    public boolean isPlayingMusic() {
        return isPlayingMusic;
    }

    /**
     * 设置APP 是否 播放音乐
     */
    public void setPlayingMusic(boolean playingMusic) {
        isPlayingMusic = playingMusic;
    }

    /**
     * Starts as true, unlike isPlayingMusic and isDebug, which default to false.
     */
    private boolean isBatchMode = true;

    public boolean isBatchMode() {
        return isBatchMode;
    }

    public void setBatchMode(boolean batchMode) {
        isBatchMode = batchMode;
    }

    private boolean isDebug;

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
        Log.d("GlobalCache", "isDebug: " + isDebug);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void release() {
        // deviceList and bleDeviceHashMaps are emptied in place, while scene, group, curMac,
        // curBleDevice and user become null, so getGroup returns null until setGroup is called
        // again. scanMapDevice, bleDeviceList, device, passData, timerProg and the stored
        // preferences are left as they are.
        deviceList.clear();
        scene = null;
        group = null;
        curMac = null;
        curBleDevice = null;
        bleDeviceHashMaps.clear();
        // subGroup and subScene may never have been set, hence the null checks; clearing them also
        // empties the caller-owned lists that were passed to the setters.
        if (subGroup != null) subGroup.clear();
        if (subScene != null) subScene.clear();
        user = null;
        controlState = PRIORITY.BLE;
        getGateWayCode().clear();
    }
}
