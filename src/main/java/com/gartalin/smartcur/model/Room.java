/*
 * Plain data holder for a room: the owning user, a set_id identifier, a name, a group id and a
 * creation time, with a toString for logging.
 */
package com.gartalin.smartcur.model;

public class Room
{
    public User user;
    public String set_id;

    public String name ;

    public int groupId;

    public long createTime;

    @Override
    public String toString() {
        return "Room{" +
                "user=" + user +
                ", set_id='" + set_id + '\'' +
                ", n='" + name + '\'' +
                ", groupId=" + groupId +
                ", createTime=" + createTime +
                '}';
    }
}
