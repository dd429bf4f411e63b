/*
 * Holds a user's account data. The shown table adapters read only email, as the user_email foreign
 * key.
 */
package com.gartalin.smartcur.model;

public class User {

    public String email;

    public String uid;

    public String name;

    public String accessToken = "";

    public String password;

    public long lastLoginTime;

    public String catAvatarUrl = "123";

    public String backgroundUrl = "123";

    public int timeout;

    public int refreshTimeout;
}
