package com.gartalin.smartcur.base;

/**
 * Holds only constants; no state or behaviour lives here.
 */
public class AppDatabase {

    public static final String NAME = "AppDatabase";

    public static final int VERSION = 2;

}
