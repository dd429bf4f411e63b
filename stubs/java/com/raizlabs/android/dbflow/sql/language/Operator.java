// Stand-in for DBFlow 4's Operator (not served by any registry): `column`=? with its value bound.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class Operator implements SQLOperator {

    private final String column;
    private final Object value;

    /** The condition quotedColumn = value. */
    public Operator(String quotedColumn, Object value) {
        this.column = quotedColumn;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        sql.append(column).append("=?");
        args.add(value);
    }
}
