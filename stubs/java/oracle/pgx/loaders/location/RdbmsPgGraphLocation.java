// Stand-in for the graph engine's location of a property graph stored in relational tables.
package oracle.pgx.loaders.location;

public class RdbmsPgGraphLocation implements GraphLocation {
}
