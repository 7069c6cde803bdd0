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
public @interface UniqueCompositeIndex
{
    /**
     * The names of the unique indexes this column belongs to; empty uses the column name
     * 
     * @return
     */
    String[] value() default {};

    /**
     * The order relative to other columns that is part of this index
     * 
     * @return
     */
    int order();
}
