// Stand-in for the graph engine's plug-in interface of a graph source.
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * What a graph source offers the engine: loaders, delta updaters and format detection.
 */
public interface LoaderFacade {

    boolean matches(GraphConfig config);

    boolean supportsDeltaUpdate(GraphConfig config);

    DeltaUpdater getUpdater(GraphConfig config);

    void clearCache(GraphConfig config);

    Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config);

    FormatDetector<? extends GraphLocation> getFormatDetector(GraphLocation location);
}
