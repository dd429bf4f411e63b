/*
 * Row model for the Collect table; transient fields are still stored as columns.
 */
package com.gartalin.smartcur.model;

public class Collect {

    public int a;

    public transient User user;

    public transient String mac;

    public transient int id;

    public String n;
    public int r;
    public transient String username;


}
