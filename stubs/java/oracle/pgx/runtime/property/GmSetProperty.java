// Stand-in for the graph engine's property holding a set per element, such as vertex labels.
package oracle.pgx.runtime.property;

import java.util.Set;

import oracle.pgx.common.types.PropertyType;

/**
 * A set per element; once frozen it takes no more values.
 */
public class GmSetProperty<T> extends GmProperty<Set<T>> {
    private boolean frozen;

    public GmSetProperty(long size) {
        super(PropertyType.RO_STRING_SET, size);
    }

    @Override
    public void set(long index, Set<T> value) {
        if (frozen) {
            throw new IllegalStateException("property is frozen");
        }
        super.set(index, Set.copyOf(value));
    }

    public void freeze() {
        frozen = true;
    }

    /**
     * @return the property to keep in place of this one: this stand-in keeps its sets as they are
     */
    public GmSetProperty<T> optimize() {
        return this;
    }
}
