/*
 * Maps Room objects to the SQLite table Room through DBFlow's ModelAdapter contract. Static
 * Property fields name the five columns for query building, and getProperty turns a column name
 * back into one of them. The bind methods copy model fields into INSERT, UPDATE and DELETE
 * statements whose SQL comes from the matching query getters, so the placeholder order in each
 * pair must agree. loadFromCursor does the reverse. exists, update and delete all find a row by
 * set_id alone, and the user reference is stored only as the user_email foreign key into the User
 * table.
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

public final class Room_Table extends ModelAdapter<Room> {

  public static final Property<String> user_email = new Property(Room.class, "user_email");

  public static final Property<String> set_id = new Property(Room.class, "set_id");

  public static final Property<String> name = new Property(Room.class, "name");

  public static final Property<Integer> groupId = new Property(Room.class, "groupId");

  public static final Property<Long> createTime = new Property(Room.class, "createTime");

  /**
   * The order here matches the column lists of the INSERT and CREATE TABLE queries.
   * getAllColumnProperties hands out this same shared array, so a change made through one caller
   * is seen by all.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{user_email,set_id,name,groupId,createTime};

  public Room_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Room> getModelClass() {
    return Room.class;
  }

  @Override
  public final String getTableName() {
    return "`Room`";
  }

  @Override
  public final Room newInstance() {
    return new Room();
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded wraps a bare name in backticks, so both name and `name` reach the same case.
    // Any other column, including one from another table, throws IllegalArgumentException.
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
      case "`user_email`":
        return user_email;
      case "`set_id`":
        return set_id;
      case "`name`":
        return name;
      case "`groupId`":
        return groupId;
      case "`createTime`":
        return createTime;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Room model) {
    // A null user becomes SQL NULL in user_email rather than throwing. A non-null user contributes
    // only its email.
    if (model.user != null) {
      contentValues.put("`user_email`", model.user.email);
    } else {
      contentValues.putNull("`user_email`");
    }
    contentValues.put("`set_id`", model.set_id);
    contentValues.put("`name`", model.name);
    contentValues.put("`groupId`", model.groupId);
    contentValues.put("`createTime`", model.createTime);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Room model, int start) {
    if (model.user != null) {
      statement.bindStringOrNull(1 + start, model.user.email);
    } else {
      statement.bindNull(1 + start);
    }
    statement.bindStringOrNull(2 + start, model.set_id);
    statement.bindStringOrNull(3 + start, model.name);
    // groupId and createTime are primitives, so they are always bound as numbers, 0 if never set,
    // and never as NULL.
    statement.bindLong(4 + start, model.groupId);
    statement.bindLong(5 + start, model.createTime);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Room model) {
    if (model.user != null) {
      statement.bindStringOrNull(1, model.user.email);
    } else {
      statement.bindNull(1);
    }
    statement.bindStringOrNull(2, model.set_id);
    statement.bindStringOrNull(3, model.name);
    statement.bindLong(4, model.groupId);
    statement.bindLong(5, model.createTime);
    // Parameter 6 fills the WHERE set_id of getUpdateStatementQuery with the model's current
    // set_id, the same value as parameter 2. An update can therefore only rewrite the row already
    // stored under that key.
    statement.bindStringOrNull(6, model.set_id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Room model) {
    // Binds the single placeholder of getDeleteStatementQuery, so rows are matched by set_id
    // alone.
    statement.bindStringOrNull(1, model.set_id);
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Room`(`user_email`,`set_id`,`name`,`groupId`,`createTime`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Room` SET `user_email`=?,`set_id`=?,`name`=?,`groupId`=?,`createTime`=? WHERE `set_id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Room` WHERE `set_id`=?";
  }

  @Override
  public final String getCreationQuery() {
    // The User table name is looked up through FlowManager each time this is called. set_id is the
    // primary key, and with NO ACTION on both update and delete, changes to a user row do not
    // cascade into Room.
    return "CREATE TABLE IF NOT EXISTS `Room`(`user_email` TEXT, `set_id` TEXT, `name` TEXT, `groupId` INTEGER, `createTime` INTEGER, PRIMARY KEY(`set_id`), FOREIGN KEY(`user_email`) REFERENCES " + FlowManager.getTableName(User.class) + "(`email`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Room model) {
    // The column index is checked against -1 so that a cursor lacking user_email leaves user null
    // instead of failing. Otherwise a new User holding only email is built, and its other fields
    // keep their defaults.
    int index_user_email_User_Table = cursor.getColumnIndex("user_email");
    if (index_user_email_User_Table != -1 && !cursor.isNull(index_user_email_User_Table)) {
      model.user = new User();
      model.user.email = cursor.getString(index_user_email_User_Table);
    } else {
      model.user = null;
    }
    // When a column is absent or NULL, the OrDefault getters fall back to null for strings and to
    // 0 for groupId and createTime.
    model.set_id = cursor.getStringOrDefault("set_id");
    model.name = cursor.getStringOrDefault("name");
    model.groupId = cursor.getIntOrDefault("groupId");
    model.createTime = cursor.getLongOrDefault("createTime");
  }

  @Override
  public final boolean exists(Room model, DatabaseWrapper wrapper) {
    // Runs SELECT COUNT(*) restricted by getPrimaryConditionClause, so existence means some row
    // already has this model's set_id.
    return SQLite.selectCountOf()
    .from(Room.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Room model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The primary key is set_id only, so this one equality is the whole identity of a Room row.
    clause.and(set_id.eq(model.set_id));
    return clause;
  }
}
