package android.lib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.lib.database.predicate.Predicate;
import android.lib.database.query.Insert;
import android.lib.database.query.Query;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lightweight wrapper for the more useful {@code SQLiteDatabase}.
 *
 */
public class Database {
    /**
     * Private instance of {@code SQLiteDatabase} that this class is wrapping.
     */
    private final SQLiteDatabase database;

    /**
     * Default constructor.
     * <p>
     * Note that {@code Database} objects normally should not be explicitly
     * constructed by the user. Use the {@code newInstance} factory methods instead
     * for the most flexibility.
     * </p>
     *
     * @param database Non-{@code null} {@code SQLiteDatabase}.
     */
    protected Database(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Constructs a new {@code Database} object from an underlying
     * {@link SQLiteDatabase} instance.
     * 
     * @param context       Application context for this {@code Database}
     *                      instance's {@link android.database.sqlite.SQLiteOpenHelper
     *                      SQLiteOpenHelper}.
     * @param name          Name of the database file.
     * @param version       Database schema version number.
     * @param tables        List of classes that represent database tables.
     *                      Preconditions for each table are checked at the time of
     *                      database construction.
     */
    protected Database(Context context, String name, int version, Class<?>... tables) {
        // Opening for writing runs the helper's onCreate when the database file does not exist
        // yet, so table classes are checked and created here.
        this(DatabaseOpenHelper.newInstance(context, name, version, tables).getWritableDatabase());
    }

    /**
     * Constructs a new {@code Database} object from an underlying
     * {@link SQLiteDatabase} instance.
     * 
     * @param context       Application context for this {@code Database}
     *                      instance's {@link android.database.sqlite.SQLiteOpenHelper
     *                      SQLiteOpenHelper}.
     * @param name          Name of the database file.
     * @param tables        List of classes that represent database tables.
     *                      Preconditions for each table are checked at the time of
     *                      database construction.
     */
    protected Database(Context context, String name, Class<?>... tables) {
        // Without a version, the helper uses the app's versionCode as the schema version.
        this(DatabaseOpenHelper.newInstance(context, name, tables).getWritableDatabase());
    }

    /**
     * Constructs a new {@code Database} object from an underlying
     * {@link SQLiteDatabase} instance.
     * 
     * @param context       Application context for this {@code Database}
     *                      instance's {@link android.database.sqlite.SQLiteOpenHelper
     *                      SQLiteOpenHelper}.
     * @param version       Database schema version number.
     * @param tables        List of classes that represent database tables.
     *                      Preconditions for each table are checked at the time of
     *                      database construction.
     */
    protected Database(Context context, int version, Class<?>... tables) {
        // Without a name, the helper uses the app package name as the database file name.
        this(DatabaseOpenHelper.newInstance(context, version, tables).getWritableDatabase());
    }

    /**
     * Constructs a new {@code Database} object from an underlying
     * {@link SQLiteDatabase} instance.
     * 
     * @param context       Application context for this {@code Database}
     *                      instance's {@link android.database.sqlite.SQLiteOpenHelper
     *                      SQLiteOpenHelper}.
     * @param tables        List of classes that represent database tables.
     *                      Preconditions for each table are checked at the time of
     *                      database construction.
     */
    protected Database(Context context, Class<?>... tables) {
        // Uses both defaults: package name as file name and versionCode as schema version.
        this(DatabaseOpenHelper.newInstance(context, tables).getWritableDatabase());
    }

    /**
     * Creates a new {@code Database} object from an underlying
     * {@link SQLiteDatabase} instance.
     * 
     * @param context       Application context for this {@code Database}
     *                      instance's {@link android.database.sqlite.SQLiteOpenHelper
     *                      SQLiteOpenHelper}.
     * @param name          Name of the database file.
     * @param version       Database schema version number.
     * @param tables        List of classes that represent database tables.
     *                      Preconditions for each table are checked at the time of
     *                      database construction.
     * @return Newly constructed {@code Database} object.
     */
    public static Database newInstance(Context context, String name, int version, Class<?>... tables) {
        return new Database(context, name, version, tables);
    }

