// Stand-in for DBFlow 4's Select (not served by any registry): a SELECT * or SELECT COUNT(*) that
// from(...) turns into a query on one model's table.
package com.raizlabs.android.dbflow.sql.language;

public class Select {

    private final boolean count;

    Select(boolean count) {
        this.count = count;
    }

    public <T> Where<T> from(Class<T> table) {
        return new Where<>(table, count);
    }
}
