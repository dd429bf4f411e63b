/*
 * Holds only a device's did, read through its one getter.
 */
package com.gartalin.smartcur.model.giz;

public class GizGroupDevice {
    private String did;

    public String getDid() {
        return did;
    }
}
