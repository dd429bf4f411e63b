/*
 * Marker Throwable that removeRoom emits when a room still holds devices.
 */
package com.gartalin.smartcur.home.setting;

public class RemoveRoomThrowable extends Throwable{
}
