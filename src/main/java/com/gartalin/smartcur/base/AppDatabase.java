/*
 * Keeps the database name, schema version and table adapter list as static constants for database
 * setup to read. The class holds no state or behavior.
 */
package com.gartalin.smartcur.base;

import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Group_Table;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.smartcur.model.Scene_Table;
import com.gartalin.smartcur.model.Timer_Table;
import com.gartalin.smartcur.model.User_Table;
import com.gartalin.smartcur.model.Users_Table;

public class AppDatabase {

    /**
     * NAME and VERSION are compile-time constants, so code that reads them gets their values
     * inlined when it is compiled.
     */
    public static final String NAME = "AppDatabase";

    public static final int VERSION = 2;

    /** The ModelAdapters of its tables: FlowManager.init(context) registers them and creates their tables. */
    public static final Class<?>[] TABLES = {User_Table.class, Users_Table.class, Device_Table.class, Room_Table.class,
            Group_Table.class, Scene_Table.class, Timer_Table.class, Collect_Table.class};

}
