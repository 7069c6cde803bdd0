/*
 * Builds one instance of the target class from the row the cursor is on, using reflection. mapRow
 * creates the object, gathers its public (including inherited) and declared fields, and asks
 * getColumnValue for a value for each field marked with Column. getColumnValue either reads the
 * column straight into the field's own Java type or, when UseConverter is present, reads it as the
 * annotation's type and passes it through a newly created converter. Blobs meant for Byte[] are
 * boxed by toByteArray. A type it cannot read stops mapping with UnsupportedTypeException.
 */
package android.lib.database;

import android.database.Cursor;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Table-row to POJO mapper implemented with reflection.
 * 
 *
 * @param <T> The class instance that you want to map the data to.
 */
public class RowMapper<T>
{
    /**
     * Target type to instantiate for each row; its fields also decide which columns are read.
     */
    protected final Class<T> clazz;

    public RowMapper(Class<T> clazz)
    {
        this.clazz = clazz;
    }

    /**
     * Used to map a row of data to an object instance that you pass in
     * 
     * @param cursor The data cursor
     * @return {@code T}
     * @throws IllegalAccessException 
     * @throws InstantiationException 
     * @throws UnsupportedTypeException 
     */
    public final T mapRow(Cursor cursor) throws IllegalAccessException,
            InstantiationException, UnsupportedTypeException
    {
        // Only the row the cursor currently points at is read, and the cursor is never moved, so
        // the caller must position it first; newInstance needs an accessible no-argument
        // constructor or it throws.
        T object = clazz.newInstance();
        // A set merges the two field lists: a public field declared on clazz appears in both
        // getFields and getDeclaredFields, and Field equality makes it one entry, so it is set
        // once. Non-public fields inherited from superclasses are in neither list and keep their
        // defaults.
        Set<Field> fields = new HashSet<Field>();

        for (Field field : clazz.getFields())
            fields.add(field);

        for (Field field : clazz.getDeclaredFields())
            fields.add(field);

        for (Field field : fields)
        {
            // Made accessible before the annotation check so that private and protected columns
            // can be written by field.set.
            field.setAccessible(true);

            Column column = field.getAnnotation(Column.class);

            // Fields without Column are skipped and keep whatever the constructor gave them.
            if (column != null)
                field.set(object, getColumnValue(cursor, field));
        }

        return object;
    }

