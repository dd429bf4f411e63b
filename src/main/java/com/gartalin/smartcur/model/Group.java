/*
 * Plain data holder for one group row, persisted by Group_Table, with a toString for logging.
 */
package com.gartalin.smartcur.model;

public class Group  {
    /**
     * transient only keeps these fields out of Java serialization; Group_Table still binds and
     * loads all three.
     */
    public transient User user;
    public transient String set_id;
    public transient String name;
    public String json;
    public int group_id;
    public String fav;
    public long creatTime;

    @Override
    public String toString() {
        return "Group{" +
                "user=" + user +
                ", room_did='" + set_id + '\'' +
                ", name='" + name + '\'' +
                ", json='" + json + '\'' +
                ", group_id=" + group_id +
                ", fav='" + fav + '\'' +
                ", creatTime='" + creatTime + '\'' +
                '}';
    }
}
