/*
 * Holds a fixed table of device products and translates between their parts: each product is an
 * int id, a product key string and a product secret string. Each numbered triple (_PIDn, _PK_n,
 * _PSn) holds the source values, and the descriptive names after each triple are aliases of it.
 * getPidFromPK, getPKFromPid and getPSFromPid look a product up by key or by id through switch
 * statements. getPKFromPos and getPSFromPos map a list position to a triple, and getProductConfig
 * walks positions 1 to 42 through them to build key/secret maps. Every lookup falls back to
 * product 2 when nothing matches, and all state is static and final, so no call order matters.
 */
package com.gartalin.smartcur.base;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Has only static members, and every method is a switch over compile-time constants with no shared
 * mutable state, so callers need no instance and no setup before calling.
 */
public class DevicePKHelper {

    /**
     * Text of the map key under which getProductConfig stores each product key; that method writes
     * the same text as a literal because its local variable named productKey hides this field.
     */
    public static final String productKey = "productKey";
    /**
     * Text of the map key for the secret in each getProductConfig entry; it must stay equal by
     * hand to the literal written there.
     */
    public static final String productSecret = "productSecret";

    /**
     * 网关
     */
    public static final int _PID1 = 0x4501;
    /**
     * These are compile-time constant strings, so they can serve as case labels in getPidFromPK.
     * Java also inlines such constants into any class that reads them, so a changed value only
     * reaches those classes once they are recompiled.
     */
    public static final String _PK_1 = "YOUR_PRODUCT_KEY_1";
    public static final String _PS1 = "YOUR_PRODUCT_SECRET_1";

    /**
     * Aliases of triple 1; GATEWAY_PK and GATEWAY_PK_1 hold the same string, so either name gives
     * the same switch result and the same id, 0x4501.
     */
    public static final int GATEWAY_PID = _PID1;
    public static final String GATEWAY_PK = _PK_1;
    public static final String GATEWAY_PK_1 = _PK_1;
    public static final String GATEWAY_PS = _PS1;

    /**
     * 单路灯
     */
    public static final int _PID4 = 0x4007;
    public static final String _PS4 = "YOUR_PRODUCT_SECRET_4";
    public static final String _PK_4 = "YOUR_PRODUCT_KEY_4";

    /**
     * Aliases of triple 4, which the position methods return for position 3.
     */
    public static final int panelLightYWPK_PID = _PID4;
    public static final String panelLightYW_PK_4 = _PK_4;
    public static final String panelLightYW_PS = _PS4;

    /**
     * 灯泡
     */
    public static final int _PID2 = 0x4321;
    public static final String _PS2 = "YOUR_PRODUCT_SECRET_2";
    public static final String _PK_2 = "YOUR_PRODUCT_KEY_2";
    /**
     * _PID3 has the same value as _PID2 (both 0x4321). An int switch cannot hold two case labels
     * with equal values, so getPKFromPid and getPSFromPid list only _PID2, and an id of 0x4321
     * always resolves to the _PK_2 and _PS2 pair.
     */
    public static final int _PID3 = 0x4321;
    public static final String _PS3 = "YOUR_PRODUCT_SECRET_3";
    /**
     * _PK_3 is not a case in getPidFromPK, so it reaches the default and yields _PID2, which is
     * numerically equal to _PID3 anyway. It is also absent from both position methods, so
     * getProductConfig never emits the _PK_3/_PS3 pair.
     */
    public static final String _PK_3 = "YOUR_PRODUCT_KEY_3";

    /**
     * Aliases of triple 2, the triple that every lookup method in this class returns when its
     * input matches no case.
     */
    public static final int BULB_ALL_FUNCTION_PID = _PID2;
    public static final String BULB_ALL_FUNCTION_PK = _PK_2;
    public static final String BULB_ALL_FUNCTION_PS = _PS2;

    /**
     * BULB_ALL_FUNCTION_NEW_PID equals BULB_ALL_FUNCTION_PID, so code that compares ids cannot
     * tell these two products apart; only their keys and secrets differ.
     */
    public static final int BULB_ALL_FUNCTION_NEW_PID = _PID3;
    public static final String BULB_ALL_FUNCTION_NEW_PK_3 = _PK_3;
    public static final String BULB_ALL_FUNCTION_NEW_PS = _PS3;

    public static final int _PID5 = 0x400A;
    public static final String _PS5 = "YOUR_PRODUCT_SECRET_5";
    public static final String _PK_5 = "YOUR_PRODUCT_KEY_5";

    /**
     * Triple 5 is reached at position 4 by the position methods: position n maps to triple n+1
     * from position 3 through 31.
     */
    public static final int ceilingYW_PID = _PID5;
    public static final String ceilingYW_PK_5 = _PK_5;
    public static final String ceilingYW_PS = _PS5;


