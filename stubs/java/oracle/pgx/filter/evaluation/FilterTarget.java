// Stand-in for the graph engine's filter language: where a filter part can be evaluated.
package oracle.pgx.filter.evaluation;

public enum FilterTarget {
    /** In the database's query. */
    DB,
    /** While the elements are read. */
    STREAM,
    /** Only on the loaded graph (not produced by this stand-in). */
    SUB_GRAPH
}
