// Stand-in for the graph engine's kinds of loading filter.
package oracle.pgx.api.filter;

public enum FilterType {
    VERTEX, EDGE
}