    /**
     * 水晶灯
     */
    public static final int _PID6 = 0x400B;
    public static final String _PS6 = "YOUR_PRODUCT_SECRET_6";
    public static final String _PK_6 = "YOUR_PRODUCT_KEY_6";

    /**
     * Aliases of triple 6; getPKFromPid(0x400B) returns ceilingRGBYW_PK_6, and getPKFromPos(5)
     * returns the same string.
     */
    public static final int ceilingRGBYW_PID = _PID6;
    public static final String ceilingRGBYW_PK_6 = _PK_6;
    public static final String ceilingRGBYW_PS = _PS6;


    public static final int _PID7 = 0x4008;
    public static final String _PS7 = "YOUR_PRODUCT_SECRET_7";
    public static final String _PK_7 = "YOUR_PRODUCT_KEY_7";

    /**
     * Triple 7 at position 6; getPidFromPK(tubeYW_PK_7) returns 0x4008.
     */
    public static final int tubeYW_PID = _PID7;
    public static final String tubeYW_PK_7 = _PK_7;
    public static final String tubeYW_PS = _PS7;

    public static final int _PID8 = 0x4009;
    public static final String _PS8 = "YOUR_PRODUCT_SECRET_8";
    public static final String _PK_8 = "YOUR_PRODUCT_KEY_8";

    public static final int tubeRGBYW_PID = _PID8;
    public static final String tubeRGBYW_PK_8 = _PK_8;
    public static final String tubeRGBYW_PS = _PS8;

    /**
     * rgb单灯带
     */
    public static final int _PID9 = 0x4304;
    public static final String _PS9 = "YOUR_PRODUCT_SECRET_9";
    public static final String _PK_9 = "YOUR_PRODUCT_KEY_9";

    /**
     * Triple 9 at position 8; the id 0x4304 selects beltRGB_PK_9 and beltRGB_PS in the two id
     * switches.
     */
    public static final int beltRGB_PID = _PID9;
    public static final String beltRGB_PK_9 = _PK_9;
    public static final String beltRGB_PS = _PS9;

    /**
     * rgbyw灯带
     */
    public static final int _PID10 = 0x4305;
    public static final String _PS10 = "YOUR_PRODUCT_SECRET_10";
    public static final String _PK_10 = "YOUR_PRODUCT_KEY_10";

    public static final int beltRGBYW_PID = _PID10;
    public static final String beltRGBYW_PK_10 = _PK_10;
    public static final String beltRGBYWPS = _PS10;

    /**
     * 单灯头
     */
    public static final int _PID11 = 0x4001;
    public static final String _PS11 = "YOUR_PRODUCT_SECRET_11";
    public static final String _PK_11 = "YOUR_PRODUCT_KEY_11";

    /**
     * Triple 11 at position 10, the example used in the position tables: getPKFromPos(10) gives
     * _PK_11 and getPSFromPos(10) gives _PS11.
     */
    public static final int BULB_SINGLE_BRIGHTNESS_PID = _PID11;
    public static final String BULB_SINGLE_BRIGHTNESS_PK_11 = _PK_11;
    public static final String BULB_SINGLE_BRIGHTNESS_PS = _PS11;

    /**
     * 色温灯头
     */
    public static final int _PID12 = 0x4002;
    public static final String _PS12 = "YOUR_PRODUCT_SECRET_12";
    public static final String _PK_12 = "YOUR_PRODUCT_KEY_12";

    public static final int BULB_CCT_BRIGHTNESS_PID = _PID12;
    public static final String BULB_CCT_BRIGHTNESS_PK_12 = _PK_12;
    public static final String BULB_CCT_BRIGHTNESS_PS = _PS12;


    public static final int _PID13 = 0x4003;
    public static final String _PS13 = "";
    /**
     * _PK_13 is the text "0x4003", the same characters as the literal of _PID13, so
     * getPidFromPK("0x4003") returns 0x4003. It must still differ from every other key text to
     * remain a distinct case label.
     */
    public static final String _PK_13 = "0x4003";

    /**
     * Aliases of triple 13, which the position methods return for position 12.
     */
    public static final int BULB_POWER_PID = _PID13;
    public static final String BULB_POWER_PK_13 = _PK_13;
    public static final String BULB_POWER_PS = _PS13;

    /**
     * 彩色灯灯头
     */
    public static final int _PID14 = 0x4303;
    public static final String _PS14 = "YOUR_PRODUCT_SECRET_14";
    public static final String _PK_14 = "YOUR_PRODUCT_KEY_14";

    public static final int BULB_SINGLE_COLOR_PID = _PID14;
    public static final String BULB_SINGLE_COLOR_PK_14 = _PK_14;
    public static final String BULB_SINGLE_COLOR_PS = _PS14;

