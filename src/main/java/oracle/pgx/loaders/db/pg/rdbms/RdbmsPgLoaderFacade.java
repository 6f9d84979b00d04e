package oracle.pgx.loaders.db.pg.rdbms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import oracle.pgx.config.DbEngine;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.api.DeltaUpdater;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.db.pg.AbstractPgLoaderFacade;
import oracle.pgx.loaders.db.pg.rdbms.delta.RdbmsDeltaUpdater;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.loaders.location.RdbmsPgGraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade for loading of RDBMS property graphs.
 */
public class RdbmsPgLoaderFacade extends AbstractPgLoaderFacade {
    private static final Logger LOG = LoggerFactory.getLogger(RdbmsPgLoaderFacade.class);
    /**
     * One updater per graph config, reused until clearCache removes it; lookup relies on the
     * config's equals and hashCode.
     */
    private final Map<PgRdbmsGraphConfig, DeltaUpdater> updaters = new HashMap<>();

    /**
     * We support delta update if vertex keys and edge keys are loaded.
     *
     * @param config the graph config
     * @return false if vertex and edge keys are not loaded, true otherwise
     */
    @Override
    public boolean supportsDeltaUpdate(GraphConfig config) {
        assert matches(config);
        PgRdbmsGraphConfig rdbmsGraphConfig = (PgRdbmsGraphConfig) config;
        // Both vertex keys and edge keys must be loaded; either one alone is not enough.
        return rdbmsGraphConfig.isLoadVertexKeys() && rdbmsGraphConfig.isLoadEdgeKeys();
    }

    /**
     * getUpdater returns the updater for config. It will create a new updater if
     * necessary.
     *
     * @param config configuration object
     * @return updater for graph described by {@code config}.
     */
    @Override
    public DeltaUpdater getUpdater(GraphConfig config) {
        assert supportsDeltaUpdate(config);
        PgRdbmsGraphConfig rdbmsGraphConfig = (PgRdbmsGraphConfig) config;
        DeltaUpdater deltaUpdater = updaters.get(rdbmsGraphConfig);
        // On first request an updater is created and cached, so later calls with an equal config
        // get the same instance.
        return deltaUpdater == null ? createDeltaUpdater(rdbmsGraphConfig) : deltaUpdater;
    }

    private final DeltaUpdater createDeltaUpdater(PgRdbmsGraphConfig rdbmsGraphConfig) {
        DeltaUpdater deltaUpdater = new RdbmsDeltaUpdater(rdbmsGraphConfig);
        updaters.put(rdbmsGraphConfig, deltaUpdater);
        return deltaUpdater;
    }

    /**
     * Remove any cached delta updater for the graph.
     *
     * @param config configuration of the graph whose cached data is removed
     */
    @Override
    public void clearCache(GraphConfig config) {
        // Removing a config that has no cached updater does nothing.
        DeltaUpdater deltaUpdater = updaters.remove(config);
        if (deltaUpdater != null) {
            LOG.debug("clearCache: removed deltaUpdater");
        }
    }

    @Override
    protected DbEngine getDbEngine() {
        return DbEngine.RDBMS;
    }

    @Override
    public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
        assert matches(config);
        PgRdbmsGraphConfig rdbmsGraphConfig = (PgRdbmsGraphConfig) config;
        return new RdbmsPgLoader(origin, listeners, rdbmsGraphConfig);
    }

    @Override
    @Nullable
    public FormatDetector<RdbmsPgGraphLocation> getFormatDetector(GraphLocation location) {
        // No format detection is done for this source; this always returns null.
        return null;
    }
}
