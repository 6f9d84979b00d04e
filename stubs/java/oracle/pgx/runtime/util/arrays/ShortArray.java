// Stand-in for the graph engine's large array of shorts.
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Heap short array; a size past the int range throws ArithmeticException.
 */
public final class ShortArray implements MemoryResource {
    private short[] values;

    ShortArray(long size) {
        values = new short[Math.toIntExact(size)];
    }

    public short get(long index) {
        return values[(int) index];
    }

    public void set(long index, short value) {
        values[(int) index] = value;
    }

    @Override
    public void close() {
        values = null;
    }
}
