// Stand-in for the graph engine's long property backed by a long array.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Values live in the LongArray, which backs get, set and close; the base array stays null for
 * LONG.
 */
public class LongProperty extends GmProperty<Long> {
    private final LongArray array;

    public LongProperty(DataStructureFactory factory, long size) {
        super(PropertyType.LONG, size);
        this.array = factory.allocateLongArray(size);
    }

    public LongArray getLongArray() {
        return array;
    }

    @Override
    public Long get(long index) {
        return array.get(index);
    }

    @Override
    public void set(long index, Long value) {
        array.set(index, value);
    }

    @Override
    public void close() {
        array.close();
    }
}
