package com.gartalin.mesh;

import java.util.UUID;

/**
 * The curtains' GATT services and characteristics. Curtains of firmware generation 1 (a remark type whose high
 * byte is 0, DataCommon.versionType 1) and of generation 2 (high byte 1, versionType 2) carry the command and
 * status characteristics under different services; the firmware update service is the same for both.
 */
public class MeshAgreement {

    private static final UUID SERVICE_1 = UUID.fromString("6e9c1000-3b7a-4d2e-8f51-c0a7e2b41d01");
    private static final UUID COMMAND_1 = UUID.fromString("6e9c1001-3b7a-4d2e-8f51-c0a7e2b41d01");
    private static final UUID STATUS_1 = UUID.fromString("6e9c1002-3b7a-4d2e-8f51-c0a7e2b41d01");

    private static final UUID SERVICE_2 = UUID.fromString("6e9c2000-3b7a-4d2e-8f51-c0a7e2b41d01");
    private static final UUID COMMAND_2 = UUID.fromString("6e9c2001-3b7a-4d2e-8f51-c0a7e2b41d01");
    private static final UUID STATUS_2 = UUID.fromString("6e9c2002-3b7a-4d2e-8f51-c0a7e2b41d01");

    /** Firmware update service and the characteristic that takes the update packets. */
    public static final UUID CHARA_SERVERS_OTA_CUR = UUID.fromString("6e9cf000-3b7a-4d2e-8f51-c0a7e2b41d01");
    public static final UUID CHARA_COMMAND_OTA_CUR = UUID.fromString("6e9cf001-3b7a-4d2e-8f51-c0a7e2b41d01");

    /** Service of the curtain in use, by DataCommon.versionType. */
    public static UUID CHARA_SERVERS_CUR() {
        return DataCommon.versionType == 2 ? SERVICE_2 : SERVICE_1;
    }

    /** Service of the curtain with this stored remark ("type:N,custom_info:..." or "512" when none is stored). */
    public static UUID CHARA_SERVERS_CUR(String remark) {
        return versionOf(remark) == 2 ? SERVICE_2 : SERVICE_1;
    }

    public static UUID CHARA_COMMAND_CUR() {
        return DataCommon.versionType == 2 ? COMMAND_2 : COMMAND_1;
    }

    public static UUID CHARA_COMMAND_CUR(String remark) {
        return versionOf(remark) == 2 ? COMMAND_2 : COMMAND_1;
    }

    /** Status characteristic (notify and indicate) of the curtain in use, by DataCommon.versionType. */
    public static UUID CHARA_STATUS_CUR() {
        return DataCommon.versionType == 2 ? STATUS_2 : STATUS_1;
    }

    /**
     * The version that a remark names, read as BleConnection reads it: the type's high byte 0 gives 1 and 1
     * gives 2. A remark that names neither ("512", no remark stored) keeps DataCommon.versionType, which the
     * caller has chosen for the curtain in hand.
     */
    private static int versionOf(String remark) {
        if (remark != null) {
            try {
                int type = Integer.valueOf(remark.split(",")[0].replace("type:", "").trim());
                int version = type >> 8;
                if (version == 0) {
                    return 1;
                } else if (version == 1) {
                    return 2;
                }
            } catch (NumberFormatException e) {
                // not a type: keep the current version
            }
        }
        return DataCommon.versionType;
    }

    /** Hex text, two digits per byte, to bytes: "0A" gives {0x0A}, "A4C1" gives {0xA4, 0xC1}. */
    public static byte[] _hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
