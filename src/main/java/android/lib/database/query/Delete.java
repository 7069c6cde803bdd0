/*
 * Builds a DELETE statement from a comma-separated table list and an optional WHERE clause, then
 * formats them in build(). Each from() overload appends one table entry, with or without an alias.
 * where() stores the predicate text and its parameters, and build() joins the pieces into a Query.
 * For example, from("a").from("b", "x") followed by where(p) yields DELETE FROM a, b AS x WHERE
 * and then the predicate text.
 */
package android.lib.database.query;

import android.lib.database.predicate.Predicate;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DELETE statement builder
 *
 */
public class Delete extends QueryBuilder {
    private static final String DELETE      = "DELETE FROM %s";
    private static final String WHERE       = " WHERE %s";
    private static final String TABLE_ALIAS = "%1$s AS %2$s";
    private static final String COMMA       = ", ";

    /**
     * Holds the table list. A separator is added only when the list already has text, so the first
     * entry gets no leading comma.
     */
    private final StringBuilder tableBuilder = new StringBuilder();
    private final List<Object> parameters    = new ArrayList<>();

    private String whereClause;

    protected Delete() {
    }

    public Delete from(Class<?> table) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(getTableName(table));

        return this;
    }

    public Delete from(String table) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(table);

        return this;
    }

    public Delete from(Class<?> table, String alias) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        // Yields the table name, AS and the alias, for example t AS x.
        tableBuilder.append(String.format(TABLE_ALIAS, getTableName(table), alias));

        return this;
    }

    public Delete from(String table, String alias) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(String.format(TABLE_ALIAS, table, alias));

        return this;
    }

    /**
     * A later call replaces this clause text and its parameters, so they line up with its
     * placeholders.
     */
    public Delete where(Predicate predicate) {
        this.whereClause = String.format(WHERE, predicate.toString());
        this.parameters.clear();
        this.parameters.addAll(predicate.getParameters());
        return this;
    }

    @Override
    public Query build() {
        // With no from() call the table list is empty, so the text is DELETE FROM followed by a
        // space and nothing after it.
        StringBuilder builder = new StringBuilder(String.format(DELETE, tableBuilder.toString()));

        if (!TextUtils.isEmpty(whereClause)) {
            builder.append(whereClause);
        }

        // The Query keeps this builder's parameter list itself, so a later where() on this builder
        // also changes that Query's parameters.
        return new Query(builder.toString(), parameters);
    }
}
