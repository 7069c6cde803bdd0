package android.lib.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column metadata interface. Informs the {@link DatabaseOpenHelper} to store
 * the annotated field in a column of its {@link Table}; fields without it are
 * neither stored nor mapped.
 * 
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Column
{
    /**
     * The column name; empty falls back to the field name.
     * 
     * @return {@code String}
     */
    String value() default "";

    /**
     * Whether the column is the table's PRIMARY KEY.
     * 
     * @return {@code boolean}
     */
    boolean primaryKey() default false;

    /**
     * Whether a primary key column is AUTOINCREMENT; such a column is left out
     * of inserts so SQLite assigns it.
     * 
     * @return {@code boolean}
     */
    boolean autoIncrement() default false;

    /**
     * When false, NOT NULL goes on a column that is not the primary key.
     * 
     * @return {@code boolean}
     */
    boolean nullable() default true;
}
