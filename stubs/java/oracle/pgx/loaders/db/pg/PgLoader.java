// Stand-in for the graph engine's loader of property graphs stored in a database: the engine's side of a load.
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.GraphFilterExtractor;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the partitions of a stored graph in batches of the parallelism, one connection each, merges the vertices,
 * then reads and merges the edges, applying the loading filter where its parts belong.
 */
public abstract class PgLoader extends AbstractLoader {
    private static final Logger LOG = LoggerFactory.getLogger(PgLoader.class);

    /**
     * The phases of merging, in the order they are entered.
     */
    public enum Phase {
        MERGE_NODES_PHASE1, MERGE_NODES_PHASE2, MERGE_EDGES_PHASE1, MERGE_EDGES_PHASE2
    }

    protected final TaskContext origin;
    protected final List<GraphBuilderListener> listeners;
    private final AbstractPgGraphConfig config;
    private final DataStructureFactory dataStructureFactory = new DataStructureFactory();
    private PgGraphFilters filterContext;

    protected PgLoader(TaskContext origin, List<GraphBuilderListener> listeners, AbstractPgGraphConfig config) {
        this.origin = origin;
        this.listeners = listeners;
        this.config = config;
    }

    public static void onPhaseEntered(List<GraphBuilderListener> listeners, Phase phase) {
        for (GraphBuilderListener listener : listeners) {
            listener.onPhaseEntered(phase.name());
        }
    }

    public int getParallelism() {
        return config.getNumConnections();
    }

    public DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    /**
     * @return the parts of the loading filter, null when the graph has no loading filter
     */
    public PgGraphFilters getFilterContext() {
        return filterContext;
    }

    /**
     * @return false: this host always merges vertices before edges are read
     */
    protected boolean isDeferVertexMerging() {
        return false;
    }

    protected abstract int getNumVertexPartitions() throws LoaderException;

    protected abstract int getNumEdgePartitions() throws LoaderException;

    protected abstract Iterable<Vertex>[] getVertexIterators(int batchSize, int id) throws LoaderException;

    protected abstract Iterable<Edge>[] getEdgeIterators(int batchSize, int id) throws LoaderException;

    protected abstract Iterable<Vertex>[] getVertexIteratorsWithFilter(int batchSize, int partition, String key,
                                                                       Object value, boolean useWildCards) throws LoaderException;

    protected abstract Iterable<Edge>[] getEdgeIteratorsWithFilter(int batchSize, int partition, String key,
                                                                   Object value, boolean useWildCards) throws LoaderException;

    protected abstract Long getEdgeId(Edge edge);

    protected abstract Long getOutVertexId(Edge edge);

    protected abstract Long getInVertexId(Edge edge);

    protected abstract GraphFilterExtractor getFilterExtractor();

    protected abstract void checkFilterExpressionsExecutable() throws LoaderException;

    /**
     * @return the key and value of a string filter for the filtered iterators
     */
    protected abstract String[] prepareDbFilter();

    /**
     * The generic merger, used only when vertex merging is deferred, which this host never does.
     */
    protected AbstractPgVertexMerger createVertexMerger(PgPartitionedVertexGet partitionedVertexGet) {
        throw new UnsupportedOperationException("deferred vertex merging");
    }

    /**
     * The generic merger, used only when vertex merging is deferred, which this host never does.
     */
    protected AbstractPgEdgeMerger createEdgeMerger(AbstractPgVertexMerger vertexMerger, PgPartitionedEdgeGet partitionedEdgeGet) {
        throw new UnsupportedOperationException("deferred vertex merging");
    }

