// Stand-in for the graph engine's allocator of large arrays.
package oracle.pgx.runtime.util.arrays;

/**
 * Allocates the arrays a graph is built from, on the Java heap.
 */
public class DataStructureFactory {

    public ShortArray allocateShortArray(long size) {
        return new ShortArray(size);
    }

    public IntArray allocateIntArray(long size) {
        return new IntArray(size);
    }

    public LongArray allocateLongArray(long size) {
        return new LongArray(size);
    }
}
