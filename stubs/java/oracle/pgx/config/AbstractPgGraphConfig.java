// Stand-in for the graph engine's config of a property graph stored in a database.
package oracle.pgx.config;

import java.util.Properties;

/**
 * Settings shared by the property graph loaders: the loader's parallelism and what is loaded besides properties.
 */
public abstract class AbstractPgGraphConfig extends GraphConfig {

    protected AbstractPgGraphConfig(Properties properties) {
        super(properties);
    }

    public abstract DbEngine getDbEngine();

    /**
     * @return the number of connections, which is the loader's parallelism; by default the number of processors
     */
    public int getNumConnections() {
        String value = properties.getProperty("num_connections");
        return value == null ? Runtime.getRuntime().availableProcessors() : Integer.parseInt(value.trim());
    }

    public boolean isLoadVertexLabels() {
        return getBoolean("load_vertex_labels", false);
    }

    public boolean isLoadEdgeLabel() {
        return getBoolean("load_edge_label", false);
    }

    public boolean isLoadVertexKeys() {
        return getBoolean("load_vertex_keys", true);
    }

    public boolean isLoadEdgeKeys() {
        return getBoolean("load_edge_keys", true);
    }
}
