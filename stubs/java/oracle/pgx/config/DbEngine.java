// Stand-in for the graph engine's kinds of database a property graph is stored in.
package oracle.pgx.config;

public enum DbEngine {
    RDBMS
}
