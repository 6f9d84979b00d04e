// Stand-in for the database's property-graph client: a property graph stored in tables.
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONTokens;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.db.pg.rdbms.sql_generator.QueryTemplates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The property graph {@code <name>} stored in the tables {@code <name>VT$} (vertices),
 * {@code <name>GE$} (edges), one row per property, each list-partitioned into {@code p1..pN},
 * and {@code <name>CHG$}, the change history that triggers fill. The database has no versioned
 * reads: reads always see the current rows and SCN arguments of reads are ignored.
 */
public class OraclePropertyGraph implements OracleChangeTracker, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(OraclePropertyGraph.class);
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_$#]+");
    private static final int TABLE_NOT_FOUND = 942;
    private static final int INVALID_SCN = 8181;
    private static final int MARIADB_NO_SUCH_TABLE = 1146;

    private final Oracle oracle;
    private final String name;
    private boolean treatTimestampTzAsStr;

    private OraclePropertyGraph(Oracle oracle, String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("invalid graph name: " + name);
        }
        this.oracle = oracle;
        this.name = name;
    }

    /** Connects to the graph the config names (name, JDBC URL, user, password). */
    public static OraclePropertyGraph getInstance(PgRdbmsGraphConfig config) throws SQLException {
        OraclePropertyGraph graph = new OraclePropertyGraph(
                new Oracle(config.getJdbcUrl(), config.getUsername(), config.getPassword()), config.getName());
        graph.oracle.getConnection();
        return graph;
    }

    public Oracle getOracle() {
        return oracle;
    }

    /** Closes the main connection. */
    public void shutdown() {
        try {
            oracle.closeConnection();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Same as {@link #shutdown()}. */
    @Override
    public void close() {
        shutdown();
    }

    /** A setting kept on the instance; this stand-in reads no timestamp values. */
    public boolean getTreatTimestampTzAsStr() {
        return treatTimestampTzAsStr;
    }

    public void treatTimestampTzAsStr(boolean treatAsString) {
        this.treatTimestampTzAsStr = treatAsString;
    }

    /** The keys indexed for the element class: none, the stand-in keeps no key indices. */
    public <T extends Element> Set<String> getIndexedKeys(Class<T> elementClass) {
        return Collections.emptySet();
    }

    public int getVertexPartitionsNumber() throws SQLException {
        return countPartitions(name + "VT$");
    }

    public int getEdgePartitionsNumber() throws SQLException {
        return countPartitions(name + "GE$");
    }

    /**
     * One lazy iterable per connection: connection c reads partition
     * {@code p<startPartition + c + 1>} of the vertex table, ordered by id. Each can be iterated
     * once.
     *
     * @param scn ignored: no versioned reads, the current rows are read
     * @param skipStoreToCache ignored: the stand-in keeps no element cache
     */
    public Iterable<Vertex>[] getVertices(OracleConnection[] conns, Long scn, boolean skipStoreToCache,
            int startPartition) {
        String sql = "SELECT " + QueryTemplates.VERTEX_PROJECTION_TEMPLATE + " FROM " + name
                + "VT$ PARTITION (p%d) ORDER BY vid";
        Iterable<Vertex>[] result = newArray(conns.length);
        for (int c = 0; c < conns.length; c++) {
            result[c] = vertexRows(query(conns[c], String.format(sql, startPartition + c + 1)));
        }
        return result;
    }

    /**
     * Like {@link #getVertices} for edges, ordered by source, destination and id.
     *
     * @param skipStoreToCache ignored: the stand-in keeps no element cache
     * @param scn ignored: no versioned reads, the current rows are read
     * @param withProperties ignored: properties are always read
     */
    public Iterable<Edge>[] getEdges(OracleConnection[] conns, boolean skipStoreToCache, Long scn,
            boolean withProperties, int startPartition) {
        String sql = "SELECT " + QueryTemplates.EDGE_PROJECTION_TEMPLATE + " FROM " + name
                + "GE$ PARTITION (p%d) ORDER BY svid, dvid, eid";
        Iterable<Edge>[] result = newArray(conns.length);
        for (int c = 0; c < conns.length; c++) {
            result[c] = edgeRows(query(conns[c], String.format(sql, startPartition + c + 1)));
        }
        return result;
    }

    /**
     * One lazy iterable per result set of vertex rows (columns as the vertex projection), ordered
     * by id: consecutive rows of one id make one vertex. The result set and its statement are
     * closed when the iterable is exhausted.
     *
     * @param skipStoreToCache ignored: the stand-in keeps no element cache
     * @param propertyNames ignored: every property read is kept
     * @param executor ignored: the iterables are read on the caller's threads
     */
    public Iterable<Vertex>[] getVerticesPartitioned(ResultSet[] resultSets, boolean skipStoreToCache,
            Set<String> propertyNames, ExecutorService executor) {
        Iterable<Vertex>[] result = newArray(resultSets.length);
        for (int i = 0; i < resultSets.length; i++) {
            ResultSet rs = resultSets[i];
            result[i] = vertexRows(() -> rs);
        }
        return result;
    }

    /** Like {@link #getVerticesPartitioned} for edge rows (columns as the edge projection). */
    public Iterable<Edge>[] getEdgesPartitioned(ResultSet[] resultSets, boolean skipStoreToCache,
            Set<String> propertyNames, ExecutorService executor) {
        Iterable<Edge>[] result = newArray(resultSets.length);
        for (int i = 0; i < resultSets.length; i++) {
            ResultSet rs = resultSets[i];
            result[i] = edgeRows(() -> rs);
        }
        return result;
    }

    @Override
    public long getCurrentSCN() throws SQLException {
        try (Statement st = oracle.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(scn), 0) FROM " + name + "CHG$")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    @Override
    public Iterator<Long> getRemovedVertices(long fromSCN, long toSCN, int dop, OracleConnection conn)
            throws SQLException {
        return removed("V", name + "VT$", "vid", fromSCN, toSCN, conn);
    }

    @Override
    public Iterator<Long> getRemovedEdges(long fromSCN, long toSCN, int dop, OracleConnection conn)
            throws SQLException {
        return removed("E", name + "GE$", "eid", fromSCN, toSCN, conn);
    }

    @Override
    public Iterator<VertexChange> getVertexChanges(long fromSCN, long toSCN, int dop, boolean ordered)
            throws SQLException {
        return changes("V", fromSCN, toSCN, (rs, action, key, value) ->
                new VertexChange(action, rs.getLong("id"), key, value));
    }

    @Override
    public Iterator<EdgeChange> getEdgeChanges(long fromSCN, long toSCN, int dop, boolean ordered)
            throws SQLException {
        return changes("E", fromSCN, toSCN, (rs, action, key, value) -> new EdgeChange(action,
                rs.getLong("id"), rs.getLong("svid"), rs.getLong("dvid"), rs.getString("l"), key, value));
    }

    private int countPartitions(String table) throws SQLException {
        try (PreparedStatement ps = oracle.getConnection().prepareStatement("SELECT COUNT(*) FROM "
                + "information_schema.PARTITIONS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // a table without partitions has one row here, a missing table none
                int count = rs.getInt(1);
                if (count == 0) {
                    throw new SQLException("table " + table + " does not exist", "42S02", TABLE_NOT_FOUND);
                }
                return count;
            }
        }
    }

    private Iterator<Long> removed(String entity, String table, String idColumn, long fromSCN, long toSCN,
            Connection conn) throws SQLException {
        checkRange(fromSCN, toSCN);
        String history = name + "CHG$";
        String sql = "SELECT c.id FROM " + history + " c WHERE c.e = ? AND c.act = ? AND c.scn > ? AND c.scn <= ?"
                + " AND NOT EXISTS (SELECT 1 FROM " + history + " d WHERE d.e = c.e AND d.id = c.id"
                + " AND d.scn > ? AND d.scn < c.scn)"
                + " AND NOT EXISTS (SELECT 1 FROM " + table + " t WHERE t." + idColumn + " = c.id) ORDER BY c.scn";
        try (PreparedStatement ps = (conn != null ? conn : oracle.getConnection()).prepareStatement(sql)) {
            ps.setString(1, entity);
            ps.setString(2, DataChange.ChangeAction.REMOVE.name());
            ps.setLong(3, fromSCN);
            ps.setLong(4, toSCN);
            ps.setLong(5, fromSCN);
            List<Long> ids = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
            return ids.iterator();
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    private <C extends DataChange> Iterator<C> changes(String entity, long fromSCN, long toSCN,
            ChangeReader<C> reader) throws SQLException {
        checkRange(fromSCN, toSCN);
        String sql = "SELECT act, id, svid, dvid, l, k, v, vn FROM " + name + "CHG$"
                + " WHERE e = ? AND scn > ? AND scn <= ? ORDER BY scn";
        try (PreparedStatement ps = oracle.getConnection().prepareStatement(sql)) {
            ps.setString(1, entity);
            ps.setLong(2, fromSCN);
            ps.setLong(3, toSCN);
            List<C> changes = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    changes.add(reader.read(rs, DataChange.ChangeAction.valueOf(rs.getString("act")),
                            rs.getString("k"), value(rs)));
                }
            }
            return changes.iterator();
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    private static void checkRange(long fromSCN, long toSCN) throws SQLException {
        if (fromSCN > toSCN) {
            throw new SQLException("invalid SCN range: " + fromSCN + " > " + toSCN, "72000", INVALID_SCN);
        }
    }

    /** Reports a missing table with the code the project expects for it. */
    private static SQLException translate(SQLException e) {
        if (e.getErrorCode() == MARIADB_NO_SUCH_TABLE) {
            return new SQLException(e.getMessage(), e.getSQLState(), TABLE_NOT_FOUND, e);
        }
        return e;
    }

    /** A row's value: vn when it is not null, else v. */
    private static Object value(ResultSet rs) throws SQLException {
        double number = rs.getDouble("vn");
        if (rs.wasNull()) {
            return rs.getString("v");
        }
        return number;
    }

    private static RowSource query(Connection conn, String sql) {
        return () -> {
            Statement st = conn.createStatement();
            try {
                return st.executeQuery(sql);
            } catch (SQLException e) {
                st.close();
                throw e;
            }
        };
    }

    private static Iterable<Vertex> vertexRows(RowSource source) {
        return new GroupedRows<>(source, "vid", (rs, properties) -> {
            String label = rs.getString("vl");
            if (label != null) {
                properties.put(GraphSONTokens._LABEL, label);
            }
            return new OracleVertex(rs.getLong("vid"), properties);
        });
    }

    private static Iterable<Edge> edgeRows(RowSource source) {
        return new GroupedRows<>(source, "eid", (rs, properties) -> new OracleEdge(rs.getLong("eid"),
                rs.getLong("svid"), rs.getLong("dvid"), rs.getString("el"), properties));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Iterable<T>[] newArray(int length) {
        return new Iterable[length];
    }

    private interface RowSource {
        ResultSet open() throws SQLException;
    }

    /** Makes the element of a group of rows from its first row; its properties are added later. */
    private interface ElementReader<E> {
        E read(ResultSet firstRow, Map<String, Object> properties) throws SQLException;
    }

    private interface ChangeReader<C> {
        C read(ResultSet rs, DataChange.ChangeAction action, String key, Object value) throws SQLException;
    }

    /**
     * Rows ordered by id, read as elements: consecutive rows of one id make one element, each row
     * with a key other than {@code " "} one property. Opens the rows on first use and closes them,
     * with their statement, when exhausted or on failure.
     */
    private static final class GroupedRows<E> implements Iterable<E>, Iterator<E> {
        private final RowSource source;
        private final String idColumn;
        private final ElementReader<E> reader;
        private ResultSet rs;
        private boolean started;
        private boolean onRow;

        GroupedRows(RowSource source, String idColumn, ElementReader<E> reader) {
            this.source = source;
            this.idColumn = idColumn;
            this.reader = reader;
        }

        @Override
        public Iterator<E> iterator() {
            if (started) {
                throw new IllegalStateException("these rows can be iterated only once");
            }
            return this;
        }

        @Override
        public boolean hasNext() {
            if (!started) {
                started = true;
                try {
                    rs = source.open();
                    advance();
                } catch (SQLException e) {
                    throw failed(e);
                }
            }
            return onRow;
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            try {
                long id = rs.getLong(idColumn);
                Map<String, Object> properties = new HashMap<>();
                E element = reader.read(rs, properties);
                do {
                    String key = rs.getString("k");
                    Object value = value(rs);
                    if (key != null && !key.equals(" ") && value != null) {
                        properties.put(key, value);
                    }
                    advance();
                } while (onRow && rs.getLong(idColumn) == id);
                return element;
            } catch (SQLException e) {
                throw failed(e);
            }
        }

        private void advance() throws SQLException {
            onRow = rs.next();
            if (!onRow) {
                close();
            }
        }

        private IllegalStateException failed(SQLException e) {
            onRow = false;
            close();
            return new IllegalStateException("reading the stored graph failed: " + e.getMessage(), e);
        }

        private void close() {
            if (rs == null) {
                return;
            }
            ResultSet toClose = rs;
            rs = null;
            try {
                Statement st = toClose.getStatement();
                toClose.close();
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
                LOG.warn("could not close a result set", e);
            }
        }
    }
}
