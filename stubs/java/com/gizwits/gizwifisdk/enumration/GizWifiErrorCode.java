// Stand-in for the Gizwits SDK's error/result code enum (the SDK is not served by any registry): the codes that
// the app compares against and those the SDK stand-in answers with. The numbers are this stand-in's own.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS(0),
    GIZ_SDK_START_SUCCESS(1),
    GIZ_SDK_SDK_NOT_STARTED(2),
    GIZ_SDK_DEVICE_CONFIG_IS_RUNNING(10),
    GIZ_SDK_DEVICE_NOT_READY(11),
    GIZ_SDK_DEVICE_NOT_SUBSCRIBED(12),
    GIZ_OPENAPI_USER_NOT_EXIST(20),
    GIZ_OPENAPI_USERNAME_PASSWORD_ERROR(21),
    GIZ_OPENAPI_TOKEN_INVALID(22),
    GIZ_OPENAPI_DEVICE_NOT_BOUND(23);

    private final int result;

    GizWifiErrorCode(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
