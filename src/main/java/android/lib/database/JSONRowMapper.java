package android.lib.database;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link RowMapper} extension that maps a JSON object onto a new instance of
 * {@code T}. Any JSON value whose name matches a field of {@code T} is set on
 * that field.
 *
 * @param <T>   {@link Object} to map the JSON data to.
 */
public class JSONRowMapper<T> extends RowMapper<T> {
    /**
     * Base constructor.
     *
     * @param clazz The class for {@link RowMapper RowMapper's} type.
     */
    public JSONRowMapper(Class<T> clazz) {
        super(clazz);
    }

    public final T mapRow(JSONObject json)
            throws IllegalAccessException, InstantiationException, JSONException {
        // Requires an accessible no-argument constructor.
        final T result = clazz.newInstance();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String name = keys.next();
            Field field = null;
            try {
                // Declared fields of T, of any visibility, are tried first; then public fields,
                // including inherited ones.
                field = clazz.getDeclaredField(name);
            } catch (SecurityException | NoSuchFieldException ignore) { }

            if (field == null) {
                try {
                    field = clazz.getField(name);
                } catch (SecurityException | NoSuchFieldException ignore) { }
            }

            // Keys without a matching field are ignored. Values are set as parsed, so their JSON
            // type must fit the field or Field.set throws IllegalArgumentException.
            if (field != null) {
                field.setAccessible(true);
                field.set(result, json.get(name));
            }
        }

        return result;
    }
}
