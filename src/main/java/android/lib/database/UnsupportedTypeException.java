/*
 * Checked exception that RowMapper throws, naming the field, when the field's type or a
 * converter's read type matches none of the column types it can read.
 */
package android.lib.database;

public final class UnsupportedTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnsupportedTypeException()
    {

    }

    public UnsupportedTypeException(String detailMessage)
    {
        super(detailMessage);
    }

    public UnsupportedTypeException(Throwable cause)
    {
        super(cause);
    }

    public UnsupportedTypeException(String detailMessage, Throwable cause)
    {
        super(detailMessage, cause);
    }
}
