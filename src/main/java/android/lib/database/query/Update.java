/*
 * Builds an UPDATE statement from a table list, a comma-separated SET list and an optional WHERE
 * clause. Each set() either binds its value as a ? placeholder and appends it to the parameter
 * list, or writes it into the SQL text directly. where() then appends the predicate's values after
 * those values. build() formats UPDATE, the tables and the assignments, and adds WHERE when one
 * has been set.
 */
package android.lib.database.query;

import android.lib.database.predicate.Predicate;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE statement builder
 *
 */
public class Update extends QueryBuilder {
    private static final String UPDATE      = "UPDATE %1$s SET %2$s";
    private static final String SET         = "%1$s = %2$s";
    private static final String WHERE       = " WHERE %s";
    private static final String TABLE_ALIAS = "%1$s AS %2$s";
    private static final String PARAMETER   = "?";
    private static final String COMMA       = ", ";

    private final StringBuilder tableBuilder = new StringBuilder();
    private final StringBuilder setBuilder   = new StringBuilder();
    private final List<Object> parameters    = new ArrayList<>();

    private String whereClause;
    /** How many parameters, at the end of the list, came from where(). */
    private int whereParameterCount;

    protected Update() {
    }

    public Update table(Class<?> table) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(getTableName(table));

        return this;
    }

    public Update table(String table) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(table);

        return this;
    }

    public Update table(Class<?> table, String alias) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(String.format(TABLE_ALIAS, getTableName(table), alias));

        return this;
    }

    public Update table(String table, String alias) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(String.format(TABLE_ALIAS, table, alias));

        return this;
    }

    /**
     * Binds the value as a parameter, the same as passing false for isIdentifier.
     */
    public Update set(String column, Object value) {
        return set(column, value, false);
    }

    /**
     * With isIdentifier, the value's toString text goes into the SQL and no parameter is added, so
     * set("n", "n + 1", true) gives n = n + 1. Otherwise set("n", 5) gives n = ? and appends 5. A
     * null value with isIdentifier throws NullPointerException when toString is called.
     */
    public Update set(String column, Object value, boolean isIdentifier) {
        if (setBuilder.length() > 0) {
            setBuilder.append(COMMA);
        }

        if (isIdentifier) {
            setBuilder.append(String.format(SET, column, value.toString()));
        } else {
            setBuilder.append(String.format(SET, column, PARAMETER));

            parameters.add(value);
        }

        return this;
    }

    /**
     * Predicate parameters are appended after those from set(), matching SET before WHERE in the
     * SQL, so every set() must come before where(). A later call replaces the clause and the
     * earlier predicate's parameters.
     */
    public Update where(Predicate predicate) {
        this.whereClause = String.format(WHERE, predicate.toString());
        // Removes the previous where() values from the end of the list. The count is zero on the
        // first call, so nothing is removed. For example, setting a to 1 and then calling where()
        // with x gives [1, x]; a second where() with y removes x and gives [1, y].
        this.parameters.subList(this.parameters.size() - whereParameterCount, this.parameters.size()).clear();
        this.whereParameterCount = predicate.getParameters().size();
        this.parameters.addAll(predicate.getParameters());
        return this;
    }

    @Override
    public Query build() {
        // With no set() call the assignment slot is empty, giving UPDATE t SET followed by
        // nothing.
        StringBuilder builder = new StringBuilder(String.format(UPDATE,
                tableBuilder.toString(),
                setBuilder.toString()));

        if (!TextUtils.isEmpty(whereClause)) {
            builder.append(whereClause);
        }

        // The Query keeps this builder's own list, not a copy.
        return new Query(builder.toString(), parameters);
    }
}
