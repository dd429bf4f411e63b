/*
 * Builds the byte frames that callers send to devices, usually by joining a shared static prefix
 * and a short body. Most movement, position and learning bodies are three bytes: a command byte,
 * 0x03 and an argument. The command byte is chosen from controlType and versionType, and
 * byteMerger puts mBytes in front of the body. Password, disconnect, reset, version, time and
 * timer frames use the bleBytes prefixes instead, and versionType 2 moves several of them to
 * another layout or back to mBytes. All state is static and assigned from outside, so prefixes and
 * selectors must be set before frames are built.
 */
package com.gartalin.mesh;

import android.util.Log;

import com.telink.util.ArraysUtils;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Every member is static, so the whole process shares one set of prefixes and selectors, and a
 * change to any field affects each frame built afterwards.
 */
public class DataCommon {

    /**
     * Prefix that most builders put in front of their body. While it stays empty, a builder
     * returns only its own body, and builders with an empty body return an empty array.
     */
    public static byte[] mBytes = new byte[]{};

    /**
     * 不同版本主要是指令上的区别
     *
     * */

    public static int versionType = 1;
/**
 * Selects the command byte in the movement, position, learning and clear builders. Values 1, 2, 4
 * and 5 are tested, though not all of them in every builder, and any other value takes the final
 * else branch.
 */
public  static int controlType = 1;
    /**
     * The builders only ever test for the value 2; any other value keeps the default command bytes
     * and frame layouts.
     */
    public static void setVersionType(int versionType) {
        DataCommon.versionType = versionType;
    }

    /**
     * Writes controlType. The controlType parameters of setTimer and delTimer shadow that field
     * and never read it.
     */
    public static void setType(int type) {
        DataCommon.controlType = type;
    }
    /**
     * Prefix for the password, reset, time and timer frames when versionType is not 2, and for
     * disConnect and vison under any version.
     */
    public static byte[] bleBytes = new byte[]{};
    /**
     * Prefix for setpass and setNewpass when versionType is 2.
     */
    public static byte[] bleBytes2 = new byte[]{};
    /**
     * Prefix for pass when versionType is 2.
     */
    public static byte[] bleBytes3 = new byte[]{};
    /**
     * Under versionType 2, reset returns this array itself as the whole frame, so a caller that
     * writes into the result changes this field.
     */
    public static byte[] bleBytes4 = new byte[]{};
    /**
     * Password bytes that setpass appends under versionType 2. setpass writes its 6-byte
     * truncation back here, so any longer value is lost after the first call.
     */
    public static byte[] blePass = new byte[0];

