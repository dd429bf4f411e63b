/*
 * Maps Timer objects to the twelve-column SQLite table Timer through DBFlow's ModelAdapter. Each
 * Property names a column, getProperty turns a column name back into one, and
 * ALL_COLUMN_PROPERTIES lists them in table order. The insert and update binders write fields in
 * exactly the placeholder order of getCompiledStatementQuery and getUpdateStatementQuery, and
 * loadFromCursor reads them back by column name. exists, update and delete all locate a row by
 * set_id alone, and the user reference is kept only as the user_email foreign key into User.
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

public final class Timer_Table extends ModelAdapter<Timer> {

  public static final Property<String> user_email = new Property(Timer.class, "user_email");

  public static final Property<String> set_id = new Property(Timer.class, "set_id");

  public static final Property<Integer> timer_id = new Property(Timer.class, "timer_id");

  public static final Property<Integer> status = new Property(Timer.class, "status");

  public static final Property<Integer> rate = new Property(Timer.class, "rate");

  public static final Property<Integer> hour = new Property(Timer.class, "hour");

  public static final Property<Integer> min = new Property(Timer.class, "min");

  public static final Property<Integer> repeatDay = new Property(Timer.class, "repeatDay");

  public static final Property<String> device_code = new Property(Timer.class, "device_code");

  public static final Property<String> mac = new Property(Timer.class, "mac");

  public static final Property<Integer> angle = new Property(Timer.class, "angle");

  public static final Property<Long> createTime = new Property(Timer.class, "createTime");

  /**
   * These twelve entries follow the INSERT and CREATE TABLE column order. Adding a column means
   * changing this array, both binders, the insert, update and creation queries, getProperty and
   * loadFromCursor together.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{user_email,set_id,timer_id,status,rate,hour,min,repeatDay,device_code,mac,angle,createTime};

  public Timer_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Timer> getModelClass() {
    return Timer.class;
  }

  @Override
  public final String getTableName() {
    return "`Timer`";
  }

  @Override
  public final Timer newInstance() {
    return new Timer();
  }

  @Override
  public final Property getProperty(String name) {
    // quoteIfNeeded lets hour and `hour` match the same case. Names outside these twelve columns
    // throw IllegalArgumentException.
    switch (QueryBuilder.quoteIfNeeded(name)) {
      case "`user_email`":
        return user_email;
      case "`set_id`":
        return set_id;
      case "`timer_id`":
        return timer_id;
      case "`status`":
        return status;
      case "`rate`":
        return rate;
      case "`hour`":
        return hour;
      case "`min`":
        return min;
      case "`repeatDay`":
        return repeatDay;
      case "`device_code`":
        return device_code;
      case "`mac`":
        return mac;
      case "`angle`":
        return angle;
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
  public final void bindToInsertValues(ContentValues contentValues, Timer model) {
    // A null user becomes NULL in user_email, and otherwise only the user's email is written.
    if (model.user != null) {
      contentValues.put("`user_email`", model.user.email);
    } else {
      contentValues.putNull("`user_email`");
    }
    contentValues.put("`set_id`", model.set_id);
    contentValues.put("`timer_id`", model.timer_id);
    contentValues.put("`status`", model.status);
    contentValues.put("`rate`", model.rate);
    contentValues.put("`hour`", model.hour);
    contentValues.put("`min`", model.min);
    contentValues.put("`repeatDay`", model.repeatDay);
    // set_id, device_code and mac are Strings and may be stored as NULL. The int and long fields
    // always store a number, 0 if never set.
    contentValues.put("`device_code`", model.device_code);
    contentValues.put("`mac`", model.mac);
    contentValues.put("`angle`", model.angle);
    contentValues.put("`createTime`", model.createTime);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Timer model, int start) {
    if (model.user != null) {
      statement.bindStringOrNull(1 + start, model.user.email);
    } else {
      statement.bindNull(1 + start);
    }
    statement.bindStringOrNull(2 + start, model.set_id);
    // The int fields go through bindLong, which widens them without loss.
    statement.bindLong(3 + start, model.timer_id);
    statement.bindLong(4 + start, model.status);
    statement.bindLong(5 + start, model.rate);
    statement.bindLong(6 + start, model.hour);
    statement.bindLong(7 + start, model.min);
    statement.bindLong(8 + start, model.repeatDay);
    statement.bindStringOrNull(9 + start, model.device_code);
    statement.bindStringOrNull(10 + start, model.mac);
    statement.bindLong(11 + start, model.angle);
    statement.bindLong(12 + start, model.createTime);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Timer model) {
    if (model.user != null) {
      statement.bindStringOrNull(1, model.user.email);
    } else {
      statement.bindNull(1);
    }
    statement.bindStringOrNull(2, model.set_id);
    statement.bindLong(3, model.timer_id);
    statement.bindLong(4, model.status);
    statement.bindLong(5, model.rate);
    statement.bindLong(6, model.hour);
    statement.bindLong(7, model.min);
    statement.bindLong(8, model.repeatDay);
    statement.bindStringOrNull(9, model.device_code);
    statement.bindStringOrNull(10, model.mac);
    statement.bindLong(11, model.angle);
    statement.bindLong(12, model.createTime);
    // The 13th parameter fills the WHERE set_id with the model's current set_id. The update
    // therefore rewrites only the row already stored under that key, and it changes nothing if no
    // such row exists.
    statement.bindStringOrNull(13, model.set_id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Timer model) {
    // Binds the lone placeholder of getDeleteStatementQuery, so deletion is by set_id alone.
    statement.bindStringOrNull(1, model.set_id);
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Timer`(`user_email`,`set_id`,`timer_id`,`status`,`rate`,`hour`,`min`,`repeatDay`,`device_code`,`mac`,`angle`,`createTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Timer` SET `user_email`=?,`set_id`=?,`timer_id`=?,`status`=?,`rate`=?,`hour`=?,`min`=?,`repeatDay`=?,`device_code`=?,`mac`=?,`angle`=?,`createTime`=? WHERE `set_id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Timer` WHERE `set_id`=?";
  }

  @Override
  public final String getCreationQuery() {
    // set_id is the primary key. The user_email foreign key names the User table through
    // FlowManager, and NO ACTION stops changes in User from cascading here.
    return "CREATE TABLE IF NOT EXISTS `Timer`(`user_email` TEXT, `set_id` TEXT, `timer_id` INTEGER, `status` INTEGER, `rate` INTEGER, `hour` INTEGER, `min` INTEGER, `repeatDay` INTEGER, `device_code` TEXT, `mac` TEXT, `angle` INTEGER, `createTime` INTEGER, PRIMARY KEY(`set_id`), FOREIGN KEY(`user_email`) REFERENCES " + FlowManager.getTableName(User.class) + "(`email`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Timer model) {
    // The check against -1 lets a cursor without user_email load cleanly. A non-NULL value
    // produces a User carrying only email.
    int index_user_email_User_Table = cursor.getColumnIndex("user_email");
    if (index_user_email_User_Table != -1 && !cursor.isNull(index_user_email_User_Table)) {
      model.user = new User();
      model.user.email = cursor.getString(index_user_email_User_Table);
    } else {
      model.user = null;
    }
    model.set_id = cursor.getStringOrDefault("set_id");
    // The OrDefault getters turn an absent or NULL column into 0 for the numeric fields and null
    // for device_code and mac.
    model.timer_id = cursor.getIntOrDefault("timer_id");
    model.status = cursor.getIntOrDefault("status");
    model.rate = cursor.getIntOrDefault("rate");
    model.hour = cursor.getIntOrDefault("hour");
    model.min = cursor.getIntOrDefault("min");
    model.repeatDay = cursor.getIntOrDefault("repeatDay");
    model.device_code = cursor.getStringOrDefault("device_code");
    model.mac = cursor.getStringOrDefault("mac");
    model.angle = cursor.getIntOrDefault("angle");
    model.createTime = cursor.getLongOrDefault("createTime");
  }

  @Override
  public final boolean exists(Timer model, DatabaseWrapper wrapper) {
    // Issues SELECT COUNT(*) with the set_id clause, and hasData reports whether any matching row
    // exists.
    return SQLite.selectCountOf()
    .from(Timer.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Timer model) {
    OperatorGroup clause = OperatorGroup.clause();
    // set_id is the sole key, so exists, update and delete agree on which row a Timer refers to.
    clause.and(set_id.eq(model.set_id));
    return clause;
  }
}