    /**
     * Creates a new {@code Database} object from an underlying
     * {@link SQLiteDatabase} instance.
     * 
     * @param context       Application context for this {@code Database}
     *                      instance's {@link android.database.sqlite.SQLiteOpenHelper
     *                      SQLiteOpenHelper}.
     * @param name          Name of the database file.
     * @param tables        List of classes that represent database tables.
     *                      Preconditions for each table are checked at the time of
     *                      database construction.
     * @return Newly constructed {@code Database} object.
     */
    public static Database newInstance(Context context, String name, Class<?>... tables) {
        return new Database(context, name, tables);
    }

    /**
     * Creates a new {@code Database} object from an underlying
     * {@link SQLiteDatabase} instance.
     * 
     * @param context       Application context for this {@code Database}
     *                      instance's {@link android.database.sqlite.SQLiteOpenHelper
     *                      SQLiteOpenHelper}.
     * @param version       Database schema version number.
     * @param tables        List of classes that represent database tables.
     *                      Preconditions for each table are checked at the time of
     *                      database construction.
     * @return Newly constructed {@code Database} object.
     */
    public static Database newInstance(Context context, int version, Class<?>... tables) {
        return new Database(context, version, tables);
    }

    /**
     * Creates a new {@code Database} object from an underlying
     * {@link SQLiteDatabase} instance.
     * 
     * @param context       Application context for this {@code Database}
     *                      instance's {@link android.database.sqlite.SQLiteOpenHelper
     *                      SQLiteOpenHelper}.
     * @param tables        List of classes that represent database tables.
     *                      Preconditions for each table are checked at the time of
     *                      database construction.
     * @return Newly constructed {@code Database} object.
     */
    public static Database newInstance(Context context, Class<?>... tables) {
        return new Database(context, tables);
    }

    /**
     * Uses the specified application context to create database tables.
     * <p>
     * Tables are only created and not dropped.
     * </p>
     * 
     * @param context       Context from which to create the database.
     * @param tables        Tables to create or validate.
     */
    public static void createTables(Context context, Class<?>... tables) {
        // Opening runs onCreate only for a new database file. For an existing file at the same
        // version no table is created. A version change reaches onUpgrade, which creates nothing.
        newInstance(context, tables).close();
    }

    /**
     * Convenience method to close the database connection.
     */
    public void close() {
        // Closing twice is harmless, because an already closed database is skipped.
        if (this.database.isOpen()) {
            // An open transaction is ended without being marked successful, so its changes are
            // rolled back.
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
            this.database.close();
        }
    }

    /**
     * Convenience method to commit the current transaction.
     */
    public void commit() {
        // With no transaction in progress this does nothing; only a closed database throws.
        if (this.database.isOpen()) {
            if (this.database.inTransaction()) {
                // Marking success before ending is what makes endTransaction commit instead of
                // rolling back.
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
            }
        } else {
            throw new IllegalStateException("Database has been closed");
        }
    }

    /**
     * Convenience method to rollback the current transaction.
     */
    public void rollback() {
        if (this.database.isOpen()) {
            // Ending without setTransactionSuccessful rolls the transaction back; with none in
            // progress this does nothing.
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        } else {
            throw new IllegalStateException("Database has been closed");
        }
    }

    /**
     * Convenience method to begin a transaction.
     */
    public void beginTransaction() {
        if (this.database.isOpen()) {
            // Each call must be paired with commit or rollback.
            this.database.beginTransaction();
        } else {
            throw new IllegalStateException("Database has been closed");
        }
    }

