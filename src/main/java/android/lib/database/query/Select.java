/*
 * Builds a SELECT statement from separate pieces: a column list, a table list that also carries
 * JOIN text, and optional WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET clauses. The builder
 * methods can be called in any order, because build() assembles the pieces in a fixed SQL order.
 * Only where() and having() add parameters. They share one list, with the where() values at the
 * front and the having() values at the back, and two counters track how many of each there are.
 */
package android.lib.database.query;

import android.lib.database.predicate.Predicate;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT statement builder
 *
 */
public class Select extends QueryBuilder {
    private static final String SELECT               = "SELECT %1$s FROM %2$s";
    private static final String WHERE                = " WHERE %s";
    private static final String GROUP_BY             = " GROUP BY %s";
    private static final String HAVING               = " HAVING %s";
    private static final String ORDER_BY             = " ORDER BY %s";
    private static final String LIMIT                = " LIMIT %s";
    private static final String OFFSET               = " OFFSET %s";
    private static final String COLUMN_ALIAS         = "%1$s AS %2$s";
    private static final String COLUMN_ALL           = "*";
    private static final String TABLE_ALIAS          = "%1$s AS %2$s";
    private static final String JOIN                 = " JOIN %1$s ON %2$s";
    private static final String JOIN_LEFT            = " LEFT JOIN %1$s ON %2$s";
    private static final String JOIN_RIGHT           = " RIGHT JOIN %1$s ON %2$s";
    private static final String JOIN_ALIAS           = " JOIN %1$s AS %2$s ON %3$s";
    private static final String JOIN_LEFT_ALIAS      = " LEFT JOIN %1$s AS %2$s ON %3$s";
    private static final String JOIN_RIGHT_ALIAS     = " RIGHT JOIN %1$s AS %2$s ON %3$s";
    private static final String AGGREGATION_AVERAGE  = "AVG(%1$s) AS %2$s";
    private static final String AGGREGATION_COUNT    = "COUNT(%1$s) AS %2$s";
    private static final String AGGREGATION_MAXIMUM  = "MAX(%1$s) AS %2$s";
    private static final String AGGREGATION_MINIMUM  = "MIN(%1$s) AS %2$s";
    private static final String AGGREGATION_SUMMATION= "SUM(%1$s) AS %2$s";
    private static final String DISTINCT             = "DISTINCT %s";
    private static final String DESCENDING           = "%s DESC";
    private static final String COMMA                = ", ";

    /**
     * Column entries from columns(), column() and the aggregate methods, comma-separated in call
     * order.
     */
    private final StringBuilder columnBuilder = new StringBuilder();
    /**
     * Holds from() entries separated by commas, plus join clauses that carry their own leading
     * space, so each join attaches to whatever entry comes before it.
     */
    private final StringBuilder tableBuilder  = new StringBuilder();
    private final StringBuilder orderBuilder  = new StringBuilder();
    private final List<Object> parameters     = new ArrayList<>();

    private String whereClause;
    private String groupByClause;
    private String havingClause;
    private String limitClause;
    private String offsetClause;
    /** How many parameters, at the start of the list, came from where(), and at its end from having(). */
    private int whereParameterCount;
    private int havingParameterCount;

    /**
     * Read only in build(), where DISTINCT prefixes the whole column list rather than a single
     * column.
     */
    private boolean isDistinct;

    protected Select() {
    }

    /**
     * Appends the * wildcard as one entry, so columns().column("a", "b") yields *, a AS b.
     */
    public Select columns() {
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
        }

        columnBuilder.append(COLUMN_ALL);

