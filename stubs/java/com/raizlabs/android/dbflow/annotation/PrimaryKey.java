// Stand-in for DBFlow 4's @PrimaryKey (not served by any registry): marks a field as the table's key.
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
