/*
 * Loads a property graph from an Oracle database into memory. loadGraphAndProperties gets the
 * OraclePropertyGraph, records its current SCN and forces timestamp-with-time-zone values to be
 * read as strings. It then fills a shared array with one JDBC connection per parallel slot and
 * hands control to the inherited doLoadGraphAndProperties. That inherited loading calls back into
 * the iterator getters here, which take a prefix of the shared connections and read from the graph
 * tables, from configured views or through generated filter queries. Secondary connections are
 * closed when loading ends, and close() must run afterwards to restore the timestamp setting and
 * shut down an internally created graph instance.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import oracle.jdbc.OracleConnection;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OracleEdge;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.api.GraphFilterExtractor;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.db.pg.AbstractPgEdgeMerger;
import oracle.pgx.loaders.db.pg.AbstractPgVertexMerger;
import oracle.pgx.loaders.db.pg.DatabaseQueryGenerator;
import oracle.pgx.loaders.db.pg.PgLoader;
import oracle.pgx.loaders.db.pg.PgPartitionedEdgeGet;
import oracle.pgx.loaders.db.pg.PgPartitionedVertexGet;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader for graphs from Oracle Database.
 *
 * Input: Oracle property graph endpoints.
 * Output: an in memory graph representation of the property graph.
 */
public class RdbmsPgLoader extends PgLoader {
    private static final Logger LOG = LoggerFactory.getLogger(RdbmsPgLoader.class);

    private final PgRdbmsGraphConfig cfg;
    /**
     * Slot 0 is opened on the calling thread and the others by OpenConnectionTask; every iterator
     * getter uses a prefix of this array through getTempConnections.
     */
    protected OracleConnection[] connections;
    /**
     * Null until a load starts; once set, getDataSourceVersion returns it instead of asking the
     * database, and table reads pass it to opg.
     */
    private Long scn;
    private OraclePropertyGraph opg;
    /**
     * Rewritten on every getOraclePropertyGraph call; true only when the instance came from
     * getInstance, which is the only case where shutdown is called.
     */
    private boolean opgInternalInstance = true;
    /**
     * Holds the graph's own setting from before the load forced it to true, so close() can write
     * it back.
     */
    private boolean treatTimestampTzAsStr;

    protected RdbmsPgLoader(TaskContext origin, List<GraphBuilderListener> listeners, PgRdbmsGraphConfig cfg) {
        super(origin, listeners, cfg);
        this.cfg = cfg;
    }

    @Override
    public String getDataSourceVersion() throws LoaderException {
        // Before a load there is no recorded SCN, so the version is read live from a temporary
        // instance.
        if (scn != null) {
            return String.valueOf(scn);
        } else {
            OraclePropertyGraph opg = null;
            try {
                opg = getOraclePropertyGraph();
                return String.valueOf(opg.getCurrentSCN());
            } catch (SQLException e) {
                throw new LoaderException(e.getMessage(), e);
            } finally {
                // The local opg shadows the field, so an instance created here only serves this
                // SCN lookup and is shut down again.
                if (opgInternalInstance && opg != null) {
                    opg.shutdown();
                }
            }
        }
    }

    /**
     * @throws SQLException when data source is closed or other similar situations.
     */
    private OraclePropertyGraph getOraclePropertyGraph() throws SQLException {
        // A graph instance supplied in the config is reused and marked external so it is never
        // shut down by this loader; otherwise a new one is built from cfg.
        if (cfg.getOraclePropertyGraph() instanceof OraclePropertyGraph) {
            opgInternalInstance = false;
            return (OraclePropertyGraph) cfg.getOraclePropertyGraph();
        }
        opgInternalInstance = true;
        return OraclePropertyGraph.getInstance(cfg);
    }

