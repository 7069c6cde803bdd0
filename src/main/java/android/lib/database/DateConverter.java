package android.lib.database;

import java.util.Date;

/**
 * Converts dates to and from {@code long} values to store them in a database
 *
 */
public final class DateConverter implements TypeConverter<Long, Date> {
    /*
     * (non-Javadoc)
     * @see android.lib.database.TypeConverter#fromDatabase(java.lang.Object)
     */
    @Override
    public Date fromDatabase(Long value) {
        // The value is milliseconds since the epoch; a null value throws NullPointerException on
        // unboxing.
        return new Date(value.longValue());
    }

    /*
     * (non-Javadoc)
     * @see android.lib.database.TypeConverter#toDatabase(java.lang.Object)
     */
    @Override
    public Long toDatabase(Date value) {
        // Example: new Date(0) is stored as 0L. A null date throws NullPointerException.
        return Long.valueOf(value.getTime());
    }

}
