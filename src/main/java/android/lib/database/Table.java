package android.lib.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table metadata interface. This annotation type can be used to specify
 * metadata associated with a table.
 * 
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Table
{
    /**
     * The table name.
     * 
     * @return {@code String}
     */
    String value() default "";
}
