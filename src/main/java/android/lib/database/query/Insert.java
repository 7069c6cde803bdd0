/*
 * Builds an INSERT statement for one row. Each set() appends a column name, a ? placeholder and
 * its value in matching positions, and build() formats the table, column and placeholder lists
 * into the statement. For example, into("t").set("a", 1).set("b", 2) gives INSERT INTO t (a, b)
 * VALUES (?, ?) with parameters [1, 2].
 */
package android.lib.database.query;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT statement builder
 *
 */
public class Insert extends QueryBuilder {
    private static final String INSERT    = "INSERT INTO %1$s (%2$s) VALUES (%3$s)";
    private static final String PARAMETER = "?";
    private static final String COMMA     = ", ";

    private final StringBuilder tableBuilder     = new StringBuilder();
    private final StringBuilder columnBuilder    = new StringBuilder();
    private final StringBuilder parameterBuilder = new StringBuilder();
    private final List<Object> parameters        = new ArrayList<>();

    protected Insert() {
    }

    public Insert into(Class<?> table) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(getTableName(table));

        return this;
    }

    public Insert into(String table) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(table);

        return this;
    }

    public Insert set(String column, Object value) {
        // Columns and placeholders always grow together, so checking the column list alone decides
        // the comma for both and keeps the two lists the same length.
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
            parameterBuilder.append(COMMA);
        }

        columnBuilder.append(column);
        parameterBuilder.append(PARAMETER);

        parameters.add(value);

        return this;
    }

    @Override
    public Query build() {
        StringBuilder builder = new StringBuilder(String.format(INSERT,
                tableBuilder.toString(),
                columnBuilder.toString(),
                parameterBuilder.toString()));

        return new Query(builder.toString(), parameters);
    }
}
