// Stand-in for DBFlow 4's SQLOperator (not served by any registry): a condition that writes its SQL
// with '?' placeholders and adds the values to bind, in order.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {

    void appendConditionToQuery(StringBuilder sql, List<Object> args);
}