    /**
     * Loads vertices, then edges, and merges each into the graph; properties go into the maps, labels into the
     * holders.
     */
    protected GmGraph doLoadGraphAndProperties(PropertyMap nodeProps, PropertyMap edgeProps,
                                               ObjectHolder<GmSetProperty<String>> vertexLabels,
                                               ObjectHolder<GmStringProperty> edgeLabel,
                                               List<GraphBuilderListener> listeners) throws LoaderException {
        String[] dbFilter = config.getLoadingFilter().isPresent() ? prepareFilters() : new String[]{null, null};
        try {
            PgPartitionedVertexGet vertexGet = new PgPartitionedVertexGet(config, getNumVertexPartitions());
            FilterExpression vertexFilter = elementFilter(FilterType.VERTEX);
            boolean dbVertexFilter = hasDatabaseFilter(FilterType.VERTEX);
            readInBatches(vertexGet.getNumPartition(), (batchSize, id) -> dbVertexFilter
                    ? getVertexIteratorsWithFilter(batchSize, id, dbFilter[0], dbFilter[1], false)
                    : getVertexIterators(batchSize, id),
                (vertices, partition) -> readVertices(vertices, vertexGet, partition, vertexFilter));
            AbstractPgVertexMerger vertexMerger = createVertexMerger(vertexGet);
            vertexMerger.mergeVertices(origin, listeners, nodeProps);
            vertexLabels.set(vertexMerger.vertexLabel);
            LongArray nodeKeys = dataStructureFactory.allocateLongArray(vertexMerger.getTotalVertexCount());
            for (int n = 0; n < vertexMerger.getTotalVertexCount(); n++) {
                nodeKeys.set(n, vertexMerger.vertexKeyMappingBuilder.keys.getLong(n));
            }
            GmGraph vertices = new GmGraph(vertexMerger.getTotalVertexCount(), 0, null, null, nodeKeys, null);

            PgPartitionedEdgeGet edgeGet = new PgPartitionedEdgeGet(config, getNumEdgePartitions());
            FilterExpression edgeFilter = elementFilter(FilterType.EDGE);
            boolean dbEdgeFilter = hasDatabaseFilter(FilterType.EDGE);
            readInBatches(edgeGet.getNumPartition(), (batchSize, id) -> dbEdgeFilter
                    ? getEdgeIteratorsWithFilter(batchSize, id, dbFilter[0], dbFilter[1], false)
                    : getEdgeIterators(batchSize, id),
                (edges, partition) -> readEdges(edges, edgeGet, partition, vertices, nodeProps, edgeFilter));
            AbstractPgEdgeMerger edgeMerger = createEdgeMerger(vertexMerger, edgeGet);
            edgeMerger.mergeEdges(origin, listeners, edgeProps);
            edgeLabel.set(edgeMerger.edgeLabel);
            LOG.debug("loaded {} vertices and {} edges", vertices.getNumNodes(), edgeMerger.numEdges);
            return new GmGraph(vertices.getNumNodes(), edgeMerger.numEdges, edgeMerger.begin, edgeMerger.nodeIdx,
                nodeKeys, edgeMerger.edgeKeyArray);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LoaderException("loading cancelled", e);
        }
    }

    /**
     * Splits the loading filter into the filter context.
     *
     * @return the key and value of a string filter for the filtered iterators
     */
    private String[] prepareFilters() throws LoaderException {
        filterContext = getFilterExtractor().extractFilters(config);
        checkFilterExpressionsExecutable();
        return prepareDbFilter();
    }

    /** The iterables of a batch of partitions, from partition id on. */
    private interface BatchSource<T> {
        Iterable<T>[] get(int batchSize, int id) throws LoaderException;
    }

    /** Reads one partition's iterable into that partition. */
    private interface PartitionReader<T> {
        Void read(Iterable<T> elements, int partition) throws InterruptedException;
    }

    /**
     * Reads the partitions in batches of the parallelism, the iterables of a batch concurrently.
     */
    private <T> void readInBatches(int numPartitions, BatchSource<T> source, PartitionReader<T> reader)
        throws LoaderException, InterruptedException {
        for (int id = 0; id < numPartitions; id += getParallelism()) {
            int batchSize = Math.min(getParallelism(), numPartitions - id);
            Iterable<T>[] iterables = source.get(batchSize, id);
            List<Callable<Void>> tasks = new ArrayList<>();
            for (int c = 0; c < batchSize; c++) {
                int partition = id + c;
                Iterable<T> elements = iterables[c];
                tasks.add(() -> reader.read(elements, partition));
            }
            Parallel.executeParallel(tasks);
            checkCancelled(origin);
        }
    }

    private boolean hasDatabaseFilter(FilterType type) {
        return filterContext != null && filterContext.getType() == type && filterContext.getDatabaseQueryGenerator() != null;
    }

