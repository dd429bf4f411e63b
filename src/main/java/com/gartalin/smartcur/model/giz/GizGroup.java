/*
 * Data holder for one group record: an id, group name, product key, verbose name, remark,
 * multicast id, a gateway did, and created_at/updated_at timestamps. The only code is getters,
 * setters and a toString that dumps all nine fields, and every field stays null until set.
 */
package com.gartalin.smartcur.model.giz;

public class GizGroup {

    private String remark;
    private String multicast_id;
    /**
     * The timestamps are kept as raw strings; nothing here parses or checks them.
     */
    private String created_at;
    private String updated_at;
    /**
     * Declared as Object rather than String, so it holds whatever value is stored, and callers of
     * getGw_did must check or cast its type.
     */
    private Object gw_did;
    private String group_name;
    private String product_key;
    private String verbose_name;
    private String id;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMulticast_id() {
        return multicast_id;
    }

    public void setMulticast_id(String multicast_id) {
        this.multicast_id = multicast_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public Object getGw_did() {
        return gw_did;
    }

    public void setGw_did(Object gw_did) {
        this.gw_did = gw_did;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getProduct_key() {
        return product_key;
    }

    public void setProduct_key(String product_key) {
        this.product_key = product_key;
    }

    public String getVerbose_name() {
        return verbose_name;
    }

    public void setVerbose_name(String verbose_name) {
        this.verbose_name = verbose_name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Concatenates the fields in declaration order; gw_did goes through string conversion, so
        // a null prints as null rather than throwing.
        return "GizGroup{" +
                "remark='" + remark + '\'' +
                ", multicast_id='" + multicast_id + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", gw_did=" + gw_did +
                ", group_name='" + group_name + '\'' +
                ", product_key='" + product_key + '\'' +
                ", verbose_name='" + verbose_name + "" +
                id + '\'' +
                '}';
    }
}
