/*
 * Maps Collect objects to rows of the SQLite table Collect for the DBFlow framework. The static
 * properties name each column for typed queries. The bind methods copy model fields into
 * ContentValues or into numbered statement parameters whose positions must match the SQL strings
 * returned below, and loadFromCursor copies a row back. id is an autoincrementing primary key:
 * inserts leave it out, updateAutoIncrement writes the generated key back, and exists and the
 * update and delete queries match on it. The user reference is stored only as its email in
 * user_email.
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

public final class Collect_Table extends ModelAdapter<Collect> {
  /**
   * Processes {@link Collect}
   */
  public static final Property<String> mac = new Property<String>(Collect.class, "mac");

  /**
   * Processes {@link Collect}
   */
  public static final Property<Integer> id = new Property<Integer>(Collect.class, "id");

  /**
   * Processes {@link Collect}
   */
  public static final Property<String> n = new Property<String>(Collect.class, "n");

  /**
   * Processes {@link Collect}
   */
  public static final Property<Integer> r = new Property<Integer>(Collect.class, "r");

  /**
   * Processes {@link Collect}
   */
  public static final Property<String> username = new Property<String>(Collect.class, "username");

  /**
   * Processes {@link Collect}
   */
  public static final Property<Integer> a = new Property<Integer>(Collect.class, "a");

  /**
   * Processes {@link Collect}
   */
  public static final Property<String> user_email = new Property<String>(Collect.class, "user_email");

  /**
   * The order matches the column order of the creation query.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{mac,id,n,r,username,a,user_email};

  public Collect_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Collect> getModelClass() {
    return Collect.class;
  }

  @Override
  public final String getTableName() {
    return "`Collect`";
  }

  @Override
  public final Collect newInstance() {
    return new Collect();
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Property getProperty(String columnName) {
    // Bare names are wrapped in backticks first, so "mac" and "`mac`" both match; any other name
    // throws IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`mac`": {
        return mac;
      }
      case "`id`": {
        return id;
      }
      case "`n`": {
        return n;
      }
      case "`r`": {
        return r;
      }
      case "`username`": {
        return username;
      }
      case "`a`": {
        return a;
      }
      case "`user_email`": {
        return user_email;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }}
  }

  @Override
  public final void updateAutoIncrement(Collect model, Number id) {
    // Stores the key SQLite generated for a new row; a value above int range is truncated by
    // intValue.
    model.id = id.intValue();
  }

  @Override
  public final Number getAutoIncrementingId(Collect model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Collect model) {
    // id is left out so SQLite assigns it; the linked user contributes only its email, or NULL
    // when there is none.
    values.put("`mac`", model.mac);
    values.put("`n`", model.n);
    values.put("`r`", model.r);
    values.put("`username`", model.username);
    values.put("`a`", model.a);
    if (model.user != null) {
      values.put("`user_email`", model.user.email);
    } else {
      values.putNull("`user_email`");
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, Collect model) {
    // Writes id as well, for a full row that carries its existing key.
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Collect model, int start) {
    // Placeholders are numbered from 1 plus start: with start 0 they fill 1 to 6 of the insert
    // query; bindToStatement passes 1, so id takes 1 and these take 2 to 7 of the compiled query.
    statement.bindStringOrNull(1 + start, model.mac);
    statement.bindStringOrNull(2 + start, model.n);
    statement.bindLong(3 + start, model.r);
    statement.bindStringOrNull(4 + start, model.username);
    statement.bindLong(5 + start, model.a);
    if (model.user != null) {
      statement.bindStringOrNull(6 + start, model.user.email);
    } else {
      statement.bindNull(6 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Collect model) {
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Collect model) {
    statement.bindStringOrNull(1, model.mac);
    // id is bound in the SET list at its column position 2 and again at 8 for the WHERE clause, so
    // the row keeps its key.
    statement.bindLong(2, model.id);
    statement.bindStringOrNull(3, model.n);
    statement.bindLong(4, model.r);
    statement.bindStringOrNull(5, model.username);
    statement.bindLong(6, model.a);
    if (model.user != null) {
      statement.bindStringOrNull(7, model.user.email);
    } else {
      statement.bindNull(7);
    }
    statement.bindLong(8, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Collect model) {
    statement.bindLong(1, model.id);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Collect`(`mac`,`n`,`r`,`username`,`a`,`user_email`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Collect`(`id`,`mac`,`n`,`r`,`username`,`a`,`user_email`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Collect` SET `mac`=?,`id`=?,`n`=?,`r`=?,`username`=?,`a`=?,`user_email`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Collect` WHERE `id`=?";
  }

  @Override
  public final String getCreationQuery() {
    // user_email references the email column of User's table, with no cascade on update or delete.
    return "CREATE TABLE IF NOT EXISTS `Collect`(`mac` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `n` TEXT, `r` INTEGER, `username` TEXT, `a` INTEGER, `user_email` TEXT, FOREIGN KEY(`user_email`) REFERENCES " + FlowManager.getTableName(User.class) + "(`email`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Collect model) {
    // Missing or NULL columns fall back to defaults instead of throwing.
    model.mac = cursor.getStringOrDefault("mac");
    model.id = cursor.getIntOrDefault("id");
    model.n = cursor.getStringOrDefault("n");
    model.r = cursor.getIntOrDefault("r");
    model.username = cursor.getStringOrDefault("username");
    model.a = cursor.getIntOrDefault("a");
    // Only the email is restored: the user is a new User with no other fields loaded, and a
    // missing or NULL column leaves user null.
    int index_user_email_User_Table = cursor.getColumnIndex("user_email");
    if (index_user_email_User_Table != -1 && !cursor.isNull(index_user_email_User_Table)) {
      model.user = new User();
      model.user.email = cursor.getString(index_user_email_User_Table);
    } else {
      model.user = null;
    }
  }

  @Override
  public final boolean exists(Collect model, DatabaseWrapper wrapper) {
    // A non-positive id counts as unsaved without touching the database; otherwise it checks for a
    // row with the same id.
    return model.id > 0 && SQLite.selectCountOf()
    .from(Collect.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Collect model) {
    OperatorGroup clause = OperatorGroup.clause();
    // id alone identifies a row.
    clause.and(id.eq(model.id));
    return clause;
  }
}