    /**
     * 红外传感器
     */
    public static final int _PID15 = 0x4205;
    public static final String _PS15 = "YOUR_PRODUCT_SECRET_15";
    public static final String _PK_15 = "YOUR_PRODUCT_KEY_15";

    /**
     * Triple 15 at position 14; its id 0x4205 is distinct from the other sensor ids, so each id
     * switch picks it out unambiguously.
     */
    public static final int SENSOR_IR_LIGHT_PID = _PID15;
    public static final String SENSOR_IR_LIGHT_PK_15 = _PK_15;
    public static final String SENSOR_IR_LIGHT_PS = _PS15;

    /**
     * 光照度传感器
     */
    public static final int _PID16 = 0x4202;
    public static final String _PS16 = "YOUR_PRODUCT_SECRET_16";
    public static final String _PK_16 = "YOUR_PRODUCT_KEY_16";

    public static final int SENSOR_LIGHT_PID = _PID16;
    public static final String SENSOR_LIGHT_PK_16 = _PK_16;
    public static final String SENSOR_LIGHT_PS = _PS16;

    /**
     * 磁门传感器
     */
    public static final int _PID17 = 0x4206;
    public static final String _PS17 = "YOUR_PRODUCT_SECRET_17";
    public static final String _PK_17 = "YOUR_PRODUCT_KEY_17";

    public static final int SENSOR_DOOR_MAGNETIC_PID = _PID17;
    public static final String SENSOR_DOOR_MAGNETIC_PK_17 = _PK_17;
    public static final String SENSOR_DOOR_MAGNETIC_PS = _PS17;


    /**
     * 温湿传感器
     */
    public static final int _PID18 = 0x4204;
    public static final String _PS18 = "YOUR_PRODUCT_SECRET_18";
    public static final String _PK_18 = "YOUR_PRODUCT_KEY_18";

    public static final int SENSOR_TEMP_HUM_PID = _PID18;
    public static final String SENSOR_TEMP_HUM_PK_18 = _PK_18;
    public static final String SENSOR_TEMP_HUM_PS = _PS18;

    /**
     * 微波感应传感器
     */
    public static final int _PID19 = 0x4203;
    public static final String _PS19 = "YOUR_PRODUCT_SECRET_19";
    public static final String _PK_19 = "YOUR_PRODUCT_KEY_19";

    public static final int SENSOR_MICROWAVE_PID = _PID19;
    public static final String SENSOR_MICROWAVE_PK_19 = _PK_19;
    public static final String SENSOR_MICROWAVE_PS = _PS19;


    /**
     * 一键按钮
     */
    public static final int _PID20 = 0x4601;
    public static final String _PS20 = "YOUR_PRODUCT_SECRET_20";
    public static final String _PK_20 = "YOUR_PRODUCT_KEY_20";

    /**
     * Triple 20 at position 19; getPSFromPid(0x4601) returns BUTTON_ONE_KEY_PS.
     */
    public static final int BUTTON_ONE_KEY_PID = _PID20;
    public static final String BUTTON_ONE_KEY_PK_20 = _PK_20;
    public static final String BUTTON_ONE_KEY_PS = _PS20;

    /**
     * RGB色块开关
     */
    public static final int _PID21 = 0x4602;
    public static final String _PS21 = "YOUR_PRODUCT_SECRET_21";
    public static final String _PK_21 = "YOUR_PRODUCT_KEY_21";

    public static final int SWITCH_RGB_PID = _PID21;
    public static final String SWITCH_RGB_PK_21 = _PK_21;
    public static final String SWITCH_RGB_PS = _PS21;

    public static final int _PID22 = 0x4606;
    public static final String _PS22 = "YOUR_PRODUCT_SECRET_22";
    public static final String _PK_22 = "YOUR_PRODUCT_KEY_22";

    public static final int SWITCH_MINI_PID = _PID22;
    public static final String SWITCH_MINI_PK_22 = _PK_22;
    public static final String SWITCH_MINI_PS = _PS22;


    /**
     * 对码开关
     */
    public static final int _PID23 = 0x4604;
    public static final String _PS23 = "YOUR_PRODUCT_SECRET_23";
    public static final String _PK_23 = "YOUR_PRODUCT_KEY_23";

    public static final int SWITCH_DUIMA_PID = _PID23;
    public static final String SWITCH_DUIMA_PK_23 = _PK_23;
    public static final String SWITCH_DUIMA_PS = _PS23;


    /**
     * 多键调光开关
     */
    public static final int _PID24 = 0x4603;
    public static final String _PS24 = "YOUR_PRODUCT_SECRET_24";
    public static final String _PK_24 = "YOUR_PRODUCT_KEY_24";

