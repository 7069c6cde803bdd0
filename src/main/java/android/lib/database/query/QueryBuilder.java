/*
 * Base for the statement builders, with a shared lookup that maps an entity class to its table
 * name.
 */
package android.lib.database.query;

import android.lib.database.Table;
import android.text.TextUtils;

/**
 * QueryBuilder base class
 *
 */
public abstract class QueryBuilder {

    protected QueryBuilder() {
    }

    public abstract Query build();

    protected static String getTableName(Class<?> table) {
        Table annotation = table.getAnnotation(Table.class);
        // Returns null when there is no Table annotation, the class's simple name when the value
        // is empty, and otherwise the value.
        return (annotation == null) ? null : (TextUtils.isEmpty(annotation.value()) ? table.getSimpleName() : annotation.value());
    }
}
