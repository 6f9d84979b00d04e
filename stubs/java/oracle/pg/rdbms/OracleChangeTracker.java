// Stand-in for the database's property-graph client: the change history of a stored graph.
package oracle.pg.rdbms;

import java.sql.SQLException;
import java.util.Iterator;

import oracle.jdbc.OracleConnection;

/**
 * Reads what changed in a stored graph between two SCNs (from exclusive, to inclusive), in SCN
 * order. An SCN range with from after to fails with error code 8181; a missing table with 942.
 */
public interface OracleChangeTracker {
    /** The current SCN: the latest recorded change, 0 when none is recorded. */
    long getCurrentSCN() throws SQLException;

    /**
     * Ids of vertices removed in the range: the first change of the id in the range is a REMOVE
     * and the vertex has no row now.
     *
     * @param dop degree of parallelism, ignored (the history is read with one query)
     * @param conn the connection to read with; null for the graph's own connection
     */
    Iterator<Long> getRemovedVertices(long fromSCN, long toSCN, int dop, OracleConnection conn)
            throws SQLException;

    /** Like {@link #getRemovedVertices} for edges. */
    Iterator<Long> getRemovedEdges(long fromSCN, long toSCN, int dop, OracleConnection conn)
            throws SQLException;

    /**
     * Every recorded vertex row change in the range.
     *
     * @param dop degree of parallelism, ignored
     * @param ordered ignored: changes always come in SCN order
     */
    Iterator<VertexChange> getVertexChanges(long fromSCN, long toSCN, int dop, boolean ordered)
            throws SQLException;

    /** Every recorded edge row change in the range; like {@link #getVertexChanges}. */
    Iterator<EdgeChange> getEdgeChanges(long fromSCN, long toSCN, int dop, boolean ordered)
            throws SQLException;
}
