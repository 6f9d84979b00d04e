// Stand-in for the graph engine's base of facades for property graphs stored in a database.
package oracle.pgx.loaders.db.pg;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.DbEngine;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.api.LoaderFacade;

public abstract class AbstractPgLoaderFacade implements LoaderFacade {

    /**
     * @return true for a property graph config stored in this facade's database engine
     */
    @Override
    public boolean matches(GraphConfig config) {
        return config instanceof AbstractPgGraphConfig && ((AbstractPgGraphConfig) config).getDbEngine() == getDbEngine();
    }

    protected abstract DbEngine getDbEngine();
}
