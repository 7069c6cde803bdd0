package android.lib.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Informs the {@link DatabaseOpenHelper} to index the column represented by
 * the {@link Column} annotated field.
 * </p>
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    /**
     * When true, UNIQUE goes on the column and a unique index is created as well.
     */
    public boolean unique() default false;
    public String value() default "";
}