    /**
     * Returns a new array holding bt1 followed by bt2 and leaves both inputs unchanged; a null
     * argument throws NullPointerException when its length is read. Example: {0xAA} and {0xC1,
     * 0x03, 0x01} give {0xAA, 0xC1, 0x03, 0x01}.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * 两个位置
     * */
    public static byte[] getMoreRiAndNightPosData(int pos1, int pos2){
        // Fixed seven-byte frame with no mBytes prefix: 0xFF, 0x78, 0xEA, pos2, 0xFE, 0x03, pos1.
        // Each int keeps only its low 8 bits, so pos1 = 300 is sent as 0x2C.
        byte[] content = new byte[]{(byte) 0xFF, (byte) 0x78, (byte) 0xEA, (byte)pos2, (byte) 0xFE, (byte) 0x03, (byte) pos1} ;
        Log.e("getUpData", "getUpData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }


    public static byte[] getUpData(){
        // Command byte table: types 1 and 2 give 0xC1 (0xCF under version 2), type 4 gives 0xC1
        // (0x11 under version 2), type 5 gives 0xC2 (0x12 under version 2), and any other type
        // gives 0xC2 whatever the version.
        int QD = 0xC1;
        if (DataCommon.controlType == 1){
            QD = 0xC1;
            if (versionType == 2){
                QD = 0xCF;
            }
        }else if(DataCommon.controlType == 2){
            QD = 0xC1;
            if (versionType == 2){
                QD = 0xCF;
            }
        }else if(DataCommon.controlType == 4){
            QD = 0xC1;
            if (versionType == 2){
                QD = 0x11;
            }
        }else if(DataCommon.controlType == 5){
            QD = 0xC2;
            if (versionType == 2){
                QD = 0x12;
            }
        }else {
            QD = 0xC2;
        }

        // Body is command, 0x03, 0x01. With an empty mBytes, type 1 and version 1, the result is
        // C1,03,01.
        byte[] content = new byte[]{(byte) QD, (byte) 0x03, (byte) 0x01};
        content = byteMerger(mBytes, content);
        Log.e("getUpData", "getUpData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getDownData(){
        // Types 1 and 2 give 0x11 (0x1F under version 2), type 4 gives 0x11 (0xC1 under version
        // 2), type 5 gives 0x12 (0xC2 under version 2), and others give 0x12. For types 4 and 5
        // under version 2, the command bytes here and in getUpData are swapped compared with
        // version 1.
        int QD = 0x11;
        if (controlType == 1){
            QD = 0x11;
            if (versionType == 2){
                QD = 0x1F;
            }
        }else if(controlType == 2){
            QD = 0x11;
            if (versionType == 2){
                QD = 0x1F;
            }
        }else if(controlType == 4){
            QD = 0x11;
            if (versionType == 2){
                QD = 0xC1;
            }
        }else if(controlType == 5){
            QD = 0x12;
            if (versionType == 2){
                QD = 0xC2;
            }
        }else {
            QD = 0x12;
        }

        byte[] content = new byte[]{(byte)QD, (byte) 0x03, (byte) 0x01};
        content = byteMerger(mBytes, content);
        Log.e("getDownData", "getDownData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getMorePosData(int pos){
        // Types 1 and 2 give 0xB1 (0xBF under version 2). Type 4 keeps 0xB1, and type 5 and all
        // others keep 0xB2, under both versions.
        int QD = 0xB1;
        if (controlType == 1){
            QD = 0xB1;
            if (versionType == 2){
                QD = 0xBF;
            }
        }else if(controlType == 2){
            QD = 0xB1;
            if (versionType == 2){
                QD = 0xBF;
            }
        }else if(controlType == 4){
            QD = 0xB1;
            if (versionType == 2){
                QD = 0xB1;
            }
        }else if(controlType == 5){
            QD = 0xB2;
            if (versionType == 2){
                QD = 0xB2;
            }
        }else {
            QD = 0xB2;
        }
        // pos becomes the third body byte and keeps only its low 8 bits. With type 5, pos 40 and
        // an empty prefix, the frame is B2,03,28.
        byte[] content = new byte[]{(byte) QD, (byte) 0x03, (byte) pos};
        content = byteMerger(mBytes, content);
        Log.e("getMorePosData", "getMorePosData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getPauseData(){
        // Types 1 and 2 give 0x51 (0x5F under version 2), type 4 gives 0x51 and type 5 gives 0x52
        // under both versions. Unlike the tables in getUpData and getDownData, the final else also
        // checks the version and turns 0x52 into 0x5F.
        int QD = 0x51;
        if (controlType == 1){
            QD = 0x51;
            if (versionType == 2){
                QD = 0x5F;
            }
        }else if(controlType == 2){
            QD = 0x51;
            if (versionType == 2){
                QD = 0x5F;
            }
        }else if(controlType == 4){
            QD = 0x51;
            if (versionType == 2){
                QD = 0x51;
            }
        }else if(controlType == 5){
            QD = 0x52;
            if (versionType == 2){
                QD = 0x52;
            }
        }else {
            QD = 0x52;
            if (versionType == 2){
                QD = 0x5F;
            }
        }
        byte[] content = new byte[]{(byte) QD, (byte) 0x03, (byte) 0x01};
        content = byteMerger(mBytes, content);
        Log.e("getPauseData", "getPauseData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 中间
     * */

    public static byte[] getMidData(){

        // The body is empty, so the result is a fresh copy of mBytes alone. The other prefix-only
        // builders in this class follow the same pattern.
        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getMidData", "getMidData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    /**
     * 反转指令*/

    public static byte[] getReverseData(){

        // Gives the same bytes as getMidData; the two differ only in their log line.
        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getReverseData", "getReverseData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 清除控制
     * */
    public static byte[] getClearChildControlData(){
        // Types 1, 2 and 4 give 0xA1, and type 5 and all others give 0xA2; versionType is not
        // consulted.
        int QD = 0xA1;
        if (controlType == 1){
            QD = 0xA1;

        }else if(controlType == 2){
            QD = 0xA1;

        }else if(controlType == 4){
            QD = 0xA1;

        }else if(controlType == 5){
            QD = 0xA2;

        }else {
            QD = 0xA2;

        }

        byte[] content = new byte[]{(byte) QD, (byte) 0x03, (byte) 0x01};
        content = byteMerger(mBytes, content);
        Log.e("ClearChildControlData", "getClearChildControlData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getMoreNightPosData(int pos){
        // Every branch assigns 0xF4, so controlType does not change the frame: mBytes, then
        // F4,03,pos.
        int QD = 0xF4;
        if (controlType == 1){
            QD =0xF4;

        }else if(controlType == 2){
            QD = 0xF4;

        }else {
            QD = 0xF4;
        }

        byte[] content = new byte[]{(byte) QD, (byte) 0x03, (byte) pos};
        content = byteMerger(mBytes, content);
        Log.e("getMoreNightPosData", "getMoreNightPosData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getMoreRiandNightPosData(int pos){
        // Every branch assigns 0xFD, so the frame is mBytes, then FD,03,pos, for any controlType.
        int QD = 0xFD;
        if (controlType == 1){
            QD =0xFD;

        }else if(controlType == 2){
            QD = 0xFD;

        }else {
            QD = 0xFD;
        }

        byte[] content = new byte[]{(byte) QD, (byte) 0x03, (byte) pos};
        content = byteMerger(mBytes, content);
        Log.e("MoreRiandNightPosData", "getMoreRiandNightPosData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getMoreRiPosData(int pos){
        // Only types 1 and 2 give 0xB1. Type 4 falls to the else branch and gets 0xB2, unlike
        // getMorePosData, where type 4 keeps 0xB1. versionType is not consulted.
        int QD = 0xB1;
        if (controlType == 1){
            QD =0xB1;

        }else if(controlType == 2){
            QD = 0xB1;

        }else {
            QD = 0xB2;
        }

        byte[] content = new byte[]{(byte) QD, (byte) 0x03, (byte) pos};
        content = byteMerger(mBytes, content);
        Log.e("getMoreRiPosData", "getMoreRiPosData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getRiAndNightUpData(){
        // All branches assign 0xFA, so the frame is mBytes, then FA,03,01, for any type or
        // version.
        int RD = 0xFA;
        if (controlType == 1){
            RD = 0xFA;

        }else if(controlType == 2){
            RD = 0xFA;

        }else {
            RD = 0xFA;
        }

        byte[] content = new byte[]{(byte) RD, (byte) 0x03, (byte) 0x01};
        content = byteMerger(mBytes, content);
        Log.e("getRiAndNightUpData", "getRiAndNightUpData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getRiAndNightDownData(){
        // Same shape as getRiAndNightUpData, with the fixed command byte 0xFC.
        int RD = 0xFC;
        if (controlType == 1){
            RD = 0xFC;

        }else if(controlType == 2){
            RD = 0xFC;

        }else {
            RD = 0xFC;
        }

        byte[] content = new byte[]{(byte) RD, (byte) 0x03, (byte) 0x01};
        content = byteMerger(mBytes, content);
        Log.e("getRiAndNightDownData", "getRiAndNightDownData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getRiAndNightPauseData(){
        // Same shape again, with the fixed command byte 0xFB; the three RiAndNight frames differ
        // only in this byte.
        int RD = 0xFB;
        if (controlType == 1){
            RD = 0xFB;

        }else if(controlType == 2){
            RD = 0xFB;

        }else {
            RD = 0xFB;
        }

        byte[] content = new byte[]{(byte) RD, (byte) 0x03, (byte) 0x01};
        content = byteMerger(mBytes, content);
        Log.e("getRiAndNightPauseData", "getRiAndNightPauseData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 垂直为上
     * */
    public static byte[] getMorePosVerticalData(int pos){

        // Fixed command byte 0xF9 with pos as the argument; controlType and versionType are not
        // consulted.
        byte[] content = new byte[]{(byte) 0xF9, (byte) 0x03, (byte) pos};
        content = byteMerger(mBytes, content);
        Log.e("getMorePosVerticalData", "getMorePosVerticalData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getVerticalShun(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getVerticalShun", "getVerticalShun: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getVerticalNi(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getVerticalNi", "getVerticalNi: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getLongPause(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getLongPause", "getLongPause: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 水平为向
     * */
    public static byte[] getMorePosXiangData(int pos){

        // Fixed command byte 0xF8 with pos as the argument, built the same way as
        // getMorePosVerticalData.
        byte[] content = new byte[]{(byte) 0xF8, (byte) 0x03, (byte) pos};
        content = byteMerger(mBytes, content);
        Log.e("getMorePosXiangData", "getMorePosXiangData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getUpNightData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getUpNightData", "getUpNightData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getDownNightData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getDownNightData", "getDownNightData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getPauseNightData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getPauseNightData", "getPauseNightData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 开启设置*/
    public static byte[] getSettingData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getSettingData", "getSettingData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getSettingSettingUpData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getSettingSettingUpData", "getSettingSettingUpData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    public static byte[] getSettingSettingDownData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("SettingSettingDownData", "getSettingSettingDownData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 出货到位
     * */
    public static byte[] getOutYesData(){

        // Unlike the nearby empty-body builders, this one does not put mBytes in front, so it
        // always returns an empty array.
        byte[] content = new byte[]{};
        Log.e("getOutYesData", "getOutYesData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getSetinngYesData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getSetinngYesData", "getSetinngYesData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getNightReverseData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getNightReverseData", "getNightReverseData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    /**
     * 进入学习
     * */
    public static byte[] getStudyData(){


        // Types 1, 2 and 4 give 0x61, and every other type gives 0x62; versionType is not
        // consulted.
        int SD = 0x61;
        if (controlType == 1){
            SD = 0x61;

        }else if(controlType == 2){
            SD = 0x61;

        }else if(controlType == 4){
            SD = 0x61;

        }else {
            SD = 0x62;
        }
        byte[] content = new byte[]{(byte)SD, (byte) 0x03, (byte) 0x01};

        content = byteMerger(mBytes, content);
        Log.e("getStudyData", "getStudyData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 0xFF + 地址1 + 地址2 + 通道指令
     * */
    public static byte[] getStudyDataByChannel(String mac, String uuid, int channelId){
        // MeshAgreement._hexStringToByteArray converts both strings to bytes, which are placed
        // ahead of the body; mBytes is not used here.
        byte[] macbs = MeshAgreement._hexStringToByteArray(mac);
        byte[] uuidbs = MeshAgreement._hexStringToByteArray(uuid);


        byte[] content = new byte[]{(byte)channelId, (byte)0x42, (byte) 0x03, (byte) 0x01};

        // All three branches write the same channelId byte, so controlType has no effect on this
        // frame.
        if (controlType == 1){
            content[0] = (byte)(channelId);

        }else if(controlType == 2){
            content[0] = (byte)(channelId);

        }else {
            content[0] = (byte)(channelId);
        }


        // Putting uuid, then mac, then 0xFF in front yields 0xFF, mac, uuid, body. For mac bytes
        // {0x01, 0x02}, uuid bytes {0x0A} and channel 3, that is FF,01,02,0A,03,42,03,01.
        byte[] bx = new byte[]{(byte) 0xFF};
        content = byteMerger(uuidbs, content);
        content = byteMerger(macbs, content);
        content = byteMerger(bx, content);

        Log.e("getStudyDataByChannel", "getStudyDataByChannel: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 速度切换
     * */
    public static byte[] getSpeed(int speed){
        // speed is sent as the command byte itself, low 8 bits only, with no table lookup: speed
        // 0x21 gives 21,03,01 after mBytes.
        byte[] content = new byte[]{(byte)speed, (byte) 0x03, (byte) 0x01};
        content = byteMerger(mBytes, content);
        Log.e("getSpeed", "getSpeed: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

/**
 * 定位*/
    public static byte[] getLocation(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getLocation", "getLocation: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] getSettingContextData(){
        // Fixed seven-byte frame with no prefix, the same for every type and version.
        byte[] content = new byte[]{(byte) 0xFF, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01};
        Log.e("getSettingContextData", "getSettingContextData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 相/龙 下
     * */
    public static byte[] getXiangLongDomnContextData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("XiangLongDomn", "getXiangLongDomnContextData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 相/龙 上
     * */
    public static byte[] getXiangLongUpContextData(){

        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("XiangLongUpContextData", "getXiangLongUpContextData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }


    /**
     * 相 下
     * */
    public static byte[] getXiangDomnContextData(){


        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getUpData", "getUpData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 相 上
     * */
    public static byte[] getXiangUpContextData(){


        byte[] content = new byte[]{};
        content = byteMerger(mBytes, content);
        Log.e("getXiangUpContextData", "getXiangUpContextData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 角度
     * */
    public static byte[] getAngle(int angle){

        // Fixed command byte 0xF7 followed by the low 8 bits of angle, so angle -1 is sent as 0xFF
        // and 256 as 0x00.
        byte[] content = new byte[]{(byte) 0xF7, (byte) 0x03, (byte) angle};
        content = byteMerger(mBytes, content);
        Log.e("getAngle", "getAngle: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] setpass(){
        byte[] pass = new byte[]{};

        // Both branches replace this initial value. The result outside version 2 is bleBytes
        // alone, because pass is empty.
        byte[] content = byteMerger(bleBytes, pass);

        if (versionType == 2){
            // Arrays shorter than 6 bytes pass through at their own length; a longer one is cut to
            // 6 bytes and stored back into blePass.
            if (blePass != null && blePass.length >= 6) {
                blePass = Arrays.copyOfRange(blePass, 0, 6);
            }


            content = byteMerger(bleBytes2, blePass);
        }else {
            content = byteMerger(bleBytes, pass);
        }
        Log.e("setpass", "setpass: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] setNewpass(byte[] newpass){
        byte[] pass = new byte[]{(byte) 0x00};

        // newpass must not be null, since its length is read here before any check. Under version
        // 1 the frame becomes bleBytes, 0x00, newpass.
        byte[] content = byteMerger(pass, newpass);
        if (versionType == 2){


            // Under version 2 the 0x00 marker is dropped, and only the first 6 password bytes
            // follow bleBytes2. The truncation changes only the local reference, not the caller's
            // array.
            if (newpass != null && newpass.length >= 6) {
                newpass = Arrays.copyOfRange(newpass, 0, 6);
            }
            content = byteMerger(bleBytes2, newpass);
        }else {
            content = byteMerger(bleBytes, content);
        }
        Log.e("setNewpass", "setNewpass: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    public static byte[] pass(byte[] newpass){
        byte[] pass = new byte[]{(byte) 0x01};
        // A null password is replaced by an empty array, so it yields the prefix plus the 0x01
        // marker under version 1, or bleBytes3 alone under version 2.
        if (newpass == null) newpass = new byte[]{};

        byte[] content =  byteMerger(pass, newpass);
        if (versionType == 2){


            if (newpass != null && newpass.length >= 6) {
                newpass = Arrays.copyOfRange(newpass, 0, 6);
            }
            content = byteMerger(bleBytes3, newpass);
        }else {
            // Version 1 example: bleBytes {0xAA} and newpass {1, 2, 3} give AA,01,01,02,03.
            content = byteMerger(bleBytes, content);
        }
        Log.e("pass", "pass: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /*断开连接*/
    public static byte[] disConnect(){
        byte[] pass = new byte[]{(byte) 0x04};

        // Always bleBytes followed by 0x04; versionType is not consulted.
        byte[] content = byteMerger(bleBytes, pass);
        Log.e("disConnect", "disConnect: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /*重置*/
    public static byte[] reset(){
        byte[] pass = new byte[]{(byte) 0xFE};
        byte[] content = byteMerger(bleBytes, pass);

        // Version 2 returns bleBytes4 itself, without copying, instead of bleBytes plus 0xFE.
        if (versionType == 2){
            content = bleBytes4;
        }
        Log.e("reset", "reset: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 固件版本号*/
    public static byte[] vison(){
        byte[] pass = new byte[]{(byte) 0xFD};
        // bleBytes followed by 0xFD under every version.
        byte[] content = byteMerger(bleBytes, pass);
        Log.e("vison", "vison: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }


    public static byte[] updateDeviceTime(){
        Calendar calendar = Calendar.getInstance();
        // The year is sent as YEAR minus 2000 in one byte. Calendar.getInstance() reads the
        // default time zone and locale.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int  month = calendar.get(Calendar.MONTH); // 0-11
    // Version 1 sends month and day zero-based, so Calendar.DATE 20 is sent as 19 and
    // Calendar.MONTH 5 as 5. Version 2 sends them one-based, as 20 and 6.
    int  day = calendar.get(Calendar.DATE) - 1;

        if (versionType == 2){
            month =  calendar.get(Calendar.MONTH)+1;
            day = calendar.get(Calendar.DATE);
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        // Version 1 frame: bleBytes, 0x02, year, month, day, hour, minute, second. The hour is
        // HOUR_OF_DAY, from 0 to 23.
        byte[] bb = new byte[]{0x02, (byte) (year), (byte) month, (byte) day, (byte) hour, (byte) min, (byte) sec};

        byte[] content = byteMerger(bleBytes, bb);

        if (versionType == 2){
            // Version 2 inserts 0x00 after 0x02 and uses mBytes as the prefix, giving eight bytes
            // after it.
            byte[] bbs = new byte[]{0x02, 0x00 ,(byte) (year), (byte) month, (byte) day, (byte) hour, (byte) min, (byte) sec};
            content = byteMerger(mBytes, bbs);

        }else {
            content = byteMerger(bleBytes, bb);
        }


        Log.e("updateDeviceTime", "updateDeviceTime: " + ArraysUtils.bytesToHexString(content, ","));

        return content;

    }



    /*定时器*/
    public static byte[] setTimer(int controlType, int timeNum, int h, int m, int week, int timingFunction, int timingMode,
                                  int id) {
        byte[] content;
        if (versionType == 2){
            // Version 2 maps id 0 to 0x32, id 1 to 0xA2 and id 3 to 0xB2; any other id, such as 2,
            // is sent as its own low byte.
            byte code = (byte) id;
            if (id == 0x00){
                code = (byte) 0x32;
            }else if (id == 0x01){
                code = (byte) 0xA2;
            }else if (id == 0x03){
                code = (byte) 0xB2;
            }
            // The second byte is fixed at 0x00, so the controlType parameter is not used under
            // version 2.
            byte[] bbs = new byte[]{0x03, 0x00,(byte) timeNum, code, (byte) timingMode, (byte) week,
                    (byte) h, (byte) m, 0x00, (byte) timingFunction };

            content = byteMerger(mBytes, bbs);
            String ss = ArraysUtils.bytesToHexString(content, ",");
            Log.e("setTimer", "setTimer: " + ss);
        }else {
            // Version 1 ignores the id argument and derives the code from week: 0 gives 0xA2, and
            // any other week gives 0x92.
            if (week == 0){
                id = 0xA2;
            }else {
                id = 0x92;
            }

            // Same ten-byte layout as version 2, but the second byte is the controlType parameter
            // and the prefix is bleBytes.
            byte[] bb = new byte[]{0x03, (byte) controlType, (byte) timeNum, (byte) id, (byte) timingMode, (byte) week,
                    (byte) h, (byte) m, 0x00, (byte) timingFunction};

            content = byteMerger(bleBytes, bb);
            Log.e("setTimer", "setTimer: " + ArraysUtils.bytesToHexString(content, ","));
        }
        return content;

    }

    /*删除定时器*/
    public static byte[] delTimer(int controlType, int timeNum){
        // Three-byte body: 0x03, the controlType parameter, timeNum. The prefix is mBytes under
        // version 2 and bleBytes otherwise, and the branch below always replaces this first merge.
        byte[] bb = new byte[]{0x03, (byte) controlType, (byte) timeNum};
        byte[] content = byteMerger(bleBytes, bb);
        if (versionType == 2){
            content = byteMerger(mBytes, bb);
        }else {
            content = byteMerger(bleBytes, bb);
        }
        Log.e("delTimer", "delTimer: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }


    /*定时id获取*/
    public static byte[] getTimerid(){
        // Returns a new empty array with no prefix under every type and version.
        byte[] content = new byte[]{};
        Log.e("getTimerid", "getTimerid: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 进入学习*/
    public static byte[] getFTSStudyData(){

        byte[] content = new byte[]{};
        // From here on, the FTS builders return a new empty array with no prefix; these first four
        // also log it under an empty tag.
        Log.e("", "getFTSStudyData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 清除控制
     * */
    public static byte[] getFTSClearChildControlData(){

        byte[] content = new byte[]{};
        Log.e("", "getFTSClearChildControlData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    /**
     * 开启设置*/
    public static byte[] getFTSOpenSettingData(){

        byte[] content = new byte[]{};
        Log.e("", "getFTSOpenSettingData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }
    /**
     * 关闭设置*/
    public static byte[] getFTSCloseSettingData(){

        byte[] content = new byte[]{};
        Log.e("", "getFTSCloseSettingData: " + ArraysUtils.bytesToHexString(content, ","));
        return content;
    }

    /**
     * 出货到位
     * */
    public static byte[] getFTSOutYesData(){

        // From here on, the FTS builders return a new empty array and do not log.
        byte[] content = new byte[]{};

        return content;
    }
    /**
     * 张紧
     * */
    public static byte[] getFTSTensioningData(int pos){

        // pos is ignored, and the result is always empty.
        byte[] content = new byte[]{};
        return content;
    }

    /**
     * 窗簾反向
     * */
    public static byte[] getFTSRollerCurtainReversaData(){

        byte[] content = new byte[]{};

        return content;
    }
    /**
     * 窗簾刹车
     * */
    public static byte[] getFTSRollerCurtainBrakeData(){

        byte[] content = new byte[]{};

        return content;
    }
    /**
     * 钢带反向
     * */
    public static byte[] getFTSRollerSteelWireReversaData(){

        byte[] content = new byte[]{};

        return content;
    }
    /**
     * 钢带刹车
     * */
    public static byte[] getFTSRollerSteelWireBrakeData(){

        byte[] content = new byte[]{};

        return content;
    }

    public static byte[] getFTSUpData1(){

        byte[] content = new byte[]{};

        return content;
    }
    public static byte[] getFTSPauseData1(){

        byte[] content = new byte[]{};

        return content;
    }
    public static byte[] getFTSDownData1(){

        byte[] content = new byte[]{};

        return content;
    }

    public static byte[] getFTSUpData2(){

        byte[] content = new byte[]{};

        return content;
    }
    public static byte[] getFTSPauseData2(){

        byte[] content = new byte[]{};

        return content;
    }
    public static byte[] getFTSDownData2(){

        byte[] content = new byte[]{};

        return content;
    }

}