    public static final int SWITCH_GROUP_PID = _PID24;
    public static final String SWITCH_GROUP_PK_24 = _PK_24;
    public static final String SWITCH_GROUP_PS = _PS24;

    /**
     * 插座
     */
    public static final int _PID25 = 0x4101;
    public static final String _PS25 = "YOUR_PRODUCT_SECRET_25";
    public static final String _PK_25 = "YOUR_PRODUCT_KEY_25";

    /**
     * Triple 25 at position 24; getPKFromPid(0x4101) matches _PID25 and returns SOCKET_PK_25.
     */
    public static final int SOCKET_PID = _PID25;
    public static final String SOCKET_PK_25 = _PK_25;
    public static final String SOCKET_PS = _PS25;

    public static final int _PID26 = 0x4201;
    public static final String _PS26 = "YOUR_PRODUCT_SECRET_26";
    public static final String _PK_26 = "YOUR_PRODUCT_KEY_26";

    /**
     * Triple 26 at position 25; its id 0x4201 differs from the socket id 0x4101 by a single hex
     * digit, and each lookup matches them separately.
     */
    public static final int SENSOR_IR_PID = _PID26;
    public static final String SENSOR_IR_PK_26 = _PK_26;
    public static final String SENSOR_IR_PS = _PS26;


    /**
     * 红外遥控
     */
    public static final int _PID27 = 0x4801;
    public static final String _PS27 = "YOUR_PRODUCT_SECRET_27";
    public static final String _PK_27 = "YOUR_PRODUCT_KEY_27";

    public static final int REMOTE_IR_PID = _PID27;
    public static final String REMOTE_IR_PK_27 = _PK_27;
    public static final String REMOTE_IR_PS = _PS27;


    /**
     * 迷你遥控器
     */
    public static final int _PID28 = 0x4802;
    public static final String _PS28 = "YOUR_PRODUCT_SECRET_28";
    public static final String _PK_28 = "YOUR_PRODUCT_KEY_28";

    public static final int REMOTE_IR_MINI_PID = _PID28;
    public static final String REMOTE_IR_MINI_PK_28 = _PK_28;
    public static final String REMOTE_IR_MINI_PS = _PS28;

    /**
     * 智能窗帘
     */

    public static final int _PID29 = 0x4103;
    public static final String _PS29 = "YOUR_PRODUCT_SECRET_29";
    public static final String _PK_29 = "YOUR_PRODUCT_KEY_29";

    /**
     * Triple 29 at position 28; getPidFromPK(SMART_CUR_PK_29) returns SMART_CUR_PID, 0x4103.
     */
    public static final int SMART_CUR_PID = _PID29;
    public static final String SMART_CUR_PK_29 = _PK_29;
    public static final String SMART_CUR_PS = _PS29;

    /**
     * 可燃气传感器
     */
    public static final int _PID30 = 0x4609;
    public static final String _PK_30 = "";
    public static final String _PS30 = "";

    /**
     * Aliases of triple 30, which the position methods return for position 29.
     */
    public static final int COMBYSTIBLEGAS_PID = _PID30;
    public static final String COMBYSTIBLEGAS_PK_30 = _PK_30;
    public static final String COMBYSTIBLEGAS_PS = _PS30;

    /**
     * 智能开关（一分二）
     */
    public static final int _PID31 = 0x4403;
    public static final String _PK_31 = "YOUR_PRODUCT_KEY_31";
    public static final String _PS31 = "YOUR_PRODUCT_SECRET_31";

    public static final int PANEL_SWTICH1_PID = _PID31;
    public static final String PANEL_SWTICH1_PK_31 = _PK_31;
    public static final String PANEL_SWTICH1_PS = _PS31;

    /**
     * 智能开关（一分二）
     */
    public static final int _PID32 = 0x4404;
    public static final String _PK_32 = "YOUR_PRODUCT_KEY_32";
    public static final String _PS32 = "YOUR_PRODUCT_SECRET_32";

    public static final int PANEL_SWTICH2_PID = _PID32;
    public static final String PANEL_SWTICH2_PK_32 = _PK_32;
    public static final String PANEL_SWTICH2_PS = _PS32;

    /**
     * 智能开关（一分四）
     */
    public static final int _PID34 = 0x4405;
    /**
     * No triple 33 exists: the numbering jumps from 32 to 34, so the position methods map
     * positions 32 to 40 onto triples 34 to 42.
     */
    public static final String _PK_34 = "YOUR_PRODUCT_KEY_34";
    public static final String _PS34 = "YOUR_PRODUCT_SECRET_34";

    /**
     * Triple 34 at position 32, the first position where the mapping shifts from n+1 to n+2.
     */
    public static final int touchPanelBit4_PID = _PID34;
    public static final String touchPanelBit4_PK_34 = _PK_34;
    public static final String touchPanelBit4_PS = _PS34;


