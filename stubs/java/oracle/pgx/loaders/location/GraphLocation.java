// Stand-in for the graph engine's description of where a graph is stored.
package oracle.pgx.loaders.location;

public interface GraphLocation {
}