    /**
     * Executes a SQL query and returns a list of all rows cast to an instance of
     * {@code T}.
     *
     * @param query         Select {@link Query} to execute.
     * @param mapper        Function that maps a database row to the
     *                      specified type.
     * @return List data-rows cast as instances of {@code T}.
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws UnsupportedTypeException
     * @throws SQLException
     */
    public <T> List<T> execute(Query query, RowMapper<T> mapper)
            throws IllegalAccessException, InstantiationException, UnsupportedTypeException, SQLException {
        List<T> rows = new ArrayList<T>();
        // Parameters are bound as strings; null means the query has none.
        Cursor cursor = this.database.rawQuery(query.getRawSQL(), getParameters(query));
        // Rows are mapped in cursor order, so the list keeps the query's ordering. The cursor is
        // closed even when the mapper throws.
        try {
            while (cursor.moveToNext()) {
                rows.add(mapper.mapRow(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * Executes a SQL {@code SELECT} statement by id
     *
     * @param table         Table to select from.
     * @param idColumn      Name of the id column.
     * @param value         Value the id must match
     * @return Single row cast as an instance of {@code T}.
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws UnsupportedTypeException
     * @throws SQLException
     */
    public <T> T selectById(Class<T> table, String idColumn, int value)
            throws IllegalAccessException, InstantiationException, UnsupportedTypeException, SQLException {
        List<T> rows = execute(Query.select().columns().from(table).where(
                Predicate.equalTo(idColumn, value, false, true)).build(), new RowMapper<T>(table));
        // Null when no row matches; if several match, only the first is returned.
        return rows.isEmpty() ? null : rows.get(0);
    }


    /**
     * Executes a SQL {@code INSERT} statement using the contents of the specified
     * instance.
     *
     * @param self          Object containing the row data to insert into the
     *                      database.
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws UnsupportedTypeException
     * @throws SQLException
     */
    public <T> void insert(T self)
            throws IllegalAccessException, InstantiationException, UnsupportedTypeException, SQLException {
        @SuppressWarnings("unchecked")
        Class<T> clazz = (Class<T>)self.getClass();
        Insert insert = Query.insert().into(clazz);
        // Public fields include inherited ones and declared fields include private ones. The set
        // merges both and drops the public fields that appear in each.
        Set<Field> fields = new HashSet<Field>();
        for (Field field : clazz.getFields()) {
            fields.add(field);
        }
        for (Field field : clazz.getDeclaredFields()) {
            fields.add(field);
        }
        for (Field field : fields) {
            // Needed to read private or protected fields reflectively.
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            // Auto-increment columns are left out so SQLite assigns their value. Fields without
            // Column are never stored.
            if (column != null && !column.autoIncrement()) {
                // An empty Column value means the field name is the column name, the same fallback
                // DatabaseOpenHelper uses when creating the table.
                insert.set(TextUtils.isEmpty(column.value())
                        ? field.getName()
                        : column.value(), getColumnValue(self, field));
            }
        }
        execute(insert.build());
    }

    /**
     * Executes a SQL {@code DELETE} statement by id
     *
     * @param table         Table to delete from.
     * @param idColumn      Name of the id column.
     * @param value         Value the id must match
     * @throws SQLException
     */
    public <T> void deleteById(Class<T> table, String idColumn, int value)
            throws SQLException {
        execute(Query.delete().from(table).where(Predicate.equalTo(idColumn, value, false, true)).build());
    }

    /**
     * Executes a SQL query with no expected result (should not be a
     * {@code SELECT} statement).
     *
     * @param query         {@link Query} to execute.
     * @throws SQLException
     */
    public void execute(Query query)
            throws SQLException {
        // Parameters are bound as they are: a Boolean as 1 or 0, a byte[] as a blob, numbers as
        // numbers. The single-argument execSQL is used when there are none.
        Object[] parameters = query.getParameters().isEmpty() ? null : query.getParameters().toArray();
        if (parameters == null) {
            this.database.execSQL(query.getRawSQL());
        } else {
            this.database.execSQL(query.getRawSQL(), parameters);
        }
    }

    /**
     * Retrieves the argument values from a given query.
     *
     * @param query         Query from which to retrieve the parameters.
     * @return Non-{@code null} array of query arguments if any are present;
     *         {@code null} otherwise.
     */
    private static String[] getParameters(Query query) {
        // Null instead of an empty array lets callers pick the overload without parameters;
        // rawQuery also accepts null.
        final String[] parameters = query.getParameters().isEmpty()
                ? null
                : new String[query.getParameters().size()];
        if (parameters != null) {
            // Walks backwards but writes by index, so parameter order is preserved.
            for (int i = query.getParameters().size(); --i >= 0;) {
                final Object parameter = query.getParameters().get(i);
                // Null parameters stay null. Others are bound through their toString form, e.g.
                // Integer 42 becomes "42".
                parameters[i] = parameter == null
                        ? null
                        : parameter.toString();
            }
        }
        return parameters;
    }

    /**
     * Gets the value from the field of the specified instance suitable for database
     * storage.
     *
     * @param self  Object which to obtain the value from.
     * @param field Field to extract the value from.
     * @return the value from the field of the specified instance
     *         suitable for database storage.
     * @throws UnsupportedTypeException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    private static <T> Object getColumnValue(T self, Field field)
            throws UnsupportedTypeException, IllegalAccessException, InstantiationException {
        // The field type drives the check only when no converter is present.
        final Class<?> type = field.getType();
        UseConverter converter = field
                .getAnnotation(UseConverter.class);
        // Supported plain types are returned as read. Primitives come back boxed, e.g. an int
        // field yields an Integer.
        if (converter == null) {
            if (type.equals(boolean.class) || type.equals(Boolean.class)) {
                return field.get(self);
            } else if (type.equals(byte.class) || type.equals(Byte.class)) {
                return field.get(self);
            } else if (type.equals(byte[].class) || type.equals(Byte[].class)) {
                return toBlob(field.get(self));
            } else if (type.equals(double.class) || type.equals(Double.class)) {
                return field.get(self);
            } else if (type.equals(float.class) || type.equals(Float.class)) {
                return field.get(self);
            } else if (type.equals(int.class) || type.equals(Integer.class)) {
                return field.get(self);
            } else if (type.equals(long.class) || type.equals(Long.class)) {
                return field.get(self);
            } else if (type.equals(short.class) || type.equals(Short.class)) {
                return field.get(self);
            } else if (type.equals(String.class)) {
                return field.get(self);
            }
        } else {
            // With a converter, the converter's declared type is checked instead of the field's.
            // The field itself may then be any type the converter accepts, such as a Date stored
            // as a long.
            final Class<?> fromType = converter.type();
            if (fromType.equals(boolean.class) || fromType.equals(Boolean.class)) {
                // A new converter instance is created per call, so converters need an accessible
                // no-argument constructor.
                return converter.value().newInstance().toDatabase(field.get(self));
            } else if (fromType.equals(byte.class) || fromType.equals(Byte.class)) {
                return converter.value().newInstance().toDatabase(field.get(self));
            } else if (fromType.equals(byte[].class) || fromType.equals(Byte[].class)) {
                return toBlob(converter.value().newInstance().toDatabase(field.get(self)));
            } else if (fromType.equals(double.class) || fromType.equals(Double.class)) {
                return converter.value().newInstance().toDatabase(field.get(self));
            } else if (fromType.equals(float.class) || fromType.equals(Float.class)) {
                return converter.value().newInstance().toDatabase(field.get(self));
            } else if (fromType.equals(int.class) || fromType.equals(Integer.class)) {
                return converter.value().newInstance().toDatabase(field.get(self));
            } else if (fromType.equals(long.class) || fromType.equals(Long.class)) {
                return converter.value().newInstance().toDatabase(field.get(self));
            } else if (fromType.equals(short.class) || fromType.equals(Short.class)) {
                return converter.value().newInstance().toDatabase(field.get(self));
            } else if (fromType.equals(String.class)) {
                return converter.value().newInstance().toDatabase(field.get(self));
            }
        }
        // Reached for any type outside the list, with or without a converter. The same list
        // decides the column type in DatabaseOpenHelper.
        throw new UnsupportedTypeException(
                String.format("%s is not of SQLite-compatible type", field.getName()));
    }

    /**
     * Unboxes a {@code Byte[]} into the {@code byte[]} that is bound as a blob; SQLite would
     * otherwise store the array's toString text. Other values are returned as they are.
     */
    private static Object toBlob(Object value) {
        if (!(value instanceof Byte[])) {
            return value;
        }
        final Byte[] boxed = (Byte[]) value;
        final byte[] blob = new byte[boxed.length];
        for (int i = 0; i < boxed.length; i++) {
            blob[i] = boxed[i];
        }
        return blob;
    }
}
