// Stand-in for the graph engine's releasable memory resource.
package oracle.pgx.common.util;

/**
 * A resource holding memory that is released by close().
 */
public interface MemoryResource extends AutoCloseable {
    @Override
    void close();
}