    /**
     * 智能开关（一分二）
     */
    public static final int _PID35 = 0x4407;
    public static final String _PK_35 = "YOUR_PRODUCT_KEY_35";
    public static final String _PS35 = "YOUR_PRODUCT_SECRET_35";

    public static final int touchPanelBit2_PID = _PID35;
    public static final String touchPanelBit2_PK_35 = _PK_35;
    public static final String touchPanelBit2_PS = _PS35;

    /**
     * 智能开关（一分一）
     */
    public static final int _PID36 = 0x4406;
    public static final String _PK_36 = "YOUR_PRODUCT_KEY_36";
    public static final String _PS36 = "YOUR_PRODUCT_SECRET_36";

    public static final int touchPanelBit1_PID = _PID36;
    public static final String touchPanelBit1PK_36 = _PK_36;
    public static final String touchPanelBit1_PS = _PS36;

    public static final int _PID37 = 0x4102;
    public static final String _PK_37 = "YOUR_PRODUCT_KEY_37";
    public static final String _PS37 = "YOUR_PRODUCT_SECRET_37";

    /**
     * Triple 37 at position 35; getPidFromPK(BOX_HVCB_PK_37) returns 0x4102.
     */
    public static final int BOX_HVCB_PID = _PID37;
    public static final String BOX_HVCB_PK_37 = _PK_37;
    public static final String BOX_HVCB_PS = _PS37;

    /**
     * 智能音箱
     */
    public static final int _PID38 = 0x4607;
    public static final String _PK_38 = "YOUR_PRODUCT_KEY_38";
    public static final String _PS38 = "YOUR_PRODUCT_SECRET_38";

    /**
     * Triple 38 at position 36; getPSFromPos(36) returns EIQVOICE_PS.
     */
    public static final int EIQVOICE_PID = _PID38;
    public static final String EIQVOICE_PK_38 = _PK_38;
    public static final String EIQVOICE_PS = _PS38;

    /**
     * 水浸传感器
     */
    public static final int _PID39 = 0x420A;
    public static final String _PK_39 = "YOUR_PRODUCT_KEY_39";
    public static final String _PS39 = "YOUR_PRODUCT_SECRET_39";

    public static final int WATERSENSOR_PID = _PID39;
    public static final String WATERSENSOR_PK_39 = _PK_39;
    public static final String WATERSENSOR_PS = _PS39;


    public static final int _PID40 = 0x4209;
    public static final String _PK_40 = "YOUR_PRODUCT_KEY_40";
    public static final String _PS40 = "YOUR_PRODUCT_SECRET_40";

    /**
     * Triple 40 at position 38; the id 0x4209 selects FIRE_PK_40 and FIRE_PS.
     */
    public static final int FIRE_PID = _PID40;
    public static final String FIRE_PK_40 = _PK_40;
    public static final String FIRE_PS = _PS40;

    /**
     * 一氧化碳传感器
     */
    public static final int _PID41 = 0x4208;
    public static final String _PK_41 = "YOUR_PRODUCT_KEY_41";
    public static final String _PS41 = "YOUR_PRODUCT_SECRET_41";

    public static final int CO_PID = _PID41;
    public static final String CO_PK_41 = _PK_41;
    public static final String CO_PS = _PS41;

    /**
     * 烟雾传感器
     */
    public static final int _PID42 = 0x4207;
    public static final String _PK_42 = "YOUR_PRODUCT_KEY_42";
    public static final String _PS42 = "YOUR_PRODUCT_SECRET_42";

    /**
     * Triple 42 is the last one with its own case in every lookup method, reached at position 40.
     */
    public static final int SMOKE_PID = _PID42;
    public static final String SMOKE_PK_42 = _PK_42;
    public static final String SMOKE_PS = _PS42;

