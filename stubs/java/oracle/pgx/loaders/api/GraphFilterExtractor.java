// Stand-in for the graph engine's splitter of a graph config's loading filter.
package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.db.pg.PgGraphFilters;

public interface GraphFilterExtractor {

    /**
     * @return the parts of the config's loading filter, by where they are applied
     */
    PgGraphFilters extractFilters(GraphConfig graphConfig);
}
