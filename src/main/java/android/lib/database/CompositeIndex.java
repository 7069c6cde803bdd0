package android.lib.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Informs the {@link DatabaseOpenHelper} to include the field annotated with
 * this annotation in a multi-column index.
 * </p>
 * <p>
 * Multiple columns in the same index are ordered by {@link #order()} and
 * references to the same index in different fields.
 * </p>
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CompositeIndex {
    /**
     * Column position within each listed index; lower values come first.
     */
    public int order();
    /**
     * Names of the indexes this column belongs to; a field may join several.
     */
    public String[] value() default {};
}
