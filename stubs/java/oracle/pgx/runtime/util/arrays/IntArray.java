// Stand-in for the graph engine's large array of ints.
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Heap int array; a size past the int range throws ArithmeticException.
 */
public final class IntArray implements MemoryResource {
    private int[] values;

    IntArray(long size) {
        values = new int[Math.toIntExact(size)];
    }

    public int get(long index) {
        return values[(int) index];
    }

    public void set(long index, int value) {
        values[(int) index] = value;
    }

    @Override
    public void close() {
        values = null;
    }
}
