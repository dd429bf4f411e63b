/*
 * Carries one command or status notice for the Bluetooth mesh side. An int type picks which of the
 * payload fields below are meaningful, and each constructor sets that type together with only its
 * own fields. A receiver reads getType first and then the matching getters. Fields a constructor
 * did not set keep Java defaults (null, 0, false). The setters can change the type or any payload
 * later without clearing the rest, so a reused event may still hold fields from an earlier kind.
 */
package com.valroLio;

import com.gartalin.mesh.MushSceneControl;
import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * 发送数据的控制类
 */

public class ControlEvent {

    /**
     * 暂停界面操作
     */
    public static final int TYPE_PAUSE_CONTROL=3;

    /**
     * bin文件状态下的蓝牙主动连接的通知
     */
    public static final int TYPE_MESH_NOTIFY=4;

    /**
     * 盲连情况下的通知
     */
    public static final int TYPE_MESH_COMMON=5;

    /**
     * 盲连情况下的通知，分蓝牙设备列表控制
     */
    public static final int TYPE_MESH_LIST_COMMON=6;

    /**
     * 一个没有数据包的长连接
     */
    public static final int TYPE_CONNECT_LIST_NODATA=7;

    /**
     * 一个组合有数据包的长连接
     */
    public static final int TYPE_CONNECT_LIST_SENDDATA=8;

    /**
     * 单个的数据控制
     */
    public static final int TYPE_ONE_CONTROL=9;

    /**
     * 集合控制
     */
    public static final int TYPE_REGISTCONTROL=10;

    /**
     * 单个连接判断
     */
    public static final int TYPE_CHECKCONNECTONE=11;

    /**
     * 集合判断
     */
    public static final int TYPE_CHECKCONNECTLIST=12;

    /**
     * 断连
     */
    public static final int TYPE_DISCONNECTING=13;

    /**
     * 请求退出
     */
    public static final int LIST_DISCONNECT=14;

    /**
     * One of the TYPE_ constants or LIST_DISCONNECT, values 3 to 14. It decides which of the
     * fields below are filled.
     */
    private int type;
    /**
     * Command bytes shared by the byte[] constructors (mesh common, mesh list, one-device and
     * list-disconnect kinds). The array is held by reference, so later changes to the caller's
     * array show through.
     */
    private byte[] common;
    private boolean isPause;
    /**
     * rate and elect are filled together, and only by the (int, int) constructor, for
     * TYPE_MESH_NOTIFY.
     */
    private int rate;
    private int elect;
    /**
     * Device list for the list-based kinds. bleDevice below serves the single-device kinds
     * instead.
     */
    private List<BleDevice> bleDevices;
    private List<MushSceneControl> data;
    private BleDevice bleDevice;
    /**
     * Extra int that only the (byte[], int) constructor sets.
     */
    private int disconnect;

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public int getElect() {
        return elect;
    }

    public void setElect(int elect) {
        this.elect = elect;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public List<MushSceneControl> getData() {
        return data;
    }

    public void setData(List<MushSceneControl> data) {
        this.data = data;
    }

    public List<BleDevice> getBleDevices() {
        return bleDevices;
    }

    public void setBleDevices(List<BleDevice> bleDevices) {
        this.bleDevices = bleDevices;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public byte[] getCommon() {
        return common;
    }

    public int getDisconnect() {
        return disconnect;
    }

    public void setDisconnect(int disconnect) {
        this.disconnect = disconnect;
    }

    public void setCommon(byte[] common) {
        this.common = common;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * No payload is set.
     */
    public ControlEvent(){
        type=TYPE_REGISTCONTROL;
    }
    /**
     * msg is ignored.
     */
    public ControlEvent(String msg){
        this.type=TYPE_DISCONNECTING;
    }
    /**
     * The array is stored by reference, not copied.
     */
    public ControlEvent(byte[]data){
        this.type=TYPE_MESH_COMMON;
        this.common=data;
    }
    /**
     * It carries both the device list and the command bytes.
     */
    public ControlEvent(List<BleDevice> lists,byte[] data){
        // The argument types alone choose the kind. (List, byte[]) gives LIST_DISCONNECT, while
        // (byte[], int) below gives TYPE_MESH_LIST_COMMON.
        this.type=LIST_DISCONNECT;
        this.bleDevices=lists;
        this.common=data;
    }

    /**
     * The int is kept in disconnect.
     */
    public ControlEvent(byte[]data,int disconnect){
        this.type=TYPE_MESH_LIST_COMMON;
        this.common=data;
        this.disconnect=disconnect;
    }

    /**
     * It carries rate and elect only.
     */
    public ControlEvent(int rate,int elect){
        this.type=TYPE_MESH_NOTIFY;
        this.rate=rate;
        this.elect=elect;

    }

    /**
     * This is the only constructor for TYPE_PAUSE_CONTROL. Passing false still makes a
     * pause-control event, just with the flag off.
     */
    public ControlEvent(boolean isPause){
        this.type=TYPE_PAUSE_CONTROL;
        this.isPause=isPause;
    }

    /**
     * The bytes go into common.
     */
    public ControlEvent(BleDevice bleDevice,byte[] list){
        this.type=TYPE_ONE_CONTROL;
        this.bleDevice=bleDevice;
        this.common=list;
    }


    /**
     * isSuccess is not stored.
     */
    public ControlEvent(BleDevice bleDevice,boolean isSuccess){
        this.type=TYPE_CHECKCONNECTONE;
        this.bleDevice=bleDevice;
    }

    /**
     * isSuccess is not stored.
     */
    public ControlEvent(List<BleDevice> list,boolean isSuccess){
        this.type=TYPE_CHECKCONNECTLIST;
        this.bleDevices=list;
    }

    /**
     * data stays null.
     */
    public ControlEvent(List<BleDevice> listDevices){
        this.type=TYPE_CONNECT_LIST_NODATA;
        this.bleDevices=listDevices;
    }
    /**
     * The type comes from the overload picked, not from the values. A null list passed through a
     * typed variable still yields TYPE_CONNECT_LIST_SENDDATA. A literal null second argument does
     * not compile, because the (List, byte[]) and (List, List) overloads both match it.
     */
    public ControlEvent(List<BleDevice> listDevices,List<MushSceneControl> mqttControls){
        this.type=TYPE_CONNECT_LIST_SENDDATA;
        this.bleDevices=listDevices;
        this.data=mqttControls;
    }
}