    @Override
    public GmGraph loadGraphAndProperties(
            PropertyMap nodeProps,
            PropertyMap edgeProps,
            ObjectHolder<GmSetProperty<String>> vertexLabels,
            ObjectHolder<GmStringProperty> edgeLabel
    ) throws LoaderException {
        // open jdbc connections (one per parallel thread)
        assert connections == null;

        // The outer finally closes secondary connections whether loading succeeds or throws; the
        // inner catch only wraps SQLException into LoaderException.
        try {
            try {
                opg = getOraclePropertyGraph();
                treatTimestampTzAsStr = opg.getTreatTimestampTzAsStr();
                // Set before any reads so every partition sees timestamp-with-time-zone values as
                // strings; close() restores the value saved just above.
                opg.treatTimestampTzAsStr(true);
                // Read once, so all table-based vertex and edge reads of this load use the same
                // SCN.
                scn = opg.getCurrentSCN();
                Oracle oracle = opg.getOracle();
                // The array length equals the parallelism; getTempConnections asserts that no
                // request exceeds it.
                connections = new OracleConnection[getParallelism()];
                connections[0] = oracle.getConnection();

                //Open secondary connections in parallel
                List<Callable<Void>> openConnectionTasks = new ArrayList<>(getParallelism() - 1);
                // Each task writes only its own slot, so tasks do not overlap; with parallelism 4,
                // slots 1 to 3 are filled here while slot 0 is already open.
                for (int i = 1; i < getParallelism(); i++) {
                    openConnectionTasks.add(new OpenConnectionTask(oracle, connections, i));
                }
                Parallel.executeParallel(openConnectionTasks);

                // The inherited loading calls back into the getters below, which need opg, scn and
                // connections to be set at this point.
                GmGraph g = doLoadGraphAndProperties(nodeProps, edgeProps, vertexLabels, edgeLabel, listeners);
                assert connections.length == getParallelism();
                return g;
            } catch (SQLException e) {
                throw new LoaderException(e.getMessage(), e);
            }
        } finally {
            if (connections != null) {
                // close all secondary connections
                for (int i = 1; i < connections.length; i++) {
                    if (connections[i] != null) {
                        try {
                            LOG.debug("closing connection {}", i);
                            connections[i].close();
                        } catch (SQLException e) {
                            LOG.warn("could not close connection", e);
                        }
                    }
                }
            }
        }
    }

    protected Set<String> getVertexIndexedKeys() {
        return opg.getIndexedKeys(Vertex.class);
    }

    protected Set<String> getEdgeIndexedKeys() {
        return opg.getIndexedKeys(Edge.class);
    }

    /**
     * With a vertices view the count equals the parallelism, since view tasks split rows by this
     * count; otherwise the table's partition count is asked from opg.
     */
    protected int getNumVertexPartitions() throws LoaderException {
        assert opg != null;
        if (hasNodeView()) {
            return getParallelism();
        }
        try {
            return opg.getVertexPartitionsNumber();
        } catch (SQLException e) {
            throw new LoaderException(e.getMessage(), e);
        }
    }

    protected int getNumEdgePartitions() throws LoaderException {
        assert opg != null;
        if (hasEdgeView()) {
            return getParallelism();
        }
        try {
            return opg.getEdgePartitionsNumber();
        } catch (SQLException e) {
            throw new LoaderException(e.getMessage(), e);
        }
    }

    @Override
    protected Iterable<Vertex>[] getVertexIteratorsWithFilter(int batchSize, int partition, String key, Object value, boolean useWildCards) throws LoaderException {
        // key, value and useWildCards are not used here; the filter comes from the query generator
        // in the filter context, and batchSize is the number of connections and iterators.
        OracleConnection[] tempConnections = getTempConnections(batchSize);
        return getVertexIteratorsWithDBFilterPartitioned(tempConnections, partition);
    }

    @Override
    protected Iterable<Edge>[] getEdgeIteratorsWithFilter(int batchSize, int partition, String key, Object value, boolean useWildCards) throws LoaderException {
        OracleConnection[] tempConnections = getTempConnections(batchSize);
        return getEdgeIteratorsWithDBFilterPartitioned(tempConnections, partition);
    }

    @Override
    protected Iterable<Vertex>[] getVertexIterators(int batchSize, int id) throws LoaderException {
        // A configured view takes precedence over reading the vertex table directly.
        if (hasNodeView()) {
            return getVertexIteratorsFromView(batchSize, id);
        } else {
            return getVertexIteratorsWithoutFilter(batchSize, id);
        }
    }

