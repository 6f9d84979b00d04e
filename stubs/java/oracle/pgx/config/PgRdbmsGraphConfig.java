// Stand-in for the graph engine's config of a property graph stored in relational tables.
package oracle.pgx.config;

import java.util.Properties;

/**
 * Where the graph is stored (JDBC URL, user, password) and the optional vertex and edge views to load from.
 */
public class PgRdbmsGraphConfig extends AbstractPgGraphConfig {
    public PgRdbmsGraphConfig(Properties properties) {
        super(properties);
    }

    @Override
    public DbEngine getDbEngine() {
        return DbEngine.RDBMS;
    }

    public String getJdbcUrl() {
        return properties.getProperty("jdbc_url");
    }

    public String getUsername() {
        return properties.getProperty("username");
    }

    public String getPassword() {
        return properties.getProperty("password");
    }

    public String getVerticesViewName() {
        return properties.getProperty("vertices_view_name");
    }

    public String getEdgesViewName() {
        return properties.getProperty("edges_view_name");
    }

    public int getViewParallelHintDegree() {
        return Integer.parseInt(properties.getProperty("view_parallel_hint_degree", "-1").trim());
    }

    /**
     * @return the graph instance a host shares with the loaders: null, this host shares none
     */
    public Object getOraclePropertyGraph() {
        return null;
    }
}
