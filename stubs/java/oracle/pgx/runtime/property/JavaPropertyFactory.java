// Stand-in for the graph engine's factory of properties on the Java heap.
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class JavaPropertyFactory {

    private JavaPropertyFactory() {
    }

    /**
     * @return a property of the type with size elements, each at the type's default
     */
    public static GmProperty<?> allocatePropertyForSize(DataStructureFactory factory, PropertyType type, long size) {
        switch (type) {
            case LONG:
                return new LongProperty(factory, size);
            case STRING:
                return new GmStringProperty(size);
            case RO_STRING_SET:
                return new GmSetProperty<String>(size);
            default:
                return new GmProperty<>(type, size);
        }
    }
}
