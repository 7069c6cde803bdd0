package android.lib.database;

/**
 * Provides methods to convert values to and from the underlying database
 * representation.
 * 
 *
 * @param <F> The type that you want to convert from
 * @param <T> The type that you want to convert to
 */
public interface TypeConverter<F, T>
{
    /**
     * Converts a value from its field form to the underlying database
     * representation.
     * 
     * @param value The value to convert
     * @return {@code value}
     */
    F toDatabase(T value);

    /**
     * Converts a value from the underlying database representation to its
     * field form.
     * 
     * @param value The value to convert
     * @return {@code value}
     */
    T fromDatabase(F value);
}
