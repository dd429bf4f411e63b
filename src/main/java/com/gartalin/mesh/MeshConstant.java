/*
 * Holds shared UUID constants, two named as services and six as characteristics, for other code to
 * reference by name.
 */
package com.gartalin.mesh;

import java.util.UUID;

public class MeshConstant {
    /**
     * These are static final fields, so each string is parsed once when the class initializes and
     * every reader gets the same UUID instance.
     */
    public static final UUID SERVICE_MESH = UUID.fromString("");

    public static final UUID CHARA_STATUS = UUID.fromString("");

    public static final UUID CHARA_COMMAND = UUID.fromString("");

    public static final UUID CHARA_OTA = UUID.fromString("");


    public static final UUID CHARA_PAIR = UUID.fromString("");

    public static final UUID SERVICE_INFO = UUID.fromString("");

    public static final UUID CHARA_DEVICE_NAME = UUID.fromString("");

    public static final UUID CHARA_DEVICE_VERSION = UUID.fromString("");
}
