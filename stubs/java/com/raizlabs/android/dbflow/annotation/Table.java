// Stand-in for DBFlow 4's @Table (not served by any registry): marks a model class as a table of the
// named database. Nothing reads it at run time; the app's *_Table ModelAdapters do the mapping.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Table {

    Class<?> database();
}