    /**
     * Resolves a product key to its id by comparing pk against each _PK_n label. Java's string
     * switch matches by hashCode and then equals, so the match is exact and case-sensitive. A null
     * pk throws NullPointerException before any case is tried. A key that matches no label,
     * including _PK_3, returns _PID2. Example: _PK_29 matches its case and returns 0x4103.
     */
    public static int getPidFromPK(String pk) {
        int pid;
        // String case labels must be distinct compile-time constants, so giving two triples the
        // same key text would stop this class compiling.
        switch (pk) {
            case GATEWAY_PK_1:
                pid = _PID1;
                break;
            case _PK_4:
                pid = _PID4;
                break;
            case _PK_5:
                pid = _PID5;
                break;
            case _PK_6:
                pid = _PID6;
                break;
            case _PK_7:
                pid = _PID7;
                break;
            case _PK_8:
                pid = _PID8;
                break;
            case _PK_9:
                pid = _PID9;
                break;
            case _PK_10:
                pid = _PID10;
                break;
            case _PK_11:
                pid = _PID11;
                break;
            case _PK_12:
                pid = _PID12;
                break;
            case _PK_13:
                pid = _PID13;
                break;
            case _PK_14:
                pid = _PID14;
                break;
            case _PK_15:
                pid = _PID15;
                break;
            case _PK_16:
                pid = _PID16;
                break;
            case _PK_17:
                pid = _PID17;
                break;
            case _PK_18:
                pid = _PID18;
                break;
            case _PK_19:
                pid = _PID19;
                break;
            case _PK_20:
                pid = _PID20;
                break;
            case _PK_21:
                pid = _PID21;
                break;
            case _PK_22:
                pid = _PID22;
                break;
            case _PK_23:
                pid = _PID23;
                break;
            case _PK_24:
                pid = _PID24;
                break;
            case _PK_25:
                pid = _PID25;
                break;
            case _PK_26:
                pid = _PID26;
                break;
            case _PK_27:
                pid = _PID27;
                break;
            case _PK_28:
                pid = _PID28;
                break;
            case _PK_29:
                pid = _PID29;
                break;
            case _PK_30:
                pid = _PID30;
                break;
            case _PK_31:
                pid = _PID31;
                break;
            case _PK_32:
                pid = _PID32;
                break;
            case _PK_34:
                pid = _PID34;
                break;
            case _PK_35:
                pid = _PID35;
                break;
            case _PK_36:
                pid = _PID36;
                break;
            case _PK_37:
                pid = _PID37;
                break;
            case _PK_38:
                pid = _PID38;
                break;
            case _PK_39:
                pid = _PID39;
                break;
            case _PK_40:
                pid = _PID40;
                break;
            case _PK_41:
                pid = _PID41;
                break;
            case _PK_42:
                pid = _PID42;
                break;
            // _PK_2 shares the default branch, so an unknown key and the product 2 key give the
            // same result, and the caller cannot tell them apart from the result alone.
            case _PK_2:
            default:
                pid = _PID2;
                break;

        }
        return pid;
    }

    /**
     * Inverse of getPidFromPK over the same triples: the id selects its _PK_n. An id that no _PIDn
     * holds, such as 0x4605, falls to the default and returns _PK_2. Example: 0x4101 matches
     * _PID25 and returns _PK_25.
     */
    public static String getPKFromPid(int pid) {
        String pk;
        // Every case label here must be a distinct int; a case for an id equal to an existing one,
        // such as _PID3, would be a duplicate label and fail to compile.
        switch (pid) {
            case _PID1:
                pk = _PK_1;
                break;
            case _PID4:
                pk = _PK_4;
                break;
            case _PID5:
                pk = _PK_5;
                break;
            case _PID6:
                pk = _PK_6;
                break;
            case _PID7:
                pk = _PK_7;
                break;
            case _PID8:
                pk = _PK_8;
                break;
            case _PID9:
                pk = _PK_9;
                break;
            case _PID10:
                pk = _PK_10;
                break;
            case _PID11:
                pk = _PK_11;
                break;
            case _PID12:
                pk = _PK_12;
                break;
            case _PID13:
                pk = _PK_13;
                break;
            case _PID14:
                pk = _PK_14;
                break;
            case _PID15:
                pk = _PK_15;
                break;
            case _PID16:
                pk = _PK_16;
                break;
            case _PID17:
                pk = _PK_17;
                break;
            case _PID18:
                pk = _PK_18;
                break;
            case _PID19:
                pk = _PK_19;
                break;
            case _PID20:
                pk = _PK_20;
                break;
            case _PID21:
                pk = _PK_21;
                break;
            case _PID22:
                pk = _PK_22;
                break;
            case _PID23:
                pk = _PK_23;
                break;
            case _PID24:
                pk = _PK_24;
                break;
            case _PID25:
                pk = _PK_25;
                break;
            case _PID26:
                pk = _PK_26;
                break;
            case _PID27:
                pk = _PK_27;
                break;
            case _PID28:
                pk = _PK_28;
                break;
            case _PID29:
                pk = _PK_29;
                break;
            case _PID30:
                pk = _PK_30;
                break;
            case _PID31:
                pk = _PK_31;
                break;
            case _PID32:
                pk = _PK_32;
                break;
            case _PID34:
                pk = _PK_34;
                break;
            case _PID35:
                pk = _PK_35;
                break;
            case _PID36:
                pk = _PK_36;
                break;
            case _PID37:
                pk = _PK_37;
                break;
            case _PID38:
                pk = _PK_38;
                break;
            case _PID39:
                pk = _PK_39;
                break;
            case _PID40:
                pk = _PK_40;
                break;
            case _PID41:
                pk = _PK_41;
                break;
            case _PID42:
                pk = _PK_42;
                break;
            // 0x4321 reaches this branch whether it came from _PID2 or from _PID3, and so does
            // every unmatched id.
            case _PID2:
            default:
                pk = _PK_2;
                break;
        }
        return pk;
    }

