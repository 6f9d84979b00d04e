// Stand-in for the graph engine's strategies for applying a loading filter.
package oracle.pgx.api.filter;

public enum FilterStrategy {
    AUTO, POST, STREAM, DB
}
