/*
 * Read-only record of one device: its did, mac, product key, alias, remark, the did of its gateway
 * (gw_did) and an online flag. Only getters exist, named after the snake_case fields, so values
 * come only from however the object is built.
 */
package com.gartalin.smartcur.model.giz;

public class GizDevice {
    private String did;
    private String mac;
    private String product_key;
    private String dev_alias;
    private String remark;
    private String gw_did;
    private boolean is_online;

    public String getDid() {
        return did;
    }

    public String getMac() {
        return mac;
    }

    public String getProduct_key() {
        return product_key;
    }

    public String getDev_alias() {
        return dev_alias;
    }

    public String getRemark() {
        return remark;
    }

    public String getGw_did() {
        return gw_did;
    }

    public boolean isIs_online() {
        return is_online;
    }
}
