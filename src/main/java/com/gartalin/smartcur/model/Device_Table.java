/*
 * Maps Device objects to and from rows of the Device table for DBFlow. The static Property fields
 * name each column for building queries, and getProperty resolves a column name to one of them.
 * Writes use paired query strings and binders whose placeholder order must agree. The plain insert
 * leaves out id so SQLite assigns it through AUTOINCREMENT, the compiled insert and the update
 * include it, and update and delete find the row by id. Reads rebuild a Device from a cursor, and
 * exists checks the primary key clause against the table.
 */
package com.gartalin.smartcur.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * DBFlow model adapter that persists {@link Device} rows in the `Device` table.
 */
public final class Device_Table extends ModelAdapter<Device> {
    /**
     * Foreign key column referencing the owning {@link User} by email.
     */
    public static final Property<String> user_email = new Property<>(Device.class, "user_email");

    public static final Property<String> did = new Property<>(Device.class, "did");

    /**
     * Primary key filled by SQLite's AUTOINCREMENT; exists treats any id of 0 or below as not
     * stored.
     */
    public static final Property<Integer> id = new Property<>(Device.class, "id");

    public static final Property<String> name = new Property<>(Device.class, "name");

    public static final Property<Integer> deviceType = new Property<>(Device.class, "deviceType");

    public static final Property<String> remark = new Property<>(Device.class, "remark");

    public static final Property<String> product_key = new Property<>(Device.class, "product_key");

    public static final Property<String> device_mac = new Property<>(Device.class, "device_mac");

    public static final Property<String> room_did = new Property<>(Device.class, "room_did");

    public static final Property<Integer> share = new Property<>(Device.class, "share");

    public static final Property<Integer> reverse = new Property<>(Device.class, "reverse");

    public static final Property<String> fav = new Property<>(Device.class, "fav");

    public static final Property<Integer> speed = new Property<>(Device.class, "speed");

    public static final Property<String> gateway_did = new Property<>(Device.class, "gateway_did");

