/*
 * Maps the User model to the `User` SQLite table through DBFlow's ModelAdapter. It holds one typed
 * Property per column and supplies the SQL for create, insert, update and delete. It binds model
 * fields to the ? slots of those statements and copies cursor rows back into the fields. Every
 * list of columns here uses the same order: email, password, name, accessToken, uid, timeout,
 * refreshTimeout, lastLoginTime, catAvatarUrl, backgroundUrl. That covers ALL_COLUMN_PROPERTIES,
 * the insert and update SQL, and the bind methods, so a column that is added or moved must be
 * changed in all of them together. Rows are looked up by email alone, which is the primary key.
 */
package com.gartalin.smartcur.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class User_Table extends ModelAdapter<User> {
  /**
   * Primary Key
   */
  public static final Property<String> email = new Property<String>(User.class, "email");

  public static final Property<String> password = new Property<String>(User.class, "password");

  public static final Property<String> name = new Property<String>(User.class, "name");

  public static final Property<String> accessToken = new Property<String>(User.class, "accessToken");

  public static final Property<String> uid = new Property<String>(User.class, "uid");

  /**
   * timeout and refreshTimeout are typed Integer and lastLoginTime is typed Long, and all three
   * are stored in INTEGER columns.
   */
  public static final Property<Integer> timeout = new Property<Integer>(User.class, "timeout");

  public static final Property<Integer> refreshTimeout = new Property<Integer>(User.class, "refreshTimeout");

  public static final Property<Long> lastLoginTime = new Property<Long>(User.class, "lastLoginTime");

  public static final Property<String> catAvatarUrl = new Property<String>(User.class, "catAvatarUrl");

  public static final Property<String> backgroundUrl = new Property<String>(User.class, "backgroundUrl");

  /**
   * Keeps the same order as the insert column list, so an index into this array lines up with the
   * insert slot of the same column.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{email,password,name,accessToken,uid,timeout,refreshTimeout,lastLoginTime,catAvatarUrl,backgroundUrl};

  public User_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<User> getModelClass() {
    return User.class;
  }

  @Override
  public final String getTableName() {
    // The backticks quote the name for SQL, and the same quoted form appears in every statement
    // below.
    return "`User`";
  }

  @Override
  public final User newInstance() {
    return new User();
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded adds backticks unless the name already has them, so both "email" and "`email`"
    // reach the `email` case. Any other name, including a column of another table, throws
    // IllegalArgumentException.
    final String formattedName = QueryBuilder.quoteIfNeeded(columnName);
    switch (formattedName) {
      case "`email`": {
        return email;
      }
      case "`password`": {
        return password;
      }
      case "`name`": {
        return name;
      }
      case "`accessToken`": {
        return accessToken;
      }
      case "`uid`": {
        return uid;
      }
      case "`timeout`": {
        return timeout;
      }
      case "`refreshTimeout`": {
        return refreshTimeout;
      }
      case "`lastLoginTime`": {
        return lastLoginTime;
      }
      case "`catAvatarUrl`": {
        return catAvatarUrl;
      }
      case "`backgroundUrl`": {
        return backgroundUrl;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, User model) {
    // The ContentValues keys carry the same backtick quoting as the SQL, and put's overloads box
    // the int and long fields.
    contentValues.put("`email`", model.email);
    contentValues.put("`password`", model.password);
    contentValues.put("`name`", model.name);
    contentValues.put("`accessToken`", model.accessToken);
    contentValues.put("`uid`", model.uid);
    contentValues.put("`timeout`", model.timeout);
    contentValues.put("`refreshTimeout`", model.refreshTimeout);
    contentValues.put("`lastLoginTime`", model.lastLoginTime);
    contentValues.put("`catAvatarUrl`", model.catAvatarUrl);
    contentValues.put("`backgroundUrl`", model.backgroundUrl);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement,
      User model, int start) {
    // Slots are 1-based and shifted by start: with start 0, email goes to slot 1 and backgroundUrl
    // to slot 10, while with start 3 they go to 4 and 13. bindStringOrNull binds NULL for a null
    // field, and the int fields widen to long for bindLong.
    databaseStatement.bindStringOrNull(1 + start,model.email);
    databaseStatement.bindStringOrNull(2 + start,model.password);
    databaseStatement.bindStringOrNull(3 + start,model.name);
    databaseStatement.bindStringOrNull(4 + start,model.accessToken);
    databaseStatement.bindStringOrNull(5 + start,model.uid);
    databaseStatement.bindLong(6 + start,model.timeout);
    databaseStatement.bindLong(7 + start,model.refreshTimeout);
    databaseStatement.bindLong(8 + start,model.lastLoginTime);
    databaseStatement.bindStringOrNull(9 + start,model.catAvatarUrl);
    databaseStatement.bindStringOrNull(10 + start,model.backgroundUrl);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement,
      User model) {
    // Slots 1 to 10 fill the SET list in column order, mirroring the insert binding with no
    // offset.
    databaseStatement.bindStringOrNull(1,model.email);
    databaseStatement.bindStringOrNull(2,model.password);
    databaseStatement.bindStringOrNull(3,model.name);
    databaseStatement.bindStringOrNull(4,model.accessToken);
    databaseStatement.bindStringOrNull(5,model.uid);
    databaseStatement.bindLong(6,model.timeout);
    databaseStatement.bindLong(7,model.refreshTimeout);
    databaseStatement.bindLong(8,model.lastLoginTime);
    databaseStatement.bindStringOrNull(9,model.catAvatarUrl);
    databaseStatement.bindStringOrNull(10,model.backgroundUrl);
    // Slot 11 fills the WHERE `email`=? clause with the same email, so the update matches the row
    // stored under the model's current email. Changing a model's email and then updating does not
    // reach the row kept under the old email.
    databaseStatement.bindStringOrNull(11,model.email);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, User model) {
    // The delete query has a single slot, the primary key.
    databaseStatement.bindStringOrNull(1,model.email);
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Ten ? slots, matched one to one and in order by bindToInsertStatement.
    return "INSERT INTO `User`(`email`,`password`,`name`,`accessToken`,`uid`,`timeout`,`refreshTimeout`,`lastLoginTime`,`catAvatarUrl`,`backgroundUrl`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Eleven slots: ten for SET and the last for the WHERE key, as bound by bindToUpdateStatement.
    return "UPDATE `User` SET `email`=?,`password`=?,`name`=?,`accessToken`=?,`uid`=?,`timeout`=?,`refreshTimeout`=?,`lastLoginTime`=?,`catAvatarUrl`=?,`backgroundUrl`=? WHERE `email`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `User` WHERE `email`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS lets this run without error when the table is already present, but it does not
    // add columns to an existing older table.
    return "CREATE TABLE IF NOT EXISTS `User`(`email` TEXT, `password` TEXT, `name` TEXT, `accessToken` TEXT, `uid` TEXT, `timeout` INTEGER, `refreshTimeout` INTEGER, `lastLoginTime` INTEGER, `catAvatarUrl` TEXT, `backgroundUrl` TEXT, PRIMARY KEY(`email`))";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, User model) {
    // Columns are read by name, so their order in the cursor does not matter. The OrDefault
    // getters return a default (null for strings, 0 for numbers) when a column is absent or NULL,
    // instead of failing.
    model.email = cursor.getStringOrDefault("email");
    model.password = cursor.getStringOrDefault("password");
    model.name = cursor.getStringOrDefault("name");
    model.accessToken = cursor.getStringOrDefault("accessToken");
    model.uid = cursor.getStringOrDefault("uid");
    model.timeout = cursor.getIntOrDefault("timeout");
    model.refreshTimeout = cursor.getIntOrDefault("refreshTimeout");
    model.lastLoginTime = cursor.getLongOrDefault("lastLoginTime");
    model.catAvatarUrl = cursor.getStringOrDefault("catAvatarUrl");
    model.backgroundUrl = cursor.getStringOrDefault("backgroundUrl");
  }

  @Override
  public final boolean exists(User model, DatabaseWrapper wrapper) {
    // Counts rows whose email equals the model's, reusing the key clause below, so exists agrees
    // with update and delete on which row is meant.
    return SQLite.selectCountOf()
    .from(User.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(User model) {
    // Only email forms the key, so the clause has a single condition.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(email.eq(model.email));
    return clause;
  }
}