    private static Object getColumnValue(Cursor cursor, Field field)
            throws UnsupportedTypeException, IllegalAccessException,
            InstantiationException
    {
        Column column = field.getAnnotation(Column.class);
        // An empty Column value falls back to the field name: a field userId with @Column("")
        // reads column userId, while @Column("user_id") reads user_id.
        String columnName = TextUtils.isEmpty(column.value()) ? field.getName()
                : column.value();
        Class<?> clazz = field.getType();
        UseConverter converterAnnotation = field
                .getAnnotation(UseConverter.class);

        // Without a converter the field's type chooses the cursor getter, and a primitive shares a
        // branch with its wrapper. Each lookup goes through getColumnIndexOrThrow, so a missing
        // column name fails immediately instead of reading some other index.
        if (converterAnnotation == null)
        {
            // Only the integer 1 maps to true; 0, 2 or -1 all give false. The byte branch narrows
            // an int by a cast, so a stored 300 becomes 44.
            if (clazz.equals(boolean.class) || clazz.equals(Boolean.class))
                return cursor.getInt(cursor.getColumnIndexOrThrow(columnName)) == 1;
            else if (clazz.equals(byte.class) || clazz.equals(Byte.class))
                return (byte)cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
            else if (clazz.equals(byte[].class))
                return cursor.getBlob(cursor.getColumnIndexOrThrow(columnName));
            else if (clazz.equals(Byte[].class))
                return toByteArray(cursor.getBlob(cursor.getColumnIndexOrThrow(columnName)));
            else if (clazz.equals(double.class) || clazz.equals(Double.class))
                return cursor.getDouble(cursor.getColumnIndexOrThrow(columnName));
            else if (clazz.equals(float.class) || clazz.equals(Float.class))
                return cursor.getFloat(cursor.getColumnIndexOrThrow(columnName));
            else if (clazz.equals(int.class) || clazz.equals(Integer.class))
                return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
            else if (clazz.equals(long.class) || clazz.equals(Long.class))
                return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
            else if (clazz.equals(short.class) || clazz.equals(Short.class))
                return cursor.getShort(cursor.getColumnIndexOrThrow(columnName));
            else if (clazz.equals(String.class))
                return cursor.getString(cursor
                        .getColumnIndexOrThrow(columnName));
            else
                throw new UnsupportedTypeException(
                        String.format(
                                "%s is not of SQLite-compatible type",
                                field.getName()));
        } else
        {
            // With a converter the field's own type is not checked: the annotation's type chooses
            // how the column is read, and whatever fromDatabase returns is what field.set
            // receives. Each call creates a new converter through newInstance, so the converter
            // class needs a no-argument constructor.
            clazz = converterAnnotation.type();

            if (clazz.equals(boolean.class) || clazz.equals(Boolean.class))
                return ((TypeConverter<Boolean, Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(cursor
                        .getInt(cursor.getColumnIndexOrThrow(columnName)) == 1);
            else if (clazz.equals(byte.class) || clazz.equals(Byte.class))
                return ((TypeConverter<Byte, Object>) converterAnnotation
                        .value().newInstance()).fromDatabase((byte)cursor.getInt(cursor
                        .getColumnIndexOrThrow(columnName)));
            else if (clazz.equals(byte[].class))
                return ((TypeConverter<byte[], Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(cursor
                        .getBlob(cursor.getColumnIndexOrThrow(columnName)));
            else if (clazz.equals(Byte[].class))
            {
                // Byte[] is read as a blob and boxed before the converter sees it, so the
                // converter must accept Byte[], not byte[]; a NULL column reaches it as null.
                Byte[] value = toByteArray(cursor.getBlob(cursor
                        .getColumnIndexOrThrow(columnName)));

                return ((TypeConverter<Byte[], Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(value);
            }
            else if (clazz.equals(double.class) || clazz.equals(Double.class))
                return ((TypeConverter<Double, Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(cursor
                        .getDouble(cursor.getColumnIndexOrThrow(columnName)));
            else if (clazz.equals(float.class) || clazz.equals(Float.class))
                return ((TypeConverter<Float, Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(cursor
                        .getFloat(cursor.getColumnIndexOrThrow(columnName)));
            else if (clazz.equals(int.class) || clazz.equals(Integer.class))
                return ((TypeConverter<Integer, Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(cursor
                        .getInt(cursor.getColumnIndexOrThrow(columnName)));
            else if (clazz.equals(long.class) || clazz.equals(Long.class))
                return ((TypeConverter<Long, Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(cursor
                        .getLong(cursor.getColumnIndexOrThrow(columnName)));
            else if (clazz.equals(short.class) || clazz.equals(Short.class))
                return ((TypeConverter<Short, Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(cursor
                        .getShort(cursor.getColumnIndexOrThrow(columnName)));
            else if (clazz.equals(String.class))
                return ((TypeConverter<String, Object>) converterAnnotation
                        .value().newInstance()).fromDatabase(cursor
                        .getString(cursor.getColumnIndexOrThrow(columnName)));
            else
                throw new UnsupportedTypeException(
                        String.format(
                                "%s is not of SQLite-compatible type",
                                field.getName()));
        }
    }

    /**
     * Boxes a blob for a Byte[] field or converter; a NULL column stays null.
     */
    private static Byte[] toByteArray(byte[] dbValue)
    {
        if (dbValue == null)
            return null;

        Byte[] value = new Byte[dbValue.length];

        // Box each byte; System.arraycopy cannot copy between primitive and object arrays
        for (int i = 0; i < dbValue.length; i++)
            value[i] = dbValue[i];

        return value;
    }
}