    @Override
    protected Iterable<Edge>[] getEdgeIterators(int batchSize, int id) throws LoaderException {
        if (hasEdgeView()) {
            return getEdgeIteratorsFromView(batchSize, id);
        } else {
            return getEdgeIteratorsWithoutFilter(batchSize, id);
        }
    }

    /**
     * Reads the vertex table at the recorded SCN with batchSize connections.
     */
    protected Iterable<Vertex>[] getVertexIteratorsWithoutFilter(int batchSize, int id) {

        OracleConnection[] tempConnections = getTempConnections(batchSize);
        return opg.getVertices(tempConnections, scn, true, id);
    }

    protected Iterable<Edge>[] getEdgeIteratorsWithoutFilter(int batchSize, int id) {

        OracleConnection[] tmpConnections = getTempConnections(batchSize);
        return opg.getEdges(tmpConnections, true, scn, true, id);
    }

    private Iterable<Vertex>[] getVertexIteratorsFromView(int numIterators, int id) throws LoaderException {
        LOG.debug("entering phase getVertexIteratorsFromView");
        OracleConnection[] tempConnections = getTempConnections(numIterators);
        return getVertexIteratorsFromViewPartitioned(tempConnections, id);
    }

    /**
     * Extract a sequence of connections from the connection pool maintained internally by the loader.
     *
     * @param numConnections number of connections to take from the start of the pool
     * @return a sequence of java.sql.Connection with length {@code numConnections}.
     */
    private OracleConnection[] getTempConnections(int numConnections) {
        // System.arraycopy copies references, so callers share the loader's open connections
        // rather than getting new ones; numConnections must not exceed the parallelism.
        assert numConnections <= connections.length;
        OracleConnection[] tempConnections = new OracleConnection[numConnections];
        System.arraycopy(connections, 0, tempConnections, 0, numConnections);
        return tempConnections;
    }

    private Iterable<Edge>[] getEdgeIteratorsFromView(int numIterators, int id) throws LoaderException {
        OracleConnection[] tempConnections = getTempConnections(numIterators);
        return getEdgeIteratorsFromViewPartitioned(tempConnections, id);
    }

    private Iterable<Edge>[] getEdgeIteratorsWithDBFilterPartitioned(Connection[] connArray, int id) throws LoaderException {

        ResultSet[] edgeResultSets = queryFromFilterExpression(connArray, id);
        return opg.getEdgesPartitioned(edgeResultSets, true, null, null);
    }

    private Iterable<Vertex>[] getVertexIteratorsWithDBFilterPartitioned(Connection[] connArray, int id) throws LoaderException {
        ResultSet[] vertexResultSets = queryFromFilterExpression(connArray, id);
        return opg.getVerticesPartitioned(vertexResultSets, true, null, null);
    }

    private ResultSet[] queryFromFilterExpression(Connection[] connArray, int id) throws LoaderException {


        // Built by RdbmsFilterExtractor, it turns a partition number into the SQL for that
        // partition.
        DatabaseQueryGenerator queryGenerator = getFilterContext().getDatabaseQueryGenerator();
        int numConnection = connArray.length;

        ResultSet[] resultSets = new ResultSet[numConnection];
        ArrayList<LoadIteratorWithDBFilterTask> loadIteratorTasks = new ArrayList<>(numConnection);
        for (int c = 0; c < numConnection; c++) {
            // Task c uses connection c, handles partition id + c and stores its result in slot c;
            // for example, id 4 with three connections covers partitions 4, 5 and 6.
            LoadIteratorWithDBFilterTask loadIteratorWithDBFilterTask = new LoadIteratorWithDBFilterTask(c, connArray[c], cfg, resultSets, id + c, queryGenerator);
            loadIteratorTasks.add(loadIteratorWithDBFilterTask);
        }

        // The array is returned after batchInvoke; its slots are filled by the tasks, one per
        // connection.
        LoaderUtils.batchInvoke(loadIteratorTasks);
        return resultSets;
    }

