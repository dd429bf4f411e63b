/*
 * Maps the Users model to the `Users` SQLite table through DBFlow's ModelAdapter. It has one typed
 * Property per column and SQL strings for create, insert, update and delete. Binding methods fill
 * the ? slots of those statements from model fields, and loadFromCursor copies a row back. The
 * eleven columns keep one order throughout: email, password, name, username, accessToken, uid,
 * timeout, refreshTimeout, lastLoginTime, catAvatarUrl, backgroundUrl. ALL_COLUMN_PROPERTIES, the
 * insert and update SQL and every bind method depend on that order, so a column change must be
 * made in each of them. Rows are identified by email alone.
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

public final class Users_Table extends ModelAdapter<Users> {
  /**
   * Primary Key
   */
  public static final Property<String> email = new Property<String>(Users.class, "email");

  public static final Property<String> password = new Property<String>(Users.class, "password");

  public static final Property<String> name = new Property<String>(Users.class, "name");

  /**
   * username has no counterpart in the `User` adapter, and its presence shifts every later slot
   * here by one.
   */
  public static final Property<String> username = new Property<String>(Users.class, "username");

  public static final Property<String> accessToken = new Property<String>(Users.class, "accessToken");

  public static final Property<String> uid = new Property<String>(Users.class, "uid");

  /**
   * The two timeouts are Integer and lastLoginTime is Long, all stored in INTEGER columns.
   */
  public static final Property<Integer> timeout = new Property<Integer>(Users.class, "timeout");

  public static final Property<Integer> refreshTimeout = new Property<Integer>(Users.class, "refreshTimeout");

  public static final Property<Long> lastLoginTime = new Property<Long>(Users.class, "lastLoginTime");

  public static final Property<String> catAvatarUrl = new Property<String>(Users.class, "catAvatarUrl");

  public static final Property<String> backgroundUrl = new Property<String>(Users.class, "backgroundUrl");

  /**
   * Kept in insert-column order, so position i in this array corresponds to insert slot i+1.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{email,password,name,username,accessToken,uid,timeout,refreshTimeout,lastLoginTime,catAvatarUrl,backgroundUrl};

  public Users_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Users> getModelClass() {
    return Users.class;
  }

  @Override
  public final String getTableName() {
    // The backtick-quoted name is the same one used inside every SQL string below.
    return "`Users`";
  }

  @Override
  public final Users newInstance() {
    return new Users();
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded wraps an unquoted name in backticks and leaves an already quoted name alone,
    // so "username" and "`username`" both match. Any unknown name, such as a column of the `User`
    // table that does not exist here, throws IllegalArgumentException.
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
      case "`username`": {
        return username;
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
  public final void bindToInsertValues(ContentValues contentValues, Users model) {
    // The keys use the same backtick quoting as the SQL, and the int and long fields are boxed by
    // put's overloads.
    contentValues.put("`email`", model.email);
    contentValues.put("`password`", model.password);
    contentValues.put("`name`", model.name);
    contentValues.put("`username`", model.username);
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
      Users model, int start) {
    // Slot numbers are 1-based plus start. With start 0, email is slot 1, username slot 4 and
    // backgroundUrl slot 11; with start 2 those become 3, 6 and 13. bindStringOrNull writes NULL
    // for a null string, and the int fields widen to long for bindLong.
    databaseStatement.bindStringOrNull(1 + start,model.email);
    databaseStatement.bindStringOrNull(2 + start,model.password);
    databaseStatement.bindStringOrNull(3 + start,model.name);
    databaseStatement.bindStringOrNull(4 + start,model.username);
    databaseStatement.bindStringOrNull(5 + start,model.accessToken);
    databaseStatement.bindStringOrNull(6 + start,model.uid);
    databaseStatement.bindLong(7 + start,model.timeout);
    databaseStatement.bindLong(8 + start,model.refreshTimeout);
    databaseStatement.bindLong(9 + start,model.lastLoginTime);
    databaseStatement.bindStringOrNull(10 + start,model.catAvatarUrl);
    databaseStatement.bindStringOrNull(11 + start,model.backgroundUrl);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, Users model) {
    // Slots 1 to 11 fill the SET list in the same column order as the insert.
    databaseStatement.bindStringOrNull(1,model.email);
    databaseStatement.bindStringOrNull(2,model.password);
    databaseStatement.bindStringOrNull(3,model.name);
    databaseStatement.bindStringOrNull(4,model.username);
    databaseStatement.bindStringOrNull(5,model.accessToken);
    databaseStatement.bindStringOrNull(6,model.uid);
    databaseStatement.bindLong(7,model.timeout);
    databaseStatement.bindLong(8,model.refreshTimeout);
    databaseStatement.bindLong(9,model.lastLoginTime);
    databaseStatement.bindStringOrNull(10,model.catAvatarUrl);
    databaseStatement.bindStringOrNull(11,model.backgroundUrl);
    // Slot 12 is the WHERE `email`=? key, filled from the same field as slot 1, so the update
    // targets the row stored under the model's current email. An email that was changed in the
    // model no longer points at the old row.
    databaseStatement.bindStringOrNull(12,model.email);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, Users model) {
    // Only the key is bound, filling the single slot of the delete query.
    databaseStatement.bindStringOrNull(1,model.email);
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Eleven ? slots, which bindToInsertStatement fills one to one in this order.
    return "INSERT INTO `Users`(`email`,`password`,`name`,`username`,`accessToken`,`uid`,`timeout`,`refreshTimeout`,`lastLoginTime`,`catAvatarUrl`,`backgroundUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Twelve slots in total: eleven in SET and one in WHERE, matching bindToUpdateStatement.
    return "UPDATE `Users` SET `email`=?,`password`=?,`name`=?,`username`=?,`accessToken`=?,`uid`=?,`timeout`=?,`refreshTimeout`=?,`lastLoginTime`=?,`catAvatarUrl`=?,`backgroundUrl`=? WHERE `email`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Users` WHERE `email`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS skips creation when `Users` already exists, so a table created before a column
    // was added keeps its old columns.
    return "CREATE TABLE IF NOT EXISTS `Users`(`email` TEXT, `password` TEXT, `name` TEXT, `username` TEXT, `accessToken` TEXT, `uid` TEXT, `timeout` INTEGER, `refreshTimeout` INTEGER, `lastLoginTime` INTEGER, `catAvatarUrl` TEXT, `backgroundUrl` TEXT, PRIMARY KEY(`email`))";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Users model) {
    // Values are fetched by column name, not position. The OrDefault getters yield null for
    // strings and 0 for numbers when a column is missing or NULL.
    model.email = cursor.getStringOrDefault("email");
    model.password = cursor.getStringOrDefault("password");
    model.name = cursor.getStringOrDefault("name");
    model.username = cursor.getStringOrDefault("username");
    model.accessToken = cursor.getStringOrDefault("accessToken");
    model.uid = cursor.getStringOrDefault("uid");
    model.timeout = cursor.getIntOrDefault("timeout");
    model.refreshTimeout = cursor.getIntOrDefault("refreshTimeout");
    model.lastLoginTime = cursor.getLongOrDefault("lastLoginTime");
    model.catAvatarUrl = cursor.getStringOrDefault("catAvatarUrl");
    model.backgroundUrl = cursor.getStringOrDefault("backgroundUrl");
  }

  @Override
  public final boolean exists(Users model, DatabaseWrapper wrapper) {
    // Counts rows whose email equals the model's, using the same key clause as update and delete.
    return SQLite.selectCountOf()
    .from(Users.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Users model) {
    // The primary key is email alone, so one equality condition identifies the row.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(email.eq(model.email));
    return clause;
  }
}
