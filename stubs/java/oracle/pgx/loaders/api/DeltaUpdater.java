// Stand-in for the graph engine's updater that keeps a loaded graph up to date with its source.
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.changeset.ChangeSet;

/**
 * Collects the changes a graph source made since a version and applies them to a loaded graph.
 */
public interface DeltaUpdater extends AutoCloseable {

    /** Starts collecting changes made after the given source version; empties the cache and makes it valid. */
    void initialize(String version);

    /** Reads new changes into the cache; returns how many were added, 0 when none, -1 when the cache is invalid. */
    long fetchChanges();

    /** @return the number of cached changes */
    long getChangesCount();

    ChangeSet getCachedChanges();

    /** @return the source version the cached changes reach */
    String getVersion();

    /** @return a graph with the cached changes applied; the cache is emptied */
    GmGraphWithProperties deltaUpdate(GmGraphWithProperties graph);

    void clearCache();

    boolean isCacheValid();

    @Override
    void close();
}
