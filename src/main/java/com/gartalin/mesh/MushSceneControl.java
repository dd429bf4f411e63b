/*
 * Plain mutable holder for a device code and MAC string, plus angle and rate byte arrays, with no
 * checks.
 */
package com.gartalin.mesh;

public class MushSceneControl {
    public String device_code;
    public byte[] angle;
    public byte[] rate;
    public String mac;
}
