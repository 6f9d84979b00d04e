// Stand-in for the graph engine's kinds of graph entity.
package oracle.pgx.common.types;

public enum EntityType {
    VERTEX, EDGE
}
