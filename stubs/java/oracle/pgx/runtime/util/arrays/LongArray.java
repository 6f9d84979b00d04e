// Stand-in for the graph engine's large array of longs.
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Heap long array; a size past the int range throws ArithmeticException.
 */
public final class LongArray implements MemoryResource {
    private long[] values;

    LongArray(long size) {
        values = new long[Math.toIntExact(size)];
    }

    public long get(long index) {
        return values[(int) index];
    }

    public void set(long index, long value) {
        values[(int) index] = value;
    }

    @Override
    public void close() {
        values = null;
    }
}
