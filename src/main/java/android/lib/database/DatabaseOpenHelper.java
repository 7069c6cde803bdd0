package android.lib.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * {@code DatabaseOpenHelper} class to manage database creation (<i>NOTE:</i>
 * database upgrading is not supported).
 *
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
    /** {@code CREATE TABLE} statement format. **/
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS %s (%s)";
    /** Single-column {@code CREATE INDEX} statement format. **/
    private static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_%s_%s ON %s (%s)";
    /** Single-column unique {@code CREATE INDEX} statement format. **/
    private static final String CREATE_INDEX_UNIQUE = "CREATE UNIQUE INDEX IF NOT EXISTS idx_%s_%s ON %s (%s)";
    /** {@code PRIMARY KEY} keywords. **/
    private static final String PRIMARY_KEY ="PRIMARY KEY";
    /** {@code AUTOINCREMENT} keywords. **/
    private static final String AUTO_INCREMENT = "AUTOINCREMENT";
    /** {@code NOT NULL} keywords. **/
    private static final String NOT_NULL = "NOT NULL";
    /** {@code UNIQUE} keywords. **/
    private static final String UNIQUE = "UNIQUE";
    /** Separator for individual column statements in a {@code CREATE TABLE statement}. **/
    private static final String COLUMN_SEPARATOR = ", ";
    /** Separator for individual keywords within a column statement. **/
    private static final String SPACE = " ";
    /** {@code INTEGER} data type identifier. **/
    private static final String TYPE_INTEGER = "INTEGER";
    /** {@code REAL} data type identifier. **/
    private static final String TYPE_REAL = "REAL";
    /** {@code TEXT} data type identifier. **/
    private static final String TYPE_TEXT = "TEXT";
    /** {@code BLOB} data type identifier. **/
    private static final String TYPE_BLOB = "BLOB";
    /** Comparator for {@code CompositeIndex} using {@link CompositeIndex#order()} **/
    private static final Comparator<CompositeIndex> COMPOSITE_INDEX_COMPARATOR
    = new Comparator<CompositeIndex>() {
        @Override
        public int compare(CompositeIndex lhs, CompositeIndex rhs) {
            // Ascending by order, so a TreeMap using this comparator lists an index's columns
            // lowest order first.
            return lhs.order() - rhs.order();
        }
    };
    /** Comparator for {@code UniqueCompositeIndex} using {@link UniqueCompositeIndex#order()} **/
    private static final Comparator<UniqueCompositeIndex> UNIQUE_COMPOSITE_INDEX_COMPARATOR
    = new Comparator<UniqueCompositeIndex>() {
        @Override
        public int compare(UniqueCompositeIndex lhs, UniqueCompositeIndex rhs) {
            // Same ordering rule as for non-unique composite indexes.
            return lhs.order() - rhs.order();
        }
    };

    /** Arguments passed by the database constructor **/
    protected final Class<?>[] tables;

    /**
     * Constructs a new {@code DatabaseOpenHelper} object with an explicit name and
     * version.
     * @param context       Application context.
     * @param name          Name of the database.
     * @param version       Version of the database.
     * @param tables        {@code Class<?>} instance of the tables.
     */
    protected DatabaseOpenHelper(Context context, String name, int version, Class<?>... tables) {
        // The null cursor factory selects the default cursor.
        super(context, name, null, version);
        this.tables = tables;
    }

    /**
     * Prepares a new {@code DatabaseOpenHelper} object with an explicit name and
     * version.
     *
     * @param context       Application context.
     * @param name          Name of the database.
     * @param version       Version of the database.
     * @param tables        {@code Class<?>} instance of the tables.
     * @return Fully constructed {@code DatabaseOpenHelper}.
     */
    public static DatabaseOpenHelper newInstance(Context context,
                                                 String name,
                                                 int version,
                                                 Class<?>... tables) {
        return new DatabaseOpenHelper(context, name, version, tables);
    }

    /**
     * Prepares a new {@code DatabaseOpenHelper} object with a name equal to the
     * package name.
     *
     * @param context       Application context.
     * @param version       Version of the database.
     * @param tables        {@code Class<?>} instance of the tables.
     * @return Fully constructed {@code DatabaseOpenHelper}.
     */
    public static DatabaseOpenHelper newInstance(Context context,
                                                 int version,
                                                 Class<?>... tables) {
        // The package name doubles as the database file name.
        return new DatabaseOpenHelper(context, context.getPackageName(), version, tables);
    }

    /**
     * Prepares a new {@code DatabaseOpenHelper} with an explicit name.
     *
     * @param context       Application context.
     * @param name          Name of the database.
     * @param tables        {@code Class<?>} instance of the tables.
     * @return Fully constructed {@code DatabaseOpenHelper}.
     */
    public static DatabaseOpenHelper newInstance(Context context, String name,
                                                 Class<?>... tables) {
        try {
            // The installed versionCode becomes the schema version. Each app update with a higher
            // versionCode therefore reaches onUpgrade, which changes nothing.
            return new DatabaseOpenHelper(context, name,
                                                        context.getPackageManager().getPackageInfo(
                                                                context.getPackageName(), 0).versionCode,
                                                        tables);
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapped so callers need not handle a checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Prepares a new {@code DatabaseOpenHelper} with a name equal to the package
     * name.
     *
     * @param context   Application context.
     * @param tables    {@code Class<?>} instance of the tables.
     * @return Fully constructed {@code DatabaseOpenHelper}.
     */
    public static DatabaseOpenHelper newInstance(Context context, Class<?>... tables) {
        try {
            // The package name serves as the file name and as the source of the version.
            return new DatabaseOpenHelper(context, context.getPackageName(),
                                                        context.getPackageManager().getPackageInfo(
                                                                context.getPackageName(), 0).versionCode,
                                                        tables);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.
     * SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Null tables leaves the new database empty.
        if (tables != null) {
            // All tables are created in one transaction, so a failure keeps none of them.
            database.beginTransaction();
            try {
                for (final Class<?> table : tables) {
                    createTable(database, table);
                }
                database.setTransactionSuccessful();
            } catch (final UnsupportedTypeException e) {
                // Success is never marked, so ending the transaction discards the tables created
                // here, and the open records no version. The failure is thrown on, so opening fails
                // instead of handing back an empty database.
                Log.e(this.getClass().getName(), e.getMessage(), e);
                throw new RuntimeException(e);
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * <b>NOTE:</b> Not currently supported.
     *
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        /* Nothing currently happens */
    }

    /**
     * Creates an empty table at the given database instance based on the external
     * table class's specification.
     *
     * @param database      The database object to create a table in.
     * @param clazz         A table describing class objects.
     * @throws UnsupportedTypeException If the class contains a field with an
     *                                  unsupported column type.
     * @see SQLiteOpenHelper#onCreate(SQLiteDatabase)
     */
    private static void createTable(SQLiteDatabase database, Class<?> clazz) throws UnsupportedTypeException {
        final Table table = clazz.getAnnotation(Table.class);
        if (table != null) {
            // An empty Table value falls back to the simple class name.
            final String name = TextUtils.isEmpty(table.value())
                    ? clazz.getSimpleName()
                    : table.value();
            final StringBuilder columnsBuilder = new StringBuilder();
            final List<String> indexBuilder = new ArrayList<String>();
            // Public fields (including inherited) and declared fields (including private) are
            // merged, with duplicates dropped. HashSet iteration order is unspecified, so column
            // order in CREATE TABLE can vary.
            final Set<Field> fields = new HashSet<Field>();
            // Column name per field, reused later to build composite index column lists.
            final Map<Field, String> columnNames = new HashMap<Field, String>();
            // Outer keys are index names, so composite indexes are created in name order.
            final Map<String, TreeMap<CompositeIndex, Field>> compositeIndexes
            = new TreeMap<String, TreeMap<CompositeIndex, Field>>();
            final Map<String, TreeMap<UniqueCompositeIndex, Field>> uniqueCompositeIndexes
            = new TreeMap<String, TreeMap<UniqueCompositeIndex, Field>>();

            for (final Field field : clazz.getFields()) {
                fields.add(field);
            }

            for (final Field field : clazz.getDeclaredFields()) {
                fields.add(field);
            }

            for (final Field field : fields) {
                field.setAccessible(true);
                final Column column = field.getAnnotation(Column.class);
                // Fields without Column are not part of the table and cannot join any index.
                if (column != null) {
                    if (columnsBuilder.length() > 0) {
                        columnsBuilder.append(COLUMN_SEPARATOR);
                    }

                    columnsBuilder.append(getColumnDefinition(field));

                    final String columnName = TextUtils.isEmpty(column.value())
                            ? field.getName()
                            : column.value();

                    // If the column is indexed, create an index for it
                    final Index index = field.getAnnotation(Index.class);

                    columnNames.put(field, columnName);
                    
                    if (index != null) {
                        // Example: table user, column email gives CREATE INDEX IF NOT EXISTS
                        // idx_user_email ON user (email).
                        indexBuilder.add(String.format(
                                index.unique()
                                ? CREATE_INDEX_UNIQUE
                                        : CREATE_INDEX, name, columnName,
                                name, columnName));
                    }

                    // Handle the composite index, which is nasty and complicated
                    final CompositeIndex compositeIndex = field.getAnnotation(CompositeIndex.class);
                    if (compositeIndex != null) {
                        // Each listed name adds this field to that composite index; with none
                        // listed, the field's own column name names the index.
                        final String[] indexes = (compositeIndex.value().length == 0)
                                ? new String[] { columnName }
                        : compositeIndex.value();

                        for (final String indexName : indexes) {
                            final TreeMap<CompositeIndex, Field> indexFieldMap
                            = compositeIndexes.containsKey(indexName)
                            ? compositeIndexes.get(indexName)
                                    : new TreeMap<CompositeIndex, Field>(COMPOSITE_INDEX_COMPARATOR);

                            // The inner map orders fields by order(). A second field with an equal
                            // order in the same index replaces the first.
                            indexFieldMap.put(compositeIndex, field);
                            // Stores the map back so a newly created inner map is kept.
                            compositeIndexes.put(indexName, indexFieldMap);
                        }
                    }

                    // Handle the unique composite index the same way
                    final UniqueCompositeIndex uniqueCompositeIndex = field.getAnnotation(UniqueCompositeIndex.class);
                    if (uniqueCompositeIndex != null) {
                        final String[] indexes = (uniqueCompositeIndex.value().length == 0)
                                ? new String[] { columnName }
                        : uniqueCompositeIndex.value();

                        for (final String indexName : indexes) {
                            final TreeMap<UniqueCompositeIndex, Field> indexFieldMap
                            = uniqueCompositeIndexes.containsKey(indexName)
                            ? uniqueCompositeIndexes.get(indexName)
                                    : new TreeMap<UniqueCompositeIndex, Field>(UNIQUE_COMPOSITE_INDEX_COMPARATOR);

                            indexFieldMap.put(uniqueCompositeIndex, field);
                            uniqueCompositeIndexes.put(indexName, indexFieldMap);
                        }
                    }
                }
            }

            // IF NOT EXISTS leaves an existing table untouched, even if its columns differ from
            // the class.
            database.execSQL(String.format(CREATE_TABLE, name, columnsBuilder.toString()));
            // Indexes run only after the table exists, since they reference it.
            for (final String indexStatement : indexBuilder) {
                database.execSQL(indexStatement);
            }

            if (!compositeIndexes.isEmpty()) {
                for (final Map.Entry<String, TreeMap<CompositeIndex, Field>> entry : compositeIndexes.entrySet()) {
                    final StringBuilder builder = new StringBuilder();
                    for (final Map.Entry<CompositeIndex, Field> indexEntry : entry.getValue().entrySet()) {
                        if (builder.length() > 0) {
                            builder.append(COLUMN_SEPARATOR);
                        }
                        // Example: index by_name with last (order 1) and first (order 2) gives
                        // idx_user_by_name ON user (last, first).
                        builder.append(columnNames.get(indexEntry.getValue()));
                    }
                    database.execSQL(String.format(CREATE_INDEX, name,
                            entry.getKey(), name, builder.toString()));
                }
            }
            
            if (!uniqueCompositeIndexes.isEmpty()) {
                for (final Map.Entry<String, TreeMap<UniqueCompositeIndex, Field>> entry : uniqueCompositeIndexes.entrySet()) {
                    final StringBuilder builder = new StringBuilder();
                    for (final Map.Entry<UniqueCompositeIndex, Field> indexEntry : entry.getValue().entrySet()) {
                        if (builder.length() > 0) {
                            builder.append(COLUMN_SEPARATOR);
                        }
                        builder.append(columnNames.get(indexEntry.getValue()));
                    }
                    // Same build as above, but the index rejects rows that repeat the whole column
                    // combination.
                    database.execSQL(String.format(CREATE_INDEX_UNIQUE, name,
                            entry.getKey(), name, builder.toString()));
                }
            }
        }
    }

    /**
     * Takes a given class field and derives the statement used to create the column
     * in a SQL table.
     *
     * @param field            The field content of the column to create.
     * @return SQL snippet used in the {@code CREATE TABLE} statement of a desired
     *         database.
     * @throws UnsupportedTypeException if the specified column field does not conform to one of the
     * supported SQLite column types.
     */
    private static String getColumnDefinition(Field field) throws UnsupportedTypeException {
        final Column column = field.getAnnotation(Column.class);
        final StringBuilder builder = new StringBuilder();
        // Same name fallback as createTable, so the definition and the indexes use one column
        // name.
        builder.append(TextUtils.isEmpty(column.value())
                ? field.getName()
                        : column.value());
        builder.append(SPACE);
        builder.append(getColumnType(field));
        // NOT NULL is added only to non-key columns, and AUTOINCREMENT only alongside PRIMARY KEY.
        // Examples: id INTEGER PRIMARY KEY AUTOINCREMENT, or email TEXT NOT NULL.
        if (column.primaryKey()) {
            builder.append(SPACE).append(PRIMARY_KEY);
            if (column.autoIncrement()) {
                builder.append(SPACE).append(AUTO_INCREMENT);
            }
        } else if (!column.nullable()) {
            builder.append(SPACE).append(NOT_NULL);
        }
        final Index index = field.getAnnotation(Index.class);
        // A unique Index also puts UNIQUE on the column itself, in addition to the separate unique
        // index built in createTable, e.g. email TEXT NOT NULL UNIQUE.
        if (index != null && index.unique()) {
            builder.append(SPACE).append(UNIQUE);
        }
        return builder.toString();
    }

    /**
     * Returns a column type to be used in constructing a SQLite {@code CREATE TABLE} statement.
     *
     * @param field    The field object used to determine the column type.
     * @return The SQLite column type.
     * @throws UnsupportedTypeException if the specified column field does not conform to one of the
     * supported SQLite column types.
     */
    private static String getColumnType(Field field) throws UnsupportedTypeException {
        final UseConverter converter = field
                .getAnnotation(UseConverter.class);

        // With a converter, the stored type is the converter's type, e.g. a Date field converted
        // to long becomes INTEGER.
        final Class<?> type = (converter == null)
                ? field.getType()
                : converter.type();

        // Integral types and booleans map to INTEGER, floating types to REAL, String to TEXT, byte
        // arrays to BLOB.
        if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return TYPE_INTEGER;
        } else if (type.equals(byte.class) || type.equals(Byte.class)) {
            return TYPE_INTEGER;
        } else if (type.equals(byte[].class) || type.equals(Byte[].class)) {
            return TYPE_BLOB;
        } else if (type.equals(double.class) || type.equals(Double.class)) {
            return TYPE_REAL;
        } else if (type.equals(float.class) || type.equals(Float.class)) {
            return TYPE_REAL;
        } else if (type.equals(int.class) || type.equals(Integer.class)) {
            return TYPE_INTEGER;
        } else if (type.equals(long.class) || type.equals(Long.class)) {
            return TYPE_INTEGER;
        } else if (type.equals(short.class) || type.equals(Short.class)) {
            return TYPE_INTEGER;
        } else if (type.equals(String.class)) {
            return TYPE_TEXT;
        } else {
            // Any other type fails table creation; the same list governs values in
            // Database.getColumnValue.
            throw new UnsupportedTypeException(String.format("%s is not of SQLite-compatible type",
                    field.getName()));
        }
    }
}
