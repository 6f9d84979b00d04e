// Stand-in for the graph engine's buffer of one property column of one loading partition.
package oracle.pgx.loaders.api;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Values are appended in reading order, converted to the column's type; merging then copies each to its place in the
 * target property.
 */
public class PropReadHelper implements AutoCloseable {
    private final PropertyType type;
    private List<Object> values = new ArrayList<>();
    private GmProperty<Object> target;

    public PropReadHelper(PropertyType type) {
        this.type = type;
    }

    /**
     * Appends a value as read from the database; null stands for the type's default.
     */
    public void add(Object value) {
        values.add(type.convert(value));
    }

    @SuppressWarnings("unchecked")
    public void prepareCopy(GmProperty<?> target) {
        this.target = (GmProperty<Object>) target;
    }

    /**
     * Copies the value at position from of this column to element to of the target.
     */
    public void copyElement(int from, long to) {
        target.set(to, values.get(from));
    }

    @Override
    public void close() {
        values = null;
        target = null;
    }
}