    /**
     * Order matches the column order of the creation query; getAllColumnProperties hands out this
     * same array instance on every call.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{user_email, did, id, name, deviceType, remark, product_key, device_mac, room_did, share, reverse, fav, speed, gateway_did};

    @Override
    public final Class<Device> getModelClass() {
        return Device.class;
    }

    @Override
    public final String getTableName() {
        return "`Device`";
    }

    public Device_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Device newInstance() {
        return new Device();
    }

    @Override
    public final Property getProperty(String name) {
        // quoteIfNeeded wraps a bare name in backticks, so "name" and "`name`" both match the
        // cases below. This local id hides the static id field, which is why later cases qualify
        // with Device_Table.
        final String id = QueryBuilder.quoteIfNeeded(name);
        switch (id) {
            case "`user_email`": {
                return user_email;
            }
            case "`did`": {
                return did;
            }
            case "`id`": {
                return Device_Table.id;
            }
            case "`name`": {
                return Device_Table.name;
            }
            case "`deviceType`": {
                return Device_Table.deviceType;
            }
            case "`remark`": {
                return Device_Table.remark;
            }
            case "`product_key`": {
                return Device_Table.product_key;
            }
            case "`device_mac`": {
                return Device_Table.device_mac;
            }
            case "`room_did`": {
                return Device_Table.room_did;
            }
            case "`share`": {
                return Device_Table.share;
            }
            case "`reverse`": {
                return Device_Table.reverse;
            }
            case "`fav`": {
                return Device_Table.fav;
            }
            case "`speed`": {
                return Device_Table.speed;
            }
            case "`gateway_did`": {
                return Device_Table.gateway_did;
            }
            default:
                // Any name outside the fourteen columns ends here, including a column that belongs
                // to another table.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final void updateAutoIncrement(Device model, Number id) {
        // Receives the generated row key as a Number; intValue() narrows it to the model's int
        // field.
        model.id = id.intValue();
    }

    @Override
    public final Number getAutoIncrementingId(Device model) {
        return model.id;
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        // Must name the AUTOINCREMENT column declared in getCreationQuery.
        return "id";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, Device model) {
        // Only the related user's email is stored; a null user writes SQL NULL into the foreign
        // key column instead of leaving the key out.
        if (model.user != null) {
            values.put("`user_email`", model.user.email);
        } else {
            values.putNull("`user_email`");
        }
        // id is not put here, so an insert built from these values lets the database assign it;
        // bindToContentValues adds id when the full row is needed.
        values.put("`did`", model.did);
        values.put("`name`", model.name);
        values.put("`deviceType`", model.deviceType);
        values.put("`remark`", model.remark);
        values.put("`product_key`", model.product_key);
        values.put("`device_mac`", model.device_mac);
        values.put("`room_did`", model.room_did);
        values.put("`share`", model.share);
        values.put("`reverse`", model.reverse);
        values.put("`fav`", model.fav);
        values.put("`speed`", model.speed);
        values.put("`gateway_did`", model.gateway_did);
    }

    @Override
    public final void bindToContentValues(ContentValues values, Device model) {
        // id goes first, followed by the same thirteen columns an insert writes.
        values.put("`id`", model.id);
        bindToInsertValues(values, model);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, Device model, int start) {
        // Positions run from 1 + start to 13 + start in the column order of
        // getInsertStatementQuery; start is 1 when bindToStatement has already bound id at
        // position 1.
        if (model.user != null) {
            statement.bindStringOrNull(1 + start, model.user.email);
        } else {
            statement.bindNull(1 + start);
        }
        statement.bindStringOrNull(2 + start, model.did);
        statement.bindStringOrNull(3 + start, model.name);
        // Int fields go through bindLong and widen to SQLite's integer type, so they are never
        // bound as NULL.
        statement.bindLong(4 + start, model.deviceType);
        statement.bindStringOrNull(5 + start, model.remark);
        statement.bindStringOrNull(6 + start, model.product_key);
        statement.bindStringOrNull(7 + start, model.device_mac);
        statement.bindStringOrNull(8 + start, model.room_did);
        statement.bindLong(9 + start, model.share);
        statement.bindLong(10 + start, model.reverse);
        statement.bindStringOrNull(11 + start, model.fav);
        statement.bindLong(12 + start, model.speed);
        statement.bindStringOrNull(13 + start, model.gateway_did);
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, Device model) {
        // With id at 1 and an offset of 1, the other thirteen columns land at positions 2 to 14.
        statement.bindLong(1, model.id);
        bindToInsertStatement(statement, model, 1);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, Device model) {
        // Fifteen positions: the fourteen SET columns in getUpdateStatementQuery order, then the
        // WHERE key.
        if (model.user != null) {
            statement.bindStringOrNull(1, model.user.email);
        } else {
            statement.bindNull(1);
        }
        statement.bindStringOrNull(2, model.did);
        // SET writes id back to its own value, and position 15 repeats it so the WHERE clause
        // finds the same row. Example: a Device with id 7 binds 7 at both 3 and 15.
        statement.bindLong(3, model.id);
        statement.bindStringOrNull(4, model.name);
        statement.bindLong(5, model.deviceType);
        statement.bindStringOrNull(6, model.remark);
        statement.bindStringOrNull(7, model.product_key);
        statement.bindStringOrNull(8, model.device_mac);
        statement.bindStringOrNull(9, model.room_did);
        statement.bindLong(10, model.share);
        statement.bindLong(11, model.reverse);
        statement.bindStringOrNull(12, model.fav);
        statement.bindLong(13, model.speed);
        statement.bindStringOrNull(14, model.gateway_did);
        statement.bindLong(15, model.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, Device model) {
        // Deletes match on the id primary key alone.
        statement.bindLong(1, model.id);
    }

    @Override
    public final String getInsertStatementQuery() {
        // Thirteen placeholders with no id column, filled by bindToInsertStatement from position 1
        // + start.
        return "INSERT INTO `Device`(`user_email`,`did`,`name`,`deviceType`,`remark`,`product_key`,`device_mac`,`room_did`,`share`,`reverse`,`fav`,`speed`,`gateway_did`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Names id explicitly as the first column, giving 14 placeholders that match bindToStatement.
        return "INSERT INTO `Device`(`id`,`user_email`,`did`,`name`,`deviceType`,`remark`,`product_key`,`device_mac`,`room_did`,`share`,`reverse`,`fav`,`speed`,`gateway_did`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `Device` SET `user_email`=?,`did`=?,`id`=?,`name`=?,`deviceType`=?,`remark`=?,`product_key`=?,`device_mac`=?,`room_did`=?,`share`=?,`reverse`=?,`fav`=?,`speed`=?,`gateway_did`=? WHERE `id`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `Device` WHERE `id`=?";
    }

    @Override
    public final String getCreationQuery() {
        // The referenced table name comes from FlowManager at runtime, so it follows whatever name
        // the User adapter reports. NO ACTION means changing or deleting a user does not cascade
        // to its devices.
        return "CREATE TABLE IF NOT EXISTS `Device`(`user_email` TEXT, `did` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `deviceType` INTEGER, `remark` TEXT, `product_key` TEXT, `device_mac` TEXT, `room_did` TEXT, `share` INTEGER, `reverse` INTEGER, `fav` TEXT, `speed` INTEGER, `gateway_did` TEXT, FOREIGN KEY(`user_email`) REFERENCES " + FlowManager.getTableName(User.class) + "(`email`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, Device model) {
        // The index is looked up once, so a cursor that lacks the column and a NULL value both
        // give a null user. Otherwise a new User is built that holds only the email.
        int index_user_email = cursor.getColumnIndex("user_email");
        if (index_user_email != -1 && !cursor.isNull(index_user_email)) {
            model.user = new User();
            model.user.email = cursor.getString(index_user_email);
        } else {
            model.user = null;
        }
        // The OrDefault getters find the column by name and fall back to null or 0 when the column
        // is missing or NULL.
        model.did = cursor.getStringOrDefault("did");
        model.id = cursor.getIntOrDefault("id");
        model.name = cursor.getStringOrDefault("name");
        model.deviceType = cursor.getIntOrDefault("deviceType");
        model.remark = cursor.getStringOrDefault("remark");
        model.product_key = cursor.getStringOrDefault("product_key");
        model.device_mac = cursor.getStringOrDefault("device_mac");
        model.room_did = cursor.getStringOrDefault("room_did");
        model.share = cursor.getIntOrDefault("share");
        model.reverse = cursor.getIntOrDefault("reverse");
        model.fav = cursor.getStringOrDefault("fav");
        model.speed = cursor.getIntOrDefault("speed");
        model.gateway_did = cursor.getStringOrDefault("gateway_did");
    }

    @Override
    public final boolean exists(Device model, DatabaseWrapper wrapper) {
        // The id > 0 test short-circuits, so a model whose id is 0 reports false without any
        // query. Otherwise a COUNT over the primary key clause decides the result.
        return model.id > 0 && SQLite.selectCountOf()
                .from(Device.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(Device model) {
        OperatorGroup clause = OperatorGroup.clause();
        // The key is a single column, for example id = 7 for a Device whose id is 7.
        clause.and(id.eq(model.id));
        return clause;
    }
}
