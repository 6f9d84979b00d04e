// Stand-in for the graph engine's property: one value per vertex or edge.
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;

/**
 * One value of a type per vertex or per edge, by index; an index without a value has the type's default.
 */
public class GmProperty<T> implements MemoryResource {
    private final PropertyType type;
    private Object[] values;

    public GmProperty(PropertyType type, long size) {
        this.type = type;
        this.values = type == PropertyType.LONG ? null : new Object[Math.toIntExact(size)];
    }

    public PropertyType getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public T get(long index) {
        Object value = values[(int) index];
        return (T) (value == null ? type.getDefault() : value);
    }

    public void set(long index, T value) {
        values[(int) index] = value;
    }

    @Override
    public void close() {
        values = null;
    }
}
