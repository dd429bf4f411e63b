/*
 * Two priority choices, MQTT and BLE, carrying no extra data.
 */
package com.gartalin.smartcur.model;

public enum  PRIORITY
{
    MQTT,
    BLE;
}