        return this;
    }

    /**
     * Each argument becomes its own entry. A call with no arguments adds nothing and no comma.
     */
    public Select columns(String... columns) {
        for (String column : columns) {
            if (columnBuilder.length() > 0) {
                columnBuilder.append(COMMA);
            }

            columnBuilder.append(column);
        }

        return this;
    }

    public Select column(String column, String alias) {
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
        }

        columnBuilder.append(String.format(COLUMN_ALIAS, column, alias));

        return this;
    }

    public Select count(String column, String alias) {
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
        }

        columnBuilder.append(String.format(AGGREGATION_COUNT, column, alias));

        return this;
    }

    /**
     * Counts all rows, giving COUNT(*) AS alias.
     */
    public Select count(String alias) {
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
        }

        columnBuilder.append(String.format(AGGREGATION_COUNT, COLUMN_ALL, alias));

        return this;
    }

    public Select average(String column, String alias) {
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
        }

        columnBuilder.append(String.format(AGGREGATION_AVERAGE, column, alias));

        return this;
    }

    public Select min(String column, String alias) {
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
        }

        columnBuilder.append(String.format(AGGREGATION_MINIMUM, column, alias));

        return this;
    }

    public Select max(String column, String alias) {
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
        }

        columnBuilder.append(String.format(AGGREGATION_MAXIMUM, column, alias));

        return this;
    }

    public Select sum(String column, String alias) {
        if (columnBuilder.length() > 0) {
            columnBuilder.append(COMMA);
        }

        columnBuilder.append(String.format(AGGREGATION_SUMMATION, column, alias));

        return this;
    }

    public Select distinct() {
        isDistinct = true;

        return this;
    }

    /**
     * Each class goes through getTableName, so from(A.class, B.class) gives the two annotated
     * table names joined by a comma.
     */
    public Select from(Class<?>... tables) {
        for (Class<?> table : tables) {
            if (tableBuilder.length() > 0) {
                tableBuilder.append(COMMA);
            }

            tableBuilder.append(getTableName(table));
        }

        return this;
    }

    public Select from(String... tables) {
        for (String table : tables) {
            if (tableBuilder.length() > 0) {
                tableBuilder.append(COMMA);
            }

            tableBuilder.append(table);
        }

        return this;
    }

    public Select from(Class<?> table, String alias) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(String.format(TABLE_ALIAS, getTableName(table), alias));

        return this;
    }

    public Select from(String table, String alias) {
        if (tableBuilder.length() > 0) {
            tableBuilder.append(COMMA);
        }

        tableBuilder.append(String.format(TABLE_ALIAS, table, alias));

        return this;
    }

    public Select join(Class<?> table, Predicate predicate) {
        // No comma is added before a join, so from("a").join("b", p) yields a JOIN b ON followed
        // by the predicate text.
        tableBuilder.append(String.format(JOIN, getTableName(table), predicate.toString()));

        return this;
    }

    public Select join(String table, Predicate predicate) {
        tableBuilder.append(String.format(JOIN, table, predicate.toString()));

        return this;
    }

    public Select join(Class<?> table, String alias, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_ALIAS, getTableName(table), alias, predicate.toString()));

        return this;
    }

    public Select join(String table, String alias, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_ALIAS, table, alias, predicate.toString()));

        return this;
    }

    public Select leftJoin(Class<?> table, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_LEFT, getTableName(table), predicate.toString()));

        return this;
    }

    public Select leftJoin(String table, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_LEFT, table, predicate.toString()));

        return this;
    }

    public Select leftJoin(Class<?> table, String alias, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_LEFT_ALIAS, getTableName(table), alias, predicate.toString()));

        return this;
    }

    public Select leftJoin(String table, String alias, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_LEFT_ALIAS, table, alias, predicate.toString()));

        return this;
    }

    public Select rightJoin(Class<?> table, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_RIGHT, getTableName(table), predicate.toString()));

        return this;
    }

    public Select rightJoin(String table, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_RIGHT, table, predicate.toString()));

        return this;
    }

    public Select rightJoin(Class<?> table, String alias, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_RIGHT_ALIAS, getTableName(table), alias, predicate.toString()));

        return this;
    }

    public Select rightJoin(String table, String alias, Predicate predicate) {
        tableBuilder.append(String.format(JOIN_RIGHT_ALIAS, table, alias, predicate.toString()));

        return this;
    }

    /**
     * build() always places WHERE before HAVING, so its parameters are kept ahead of those of
     * having(). A later call replaces the clause and the earlier predicate's parameters.
     */
    public Select where(Predicate predicate) {
        whereClause = String.format(WHERE, predicate.toString());
        // Removes the previous where() values from the front of the list. The count starts at
        // zero, so nothing is removed on the first call.
        parameters.subList(0, whereParameterCount).clear();
        whereParameterCount = predicate.getParameters().size();
        // For example, having() with one value gives [h]; where() with two values then gives [w1,
        // w2, h]; a second where() with one value removes two and gives [w, h].
        parameters.addAll(0, predicate.getParameters());

        return this;
    }

    public Select groupBy(String... columns) {
        // Built fresh on each call, so a later groupBy() replaces the earlier column list instead
        // of adding to it.
        StringBuilder cb = new StringBuilder();
        for (String column : columns) {
            if (cb.length() > 0) {
                cb.append(COMMA);
            }

            cb.append(column);
        }

        groupByClause = String.format(GROUP_BY, cb.toString());

        return this;
    }

    /**
     * Its parameters follow those of where(); a later call replaces them as there.
     */
    public Select having(Predicate predicate) {
        havingClause = String.format(HAVING, predicate.toString());
        // Removes the previous having() values from the end of the list. Nothing is removed on the
        // first call because the count starts at zero, and where() only inserts at the front, so
        // these values stay last.
        parameters.subList(parameters.size() - havingParameterCount, parameters.size()).clear();
        havingParameterCount = predicate.getParameters().size();
        parameters.addAll(predicate.getParameters());

        return this;
    }

    /**
     * Unlike groupBy(), order entries build up across calls, so orderBy("a") then orderBy("b",
     * true) gives ORDER BY a, b DESC.
     */
    public Select orderBy(String... columns) {
        for (String column : columns) {
            if (orderBuilder.length() > 0) {
                orderBuilder.append(COMMA);
            }

            orderBuilder.append(column);
        }

        return this;
    }

    /**
     * Ascending columns go through orderBy(String...) with a single argument, which adds no
     * direction keyword.
     */
    public Select orderBy(String column, boolean descending) {
        if (descending) {
            if (orderBuilder.length() > 0) {
                orderBuilder.append(COMMA);
            }

            orderBuilder.append(String.format(DESCENDING, column));

            return this;
        }

        return orderBy(column);
    }

    public Select limit(int limit) {
        // The number is written into the SQL text rather than bound as a parameter, and a later
        // call replaces the clause.
        limitClause = String.format(LIMIT, String.valueOf(limit));
        return this;
    }

    public Select offset(int offset) {
        // Like limit(), the value is written into the text and replaced by any later call. build()
        // places it after LIMIT when both are set.
        offsetClause = String.format(OFFSET, String.valueOf(offset));
        return this;
    }

    @Override
    public Query build() {
        // With distinct() and columns a and b, the head reads SELECT DISTINCT a, b FROM t. If no
        // column method was called, the column slot is empty.
        StringBuilder builder = new StringBuilder(String.format(SELECT,
                isDistinct ? String.format(DISTINCT, columnBuilder.toString()) : columnBuilder.toString(),
                tableBuilder.toString()));

        if (!TextUtils.isEmpty(whereClause)) {
            builder.append(whereClause);
        }

        if (!TextUtils.isEmpty(groupByClause)) {
            builder.append(groupByClause);
        }

        if (!TextUtils.isEmpty(havingClause)) {
            builder.append(havingClause);
        }

        // ORDER BY is kept as an accumulating builder rather than a stored clause, so its presence
        // is tested by length.
        if (orderBuilder.length() > 0) {
            builder.append(String.format(ORDER_BY, orderBuilder.toString()));
        }

        if (!TextUtils.isEmpty(limitClause)) {
            builder.append(limitClause);
        }

        if (!TextUtils.isEmpty(offsetClause)) {
            builder.append(offsetClause);
        }

        // The returned Query shares this builder's parameter list, so a later where() or having()
        // on this builder also changes that Query's parameters.
        return new Query(builder.toString(), parameters);
    }
}
