/*
 * Has no fields, so an instance carries only its class as the signal.
 */
package com.gartalin.smartcur.event;

public class RoomEvent {
}