    private Iterable<Vertex>[] getVertexIteratorsFromViewPartitioned(Connection[] connArray, int id) throws LoaderException {
        LOG.debug("entering phase getVertexIteratorsFromViewPartitioned");
        int numConnection = connArray.length;
        ResultSet[] vertexResultSets = new ResultSet[numConnection];
        List<LoadVertexIteratorFromViewTask> ntasks = new ArrayList<>(numConnection);
        for (int c = 0; c < numConnection; c++) {
            // Task c reads partition c + id out of getNumVertexPartitions(), which with a view is
            // the parallelism.
            ntasks.add(new LoadVertexIteratorFromViewTask(c, c + id, getNumVertexPartitions(), connArray[c], cfg, vertexResultSets));
        }

        LoaderUtils.batchInvoke(ntasks);
        // opg wraps the per-connection result sets into vertex iterables, one per slot.
        return opg.getVerticesPartitioned(vertexResultSets, true, null, null);
    }

    public Iterable<Edge>[] getEdgeIteratorsFromViewPartitioned(Connection[] connArray, int id) throws LoaderException {
        LOG.debug("entering phase getEdgeIteratorsFromViewPartitioned");
        int numConnection = connArray.length;
        ResultSet[] edgeResultSets = new ResultSet[numConnection];
        ArrayList<LoadEdgeIteratorFromViewTask> ntasks = new ArrayList<>(numConnection);
        for (int c = 0; c < numConnection; c++) {
            ntasks.add(new LoadEdgeIteratorFromViewTask(c, c + id, getNumEdgePartitions(), connArray[c], cfg, edgeResultSets));
        }

        LoaderUtils.batchInvoke(ntasks);
        return opg.getEdgesPartitioned(edgeResultSets, true, null, null);
    }

    /**
     * The presence of a view name selects both the reading path and the partition count for
     * vertices; the edge check below does the same for edges.
     */
    private boolean hasNodeView() {
        return cfg.getVerticesViewName() != null;
    }

    private boolean hasEdgeView() {
        return cfg.getEdgesViewName() != null;
    }

    @Override
    protected Long getEdgeId(Edge edge) {
        // The cast relies on edges coming from opg as OracleEdge instances, as the getters in this
        // class return.
        return ((OracleEdge) edge).getId();
    }

    @Override
    protected Long getInVertexId(Edge edge) {
        return ((OracleEdge) edge).getInVertex().getId();
    }

    @Override
    protected Long getOutVertexId(Edge edge) {
        return ((OracleEdge) edge).getOutVertex().getId();
    }

    @Override
    protected GraphFilterExtractor getFilterExtractor() {
        return new RdbmsFilterExtractor();
    }

    @Override
    protected void checkFilterExpressionsExecutable() throws LoaderException {
        //nothing to do here (at least when loading from Oracle database, since we can generate expressions
        // which are always valid)
    }

    @Override
    protected String[] prepareDbFilter() {
        return new String[]{null, null};
    }

    @Override
    protected AbstractPgVertexMerger createVertexMerger(PgPartitionedVertexGet partitionedVertexGet) {
        // When vertex merging is deferred the inherited mergers are used; otherwise RDBMS-specific
        // mergers are built from cfg and the data structure factory.
        if (isDeferVertexMerging()) {
            return super.createVertexMerger(partitionedVertexGet);
        } else {
            return new RdbmsVertexMerger(cfg, partitionedVertexGet, getDataStructureFactory());
        }
    }

    @Override
    protected AbstractPgEdgeMerger createEdgeMerger(AbstractPgVertexMerger vertexMerger, PgPartitionedEdgeGet partitionedEdgeGet) {
        if (isDeferVertexMerging()) {
            return super.createEdgeMerger(vertexMerger, partitionedEdgeGet);
        } else {
            // The edge merger takes the total vertex count from the vertex merger passed in.
            return new RdbmsEdgeMerger(cfg, getDataStructureFactory(), vertexMerger.getTotalVertexCount(), partitionedEdgeGet);
        }
    }

    @Override
    public void close() throws LoaderException {
        // The field stays null if no load ran, since getDataSourceVersion uses only a local
        // instance; in that case there is no setting to restore.
        super.close();
        if (opg == null) {
            return;
        } else {
            opg.treatTimestampTzAsStr(treatTimestampTzAsStr);
        }
        // Only an instance created by getInstance is shut down; one supplied through the config is
        // left open.
        if (opgInternalInstance) {
            opg.shutdown();
        }
    }
}