    /**
     * Same id-to-triple dispatch as getPKFromPid, but it returns the secret. The two switches list
     * the same ids with the same pairing, so a key and a secret fetched for one id belong to the
     * same triple; any case added to one must be added to the other.
     */
    public static String getPSFromPid(int pid) {
        String ps;
        switch (pid) {
            case _PID1:
                ps = _PS1;
                break;
            case _PID4:
                ps = _PS4;
                break;
            case _PID5:
                ps = _PS5;
                break;
            case _PID6:
                ps = _PS6;
                break;
            case _PID7:
                ps = _PS7;
                break;
            case _PID8:
                ps = _PS8;
                break;
            case _PID9:
                ps = _PS9;
                break;
            case _PID10:
                ps = _PS10;
                break;
            case _PID11:
                ps = _PS11;
                break;
            case _PID12:
                ps = _PS12;
                break;
            case _PID13:
                ps = _PS13;
                break;
            case _PID14:
                ps = _PS14;
                break;
            case _PID15:
                ps = _PS15;
                break;
            case _PID16:
                ps = _PS16;
                break;
            case _PID17:
                ps = _PS17;
                break;
            case _PID18:
                ps = _PS18;
                break;
            case _PID19:
                ps = _PS19;
                break;
            case _PID20:
                ps = _PS20;
                break;
            case _PID21:
                ps = _PS21;
                break;
            case _PID22:
                ps = _PS22;
                break;
            case _PID23:
                ps = _PS23;
                break;
            case _PID24:
                ps = _PS24;
                break;
            case _PID25:
                ps = _PS25;
                break;
            case _PID26:
                ps = _PS26;
                break;
            case _PID27:
                ps = _PS27;
                break;
            case _PID28:
                ps = _PS28;
                break;
            case _PID29:
                ps = _PS29;
                break;
            case _PID30:
                ps = _PS30;
                break;
            case _PID31:
                ps = _PS31;
                break;
            case _PID32:
                ps = _PS32;
                break;
            case _PID34:
                ps = _PS34;
                break;
            case _PID35:
                ps = _PS35;
                break;
            case _PID36:
                ps = _PS36;
                break;
            case _PID37:
                ps = _PS37;
                break;
            case _PID38:
                ps = _PS38;
                break;
            case _PID39:
                ps = _PS39;
                break;
            case _PID40:
                ps = _PS40;
                break;
            case _PID41:
                ps = _PS41;
                break;
            case _PID42:
                ps = _PS42;
                break;
            // An unmatched id returns _PS2, mirroring the _PK_2 fallback of getPKFromPid.
            case _PID2:
            default:
                ps = _PS2;
                break;
        }
        return ps;
    }


    /**
     * Builds one map per position 1 to 42, holding the key under "productKey" and the secret under
     * "productSecret". Both values come from the position methods with the same index, which keeps
     * each pair together. A new list and new maps are made on every call, so changing them does
     * not alter the constants. Positions 2, 41 and 42 have no case in either position method and
     * take the product 2 defaults, so the 42 entries include the _PK_2/_PS2 pair three times.
     */
    public static List<ConcurrentHashMap<String, String>> getProductConfig() {
        List<ConcurrentHashMap<String, String>> keys = new ArrayList<>();

        // This local hides the static field productKey for the rest of the method, which is why
        // the map keys are written as literals.
        ConcurrentHashMap<String, String> productKey;

        // The bound 43 gives i from 1 to 42. Position 40 is the last with its own case, so raising
        // the bound only appends more product 2 defaults, while lowering it below 41 drops triples
        // from the end of the list.
        for (int i = 1; i < 43; i++) {
            productKey = new ConcurrentHashMap<>();
            // These literals match the field values productKey and productSecret, so a reader that
            // looks entries up through those fields depends on the two staying identical.
            productKey.put("productKey", getPKFromPos(i));
            productKey.put("productSecret", getPSFromPos(i));
            keys.add(productKey);
        }

        return keys;
    }