    /**
     * @return the stream or post filter of the type, null when there is none; post filters are applied like stream
     * filters, while reading, with the same result
     */
    private FilterExpression elementFilter(FilterType type) {
        if (filterContext == null || filterContext.getType() != type) {
            return null;
        }
        return filterContext.getStreamFilter() != null ? filterContext.getStreamFilter() : filterContext.getPostFilter();
    }

    private Void readVertices(Iterable<Vertex> vertices, PgPartitionedVertexGet vertexGet, int partition,
                              FilterExpression filter) throws InterruptedException {
        List<GraphPropertyConfig> props = config.getVertexProps();
        PropReadHelper[] columns = vertexGet.columns[partition];
        for (Vertex v : vertices) {
            long key = ((Number) v.getId()).longValue();
            if (filter != null && !FilterEvaluator.evaluate(filter, new ElementContext(key, v, null))) {
                continue;
            }
            vertexGet.keys[partition].add(key);
            for (int i = 0; i < props.size(); i++) {
                columns[i].add(v.getProperty(props.get(i).getName()));
            }
            if (vertexGet.isLoadVertexPropertyAsLabel()) {
                columns[vertexGet.getVertexLabelsIndex()].add(v.getProperty(GraphSONTokens._LABEL));
            }
            checkCancelled(origin);
        }
        return null;
    }

    private Void readEdges(Iterable<Edge> edges, PgPartitionedEdgeGet edgeGet, int partition, GmGraph vertices,
                           PropertyMap nodeProps, FilterExpression filter) throws InterruptedException {
        List<GraphPropertyConfig> props = config.getEdgeProps();
        PropReadHelper[] columns = edgeGet.columns[partition];
        for (Edge e : edges) {
            long key = getEdgeId(e);
            int src = vertices.findNode(getOutVertexId(e));
            int dst = vertices.findNode(getInVertexId(e));
            if (src < 0 || dst < 0) {
                continue;
            }
            if (filter != null && !FilterEvaluator.evaluate(filter, new ElementContext(key, e, new EndPoints(
                vertices, nodeProps, src, dst)))) {
                continue;
            }
            edgeGet.srcs[partition].add(src);
            edgeGet.dsts[partition].add(dst);
            for (int i = 0; i < props.size(); i++) {
                columns[i].add(e.getProperty(props.get(i).getName()));
            }
            if (edgeGet.isCreateEdgeMapping()) {
                columns[edgeGet.getEdgeKeyPropIdx()].add(key);
            }
            if (edgeGet.isEdgeLabelLoadingEnabled()) {
                columns[edgeGet.getEdgeLabelPropIdx()].add(e.getLabel());
            }
            checkCancelled(origin);
        }
        return null;
    }

    /**
     * The endpoints of an edge under test, with the vertex properties loaded for them.
     */
    private static final class EndPoints {
        final GmGraph vertices;
        final PropertyMap nodeProps;
        final int src;
        final int dst;

        EndPoints(GmGraph vertices, PropertyMap nodeProps, int src, int dst) {
            this.vertices = vertices;
            this.nodeProps = nodeProps;
            this.src = src;
            this.dst = dst;
        }
    }

    /**
     * What a stream or post filter reads of a vertex, or of an edge and its endpoints.
     */
    private static final class ElementContext implements EvaluationContext {
        private final long key;
        private final com.tinkerpop.blueprints.Element element;
        private final EndPoints endPoints;

        ElementContext(long key, com.tinkerpop.blueprints.Element element, EndPoints endPoints) {
            this.key = key;
            this.element = element;
            this.endPoints = endPoints;
        }

        @Override
        public Object getId(RefType ref) {
            switch (ref) {
                case SRC:
                    return endPoints.vertices.getNodeKey(endPoints.src);
                case DST:
                    return endPoints.vertices.getNodeKey(endPoints.dst);
                default:
                    return key;
            }
        }

        @Override
        public Object getProperty(RefType ref, String name) {
            if (ref == RefType.SRC || ref == RefType.DST) {
                GmProperty<?> property = endPoints.nodeProps.get(name);
                return property == null ? null : property.get(ref == RefType.SRC ? endPoints.src : endPoints.dst);
            }
            return element.getProperty(name);
        }

        @Override
        public String getEdgeLabel() {
            return ((Edge) element).getLabel();
        }
    }
}
