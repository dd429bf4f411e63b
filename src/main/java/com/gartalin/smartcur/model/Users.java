/*
 * Declares the columns of the `Users` table for DBFlow, keyed by email. Users_Table maps each
 * public field to a column of the same name.
 */
package com.gartalin.smartcur.model;

import com.gartalin.smartcur.base.AppDatabase;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;

@Table(database = AppDatabase.class)
public class Users {

    @PrimaryKey
    public String email;
    @Column
    public String password;
    @Column
    public String name;
    @Column
    public String username;
    /**
     * New instances start with an empty accessToken and "123" in the two URL fields, and loading a
     * row overwrites all three.
     */
    @Column
    public String accessToken = "";
    @Column
    public String uid;
    @Column
    public int timeout;
    @Column
    public int refreshTimeout;
    @Column
    public long lastLoginTime;

    @Column
    public String catAvatarUrl = "123";
    @Column
    public String backgroundUrl = "123";

}
