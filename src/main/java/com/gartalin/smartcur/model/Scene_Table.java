/*
 * Maps Scene objects to the SQLite table Scene for DBFlow. Static Property columns serve query
 * building, bind methods fill the INSERT, UPDATE and DELETE statements, and loadFromCursor reads
 * rows back. set_id is the primary key used by exists, update and delete. The json column never
 * receives NULL from this adapter: a null json is written as the string "[]", and a missing or
 * NULL json column also reads back as "[]", so callers always get at least empty JSON array text.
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

public final class Scene_Table extends ModelAdapter<Scene> {

  public static final Property<String> user_email = new Property(Scene.class, "user_email");

  public static final Property<String> set_id = new Property(Scene.class, "set_id");

  public static final Property<String> name = new Property(Scene.class, "name");

  public static final Property<String> json = new Property(Scene.class, "json");

  public static final Property<Integer> scene_id = new Property(Scene.class, "scene_id");

  /**
   * The order here matches the INSERT and CREATE TABLE column lists. The same shared array is
   * returned by getAllColumnProperties.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{user_email,set_id,name,json,scene_id};

  public Scene_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Scene> getModelClass() {
    return Scene.class;
  }

  @Override
  public final String getTableName() {
    return "`Scene`";
  }

  @Override
  public final Scene newInstance() {
    return new Scene();
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded makes json and `json` equivalent. An unknown column throws
    // IllegalArgumentException instead of returning null.
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
      case "`user_email`":
        return user_email;
      case "`set_id`":
        return set_id;
      case "`name`":
        return name;
      case "`json`":
        return json;
      case "`scene_id`":
        return scene_id;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Scene model) {
    // A null user is stored as NULL in user_email, and a present user contributes only its email.
    if (model.user != null) {
      contentValues.put("`user_email`", model.user.email);
    } else {
      contentValues.putNull("`user_email`");
    }
    contentValues.put("`set_id`", model.set_id);
    contentValues.put("`name`", model.name);
    // A null json is stored as "[]" so the column stays non-NULL. bindToInsertStatement and
    // bindToUpdateStatement apply the same rule.
    contentValues.put("`json`", model.json != null ? model.json : "[]");
    contentValues.put("`scene_id`", model.scene_id);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Scene model, int start) {
    if (model.user != null) {
      statement.bindStringOrNull(1 + start, model.user.email);
    } else {
      statement.bindNull(1 + start);
    }
    statement.bindStringOrNull(2 + start, model.set_id);
    statement.bindStringOrNull(3 + start, model.name);
    if (model.json != null) {
      statement.bindString(4 + start, model.json);
    } else {
      statement.bindString(4 + start, "[]");
    }
    // scene_id is a primitive int bound through bindLong, so it is stored as 0 if never set and
    // never as NULL.
    statement.bindLong(5 + start, model.scene_id);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Scene model) {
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
    statement.bindLong(5, model.scene_id);
    // Parameter 6 is the WHERE set_id, bound to the model's current set_id. Changing set_id on a
    // model and updating therefore targets the row under the new key, not the old one.
    statement.bindStringOrNull(6, model.set_id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Scene model) {
    // Fills the single WHERE set_id placeholder of getDeleteStatementQuery.
    statement.bindStringOrNull(1, model.set_id);
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Scene`(`user_email`,`set_id`,`name`,`json`,`scene_id`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Scene` SET `user_email`=?,`set_id`=?,`name`=?,`json`=?,`scene_id`=? WHERE `set_id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Scene` WHERE `set_id`=?";
  }

  @Override
  public final String getCreationQuery() {
    // The foreign key into User resolves its table name through FlowManager. NO ACTION means
    // deleting or changing a user leaves Scene rows untouched.
    return "CREATE TABLE IF NOT EXISTS `Scene`(`user_email` TEXT, `set_id` TEXT, `name` TEXT, `json` TEXT, `scene_id` INTEGER, PRIMARY KEY(`set_id`), FOREIGN KEY(`user_email`) REFERENCES " + FlowManager.getTableName(User.class) + "(`email`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Scene model) {
    // The check against -1 tolerates cursors without a user_email column. A non-NULL value yields
    // a User that carries only email.
    int index_user_email_User_Table = cursor.getColumnIndex("user_email");
    if (index_user_email_User_Table != -1 && !cursor.isNull(index_user_email_User_Table)) {
      model.user = new User();
      model.user.email = cursor.getString(index_user_email_User_Table);
    } else {
      model.user = null;
    }
    model.set_id = cursor.getStringOrDefault("set_id");
    model.name = cursor.getStringOrDefault("name");
    // The two-argument getter returns "[]" when json is absent or NULL, mirroring the default used
    // on the write side.
    model.json = cursor.getStringOrDefault("json", "[]");
    // A missing or NULL scene_id reads back as 0.
    model.scene_id = cursor.getIntOrDefault("scene_id");
  }

  @Override
  public final boolean exists(Scene model, DatabaseWrapper wrapper) {
    // Counts rows matching getPrimaryConditionClause, so a true result means the set_id is already
    // taken.
    return SQLite.selectCountOf()
    .from(Scene.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Scene model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Only set_id forms the key, so two scenes with equal set_id are treated as the same row.
    clause.and(set_id.eq(model.set_id));
    return clause;
  }
}