    /**
     * Maps a list position to a product key. Position 1 gives triple 1. Positions 3 to 31 give
     * triple n+1 (position 10 gives _PK_11). Positions 32 to 40 give triple n+2 because triple 33
     * does not exist (position 32 gives _PK_34, position 40 gives _PK_42). Position 2, and any
     * position below 1 or above 40, falls to _PK_2.
     */
    public static String getPKFromPos(int pos) {
        String pk;
        // Cases 32 and 33 appear out of numeric order; only the label values decide the match, so
        // the order of cases has no effect.
        switch (pos) {
            case 1:
                pk = _PK_1;
                break;
            case 3:
                pk = _PK_4;
                break;
            case 4:
                pk = _PK_5;
                break;
            case 5:
                pk = _PK_6;
                break;
            case 6:
                pk = _PK_7;
                break;
            case 7:
                pk = _PK_8;
                break;
            case 8:
                pk = _PK_9;
                break;
            case 9:
                pk = _PK_10;
                break;
            case 10:
                pk = _PK_11;
                break;
            case 11:
                pk = _PK_12;
                break;
            case 12:
                pk = _PK_13;
                break;
            case 13:
                pk = _PK_14;
                break;
            case 14:
                pk = _PK_15;
                break;
            case 15:
                pk = _PK_16;
                break;
            case 16:
                pk = _PK_17;
                break;
            case 17:
                pk = _PK_18;
                break;
            case 18:
                pk = _PK_19;
                break;
            case 19:
                pk = _PK_20;
                break;
            case 20:
                pk = _PK_21;
                break;
            case 21:
                pk = _PK_22;
                break;
            case 22:
                pk = _PK_23;
                break;
            case 23:
                pk = _PK_24;
                break;
            case 24:
                pk = _PK_25;
                break;
            case 25:
                pk = _PK_26;
                break;
            case 26:
                pk = _PK_27;
                break;
            case 27:
                pk = _PK_28;
                break;
            case 28:
                pk = _PK_29;
                break;
            case 29:
                pk = _PK_30;
                break;
            case 30:
                pk = _PK_31;
                break;
            case 31:
                pk = _PK_32;
                break;
            case 33:
                pk = _PK_35;
                break;
            case 32:
                pk = _PK_34;
                break;
            case 34:
                pk = _PK_36;
                break;
            case 35:
                pk = _PK_37;
                break;
            case 36:
                pk = _PK_38;
                break;
            case 37:
                pk = _PK_39;
                break;
            case 38:
                pk = _PK_40;
                break;
            case 39:
                pk = _PK_41;
                break;
            case 40:
                pk = _PK_42;
                break;
            // The default has no break, but it is the last group in the switch, so nothing follows
            // for it to fall through into.
            default:
                pk = _PK_2;

        }
        return pk;
    }

    /**
     * Secret counterpart of getPKFromPos with the same position-to-triple mapping.
     * getProductConfig calls both methods with the same index, so any case added, removed or
     * renumbered here must be matched there, or an entry would pair one product's key with
     * another's secret. Example: position 28 gives _PS29 here and _PK_29 there.
     */
    public static String getPSFromPos(int pos) {
        String ps;
        switch (pos) {
            case 1:
                ps = _PS1;
                break;
            case 3:
                ps = _PS4;
                break;
            case 4:
                ps = _PS5;
                break;
            case 5:
                ps = _PS6;
                break;
            case 6:
                ps = _PS7;
                break;
            case 7:
                ps = _PS8;
                break;
            case 8:
                ps = _PS9;
                break;
            case 9:
                ps = _PS10;
                break;
            case 10:
                ps = _PS11;
                break;
            case 11:
                ps = _PS12;
                break;
            case 12:
                ps = _PS13;
                break;
            case 13:
                ps = _PS14;
                break;
            case 14:
                ps = _PS15;
                break;
            case 15:
                ps = _PS16;
                break;
            case 16:
                ps = _PS17;
                break;
            case 17:
                ps = _PS18;
                break;
            case 18:
                ps = _PS19;
                break;
            case 19:
                ps = _PS20;
                break;
            case 20:
                ps = _PS21;
                break;
            case 21:
                ps = _PS22;
                break;
            case 22:
                ps = _PS23;
                break;
            case 23:
                ps = _PS24;
                break;
            case 24:
                ps = _PS25;
                break;
            case 25:
                ps = _PS26;
                break;
            case 26:
                ps = _PS27;
                break;
            case 27:
                ps = _PS28;
                break;
            case 28:
                ps = _PS29;
                break;
            case 29:
                ps = _PS30;
                break;
            case 30:
                ps = _PS31;
                break;
            case 31:
                ps = _PS32;
                break;
            case 33:
                ps = _PS35;
                break;
            case 32:
                ps = _PS34;
                break;
            case 34:
                ps = _PS36;
                break;
            case 35:
                ps = _PS37;
                break;
            case 36:
                ps = _PS38;
                break;
            case 37:
                ps = _PS39;
                break;
            case 38:
                ps = _PS40;
                break;
            case 39:
                ps = _PS41;
                break;
            case 40:
                ps = _PS42;
                break;
            // Position 2 and out-of-range positions land here, matching the _PK_2 default of
            // getPKFromPos.
            default:
                ps = _PS2;

        }
        return ps;
    }
}
