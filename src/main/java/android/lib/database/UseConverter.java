package android.lib.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column metadata interface. This annotation type can be used to specify
 * metadata associated with a column.
 * 
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface UseConverter
{
    /**
     * The converter used to translate values to and from the database
     * representation.
     * 
     * @return {@code Class<?>}
     */
	Class<? extends TypeConverter> value();
	
	/**
	 * The type the column value is read as before it is handed to the converter.
	 * 
	 * @return {@code Class<?>}
	 */
	Class<?> type();
}
