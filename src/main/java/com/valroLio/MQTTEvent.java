/*
 * Holds one command received over MQTT, with type saying which public fields are set. Each command
 * has a single mac or a macList, plus either raw bytes in data or scene entries in mqttData. Each
 * constructor fixes the type from its argument types. So the (String) and (String, boolean) forms
 * both carry only mac and differ only in type.
 */
package com.valroLio;

import com.gartalin.mesh.MushSceneControl;

import java.util.List;

/**
 * MQTT下发的数据
 */

public class MQTTEvent {

    /**
     * 单个设备的数据
     */
    public static final int ONECONTROL=1;

    /**
     * 集合的数据
     */
    public static final int LISTCONTROL=2;



    /**
     * 连接一个
     */
    public static final int CONNECTONE=3;

    /**
     * 断开一个设备
     */
    public static final int DISCONNECT=4;

    /**
     * 情景推送的数据
     */
    public static final int SCENELIST=5;

    public int type;
    public String mac;
    public byte[] data;
    public List<String> macList;
    public List<MushSceneControl> mqttData;


    public MQTTEvent(String mac,byte[]data){
        type=ONECONTROL;
        this.mac=mac;
        this.data=data;
    }
    public MQTTEvent(String mac){
        type=CONNECTONE;
        this.mac=mac;
    }

    public MQTTEvent(List<String> macList,byte[] data){
        type=LISTCONTROL;
        this.macList=macList;
        this.data=data;
    }

    /**
     * isConnect is not stored. The type is DISCONNECT whatever its value.
     */
    public MQTTEvent(String mac,boolean isConnect){
        type=DISCONNECT;
        this.mac=mac;
    }

    public MQTTEvent(List<String> macList,List<MushSceneControl> list){
        type=SCENELIST;
        this.macList=macList;
        this.mqttData=list;
    }

}
