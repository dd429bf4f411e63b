/*
 * Maps Group objects to and from rows of the Group table for DBFlow. Rows are keyed by the text
 * column set_id, which comes from the model rather than the database, and update, delete and
 * exists all find a row by it. These binders never write NULL into json or fav: a null field is
 * stored as "[]", and a NULL or missing column also reads back as "[]". The owning user is stored
 * only by email, as a foreign key to the User table.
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
 * DBFlow model adapter that persists {@link Group} rows in the `Group` table.
 */
public final class Group_Table extends ModelAdapter<Group> {
    /**
     * Foreign key column referencing the owning {@link User} by email.
     */
    public static final Property<String> user_email = new Property<>(Group.class, "user_email");

    public static final Property<String> set_id = new Property<>(Group.class, "set_id");

    public static final Property<String> name = new Property<>(Group.class, "name");

    public static final Property<String> json = new Property<>(Group.class, "json");

    public static final Property<Integer> group_id = new Property<>(Group.class, "group_id");

    public static final Property<String> fav = new Property<>(Group.class, "fav");

    public static final Property<Long> creatTime = new Property<>(Group.class, "creatTime");

    /**
     * Order matches the creation query and the insert placeholders.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{user_email, set_id, name, json, group_id, fav, creatTime};

    @Override
    public final Class<Group> getModelClass() {
        return Group.class;
    }

    @Override
    public final String getTableName() {
        return "`Group`";
    }

    public Group_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Group newInstance() {
        return new Group();
    }

    @Override
    public final Property getProperty(String name) {
        // Backtick quoting lets bare and quoted names match alike; any name outside the seven
        // columns throws below.
        final String id = QueryBuilder.quoteIfNeeded(name);
        switch (id) {
            case "`user_email`": {
                return user_email;
            }
            case "`set_id`": {
                return Group_Table.set_id;
            }
            case "`name`": {
                return Group_Table.name;
            }
            case "`json`": {
                return Group_Table.json;
            }
            case "`group_id`": {
                return Group_Table.group_id;
            }
            case "`fav`": {
                return Group_Table.fav;
            }
            case "`creatTime`": {
                return Group_Table.creatTime;
            }
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, Group model) {
        // Only the user's email is kept; a null user writes SQL NULL.
        if (model.user != null) {
            values.put("`user_email`", model.user.email);
        } else {
            values.putNull("`user_email`");
        }
        values.put("`set_id`", model.set_id);
        values.put("`name`", model.name);
        // A null json becomes the text "[]", so the column always receives a string; fav below
        // follows the same rule.
        if (model.json != null) {
            values.put("`json`", model.json);
        } else {
            values.put("`json`", "[]");
        }
        values.put("`group_id`", model.group_id);
        if (model.fav != null) {
            values.put("`fav`", model.fav);
        } else {
            values.put("`fav`", "[]");
        }
        values.put("`creatTime`", model.creatTime);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, Group model, int start) {
        // Positions run from 1 + start to 7 + start in ALL_COLUMN_PROPERTIES order; no key is
        // generated, so set_id is bound like any other column.
        if (model.user != null) {
            statement.bindStringOrNull(1 + start, model.user.email);
        } else {
            statement.bindNull(1 + start);
        }
        statement.bindStringOrNull(2 + start, model.set_id);
        statement.bindStringOrNull(3 + start, model.name);
        if (model.json != null) {
            // bindString is enough here because the "[]" fallback means the value is never null.
            statement.bindString(4 + start, model.json);
        } else {
            statement.bindString(4 + start, "[]");
        }
        statement.bindLong(5 + start, model.group_id);
        if (model.fav != null) {
            statement.bindString(6 + start, model.fav);
        } else {
            statement.bindString(6 + start, "[]");
        }
        // creatTime is a long and is bound whole into the INTEGER column.
        statement.bindLong(7 + start, model.creatTime);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, Group model) {
        // Eight positions: the seven SET columns, then the WHERE key.
        if (model.user != null) {
            statement.bindStringOrNull(1, model.user.email);
        } else {
            statement.bindNull(1);
        }
        statement.bindStringOrNull(2, model.set_id);
        statement.bindStringOrNull(3, model.name);
        if (model.json != null) {
            statement.bindString(4, model.json);
        } else {
            statement.bindString(4, "[]");
        }
        statement.bindLong(5, model.group_id);
        if (model.fav != null) {
            statement.bindString(6, model.fav);
        } else {
            statement.bindString(6, "[]");
        }
        statement.bindLong(7, model.creatTime);
        // set_id is bound again for WHERE from the same field used by SET at position 2. If set_id
        // was changed in memory, the update targets the row with the new key, not the old one.
        // Example: set_id "a" binds "a" at both 2 and 8.
        statement.bindStringOrNull(8, model.set_id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, Group model) {
        // Deletes match on set_id alone.
        statement.bindStringOrNull(1, model.set_id);
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Seven placeholders in column order, matching the seven positions of
        // bindToInsertStatement.
        return "INSERT INTO `Group`(`user_email`,`set_id`,`name`,`json`,`group_id`,`fav`,`creatTime`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `Group` SET `user_email`=?,`set_id`=?,`name`=?,`json`=?,`group_id`=?,`fav`=?,`creatTime`=? WHERE `set_id`=?";
    }


    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `Group` WHERE `set_id`=?";
    }

    @Override
    public final String getCreationQuery() {
        // set_id is the declared primary key, so a second row with an equal non-null set_id
        // violates the key. The User table name is read from FlowManager at runtime.
        return "CREATE TABLE IF NOT EXISTS `Group`(`user_email` TEXT, `set_id` TEXT, `name` TEXT, `json` TEXT, `group_id` INTEGER, `fav` TEXT, `creatTime` INTEGER, PRIMARY KEY(`set_id`), FOREIGN KEY(`user_email`) REFERENCES " + FlowManager.getTableName(User.class) + "(`email`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, Group model) {
        // A missing or NULL user_email gives a null user; otherwise a User holding only the email
        // is built.
        int index_user_email = cursor.getColumnIndex("user_email");
        if (index_user_email != -1 && !cursor.isNull(index_user_email)) {
            model.user = new User();
            model.user.email = cursor.getString(index_user_email);
        } else {
            model.user = null;
        }
        model.set_id = cursor.getStringOrDefault("set_id");
        model.name = cursor.getStringOrDefault("name");
        // The two-argument getter supplies "[]" for a missing or NULL column, matching the
        // fallback used on writes.
        model.json = cursor.getStringOrDefault("json", "[]");
        model.group_id = cursor.getIntOrDefault("group_id");
        model.fav = cursor.getStringOrDefault("fav", "[]");
        model.creatTime = cursor.getLongOrDefault("creatTime");
    }

    @Override
    public final boolean exists(Group model, DatabaseWrapper wrapper) {
        // No guard comes before the query, so every call runs a COUNT filtered by the set_id
        // clause.
        return  SQLite.selectCountOf()
                .from(Group.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(Group model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(set_id.eq(model.set_id));
        return clause;
    }
}
