// Stand-in for DBFlow 4's SQLite query entry point (not served by any registry):
// SQLite.select().from(Model.class).where(...).and(...) builds a SELECT whose values are bound as
// parameters; selectCountOf() builds SELECT COUNT(*) for hasData.
package com.raizlabs.android.dbflow.sql.language;

public class SQLite {

    public static Select select() {
        return new Select(false);
    }

    public static Select selectCountOf() {
        return new Select(true);
    }
}
