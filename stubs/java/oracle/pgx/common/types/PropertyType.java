// Stand-in for the graph engine's property types.
package oracle.pgx.common.types;

import java.util.Collections;
import java.util.Set;

/**
 * Types a vertex or edge property can have.
 */
public enum PropertyType {
    INTEGER(0), LONG(0L), FLOAT(0f), DOUBLE(0d), BOOLEAN(false), STRING(null), RO_STRING_SET(Collections.emptySet());

    private final Object defaultValue;

    PropertyType(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * @return the value an element has when it has no value of this type
     */
    public Object getDefault() {
        return defaultValue;
    }

    /**
     * Converts a value read from the database (a number, a text or a set of labels) to this type; null gives the
     * default. Loading and delta updates both convert through here.
     */
    public Object convert(Object value) {
        if (value == null) {
            return defaultValue;
        }
        switch (this) {
            case INTEGER:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case FLOAT:
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
            case DOUBLE:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
            case BOOLEAN:
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
            case STRING:
                return value.toString();
            case RO_STRING_SET:
                return value instanceof Set ? value : Collections.singleton(value.toString());
            default:
                throw new IllegalArgumentException(toString());
        }
    }
}
