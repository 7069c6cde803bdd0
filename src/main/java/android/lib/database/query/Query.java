/*
 * Pairs a SQL string with its positional parameters, and offers static entry points that each
 * return a fresh builder.
 */
package android.lib.database.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SELECT, UPDATE, INSERT or DELETE statement representing a SQL query with its
 * parameters.
 *
 */
public class Query {
    private final List<Object> parameters;

    protected String rawSQL;

    public Query(String rawSQL, Object... args) {
        this.rawSQL = rawSQL;
        // Arrays.asList returns a fixed-size list backed by args, so calling add or remove on
        // these parameters throws.
        this.parameters = Arrays.asList(args);
    }

    public Query(String rawSQL, List<Object> parameters) {
        this.rawSQL = rawSQL;
        // The list is kept as passed rather than copied, so a builder's own list stays shared with
        // the Query it builds.
        this.parameters = parameters;
    }

    protected Query() {
        this.parameters = new ArrayList<>();
    }

    public String getRawSQL() {
        return rawSQL;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public static Select select() {
        return new Select();
    }

    public static Update update() {
        return new Update();
    }

    public static Insert insert() {
        return new Insert();
    }

    public static Delete delete() {
        return new Delete();
    }
}
