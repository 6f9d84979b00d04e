// Stand-in for the graph engine's application of a change set to a loaded graph.
package oracle.pgx.runtime.delta.update;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.DeltaUpdateException;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a {@link ChangeSet} by rebuilding the graph: every vertex and edge is collected by key, the actions are
 * applied in order, and a new graph is written from the result.
 */
public final class ChangeSetUpdateFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ChangeSetUpdateFactory.class);

    private ChangeSetUpdateFactory() {
    }

    /** A vertex or edge while rebuilding: its key, endpoint keys (edges), values in property-map order, label. */
    private static final class Element {
        final long key;
        final long src;
        final long dst;
        final Object[] values;
        Object label;

        Element(long key, long src, long dst, Object[] values, Object label) {
            this.key = key;
            this.src = src;
            this.dst = dst;
            this.values = values;
            this.label = label;
        }
    }

    /**
     * Returns a new graph with the actions applied in order; the given graph is left unchanged. A removed vertex takes
     * its edges along; an action on an absent vertex or edge, adding an edge with an absent endpoint, and adding a
     * present vertex or edge are skipped; property keys not in the config are ignored; DEFAULT_VALUE_MARKER sets the
     * type's default. Vertex keys come out ascending and edges ordered by source, destination and key.
     *
     * @param copyProperties ignored (the project passes !isUpdatePropertiesInPlace()): new properties are always built
     * @param rebuildGraph ignored (the project passes true): a new graph is always built
     * @throws DeltaUpdateException when the graph has no edge keys or a value cannot be converted
     */
    public static GmGraphWithProperties applyChangeSet(GmGraphWithProperties graph, GraphConfig config,
                                                       ChangeSet changes, boolean copyProperties, boolean rebuildGraph) {
        GmGraph g = graph.getGraph();
        if (!g.hasEdgeKeys()) {
            throw new DeltaUpdateException("delta updates need a graph with edge keys");
        }
        List<GmProperty<?>> vProps = new ArrayList<>(graph.getVertexProperties().values());
        List<GmProperty<?>> eProps = new ArrayList<>(graph.getEdgeProperties().values());
        Map<String, Integer> vIndex = indexOf(graph.getVertexProperties(), config.getVertexPropertyTypes().keySet());
        Map<String, Integer> eIndex = indexOf(graph.getEdgeProperties(), config.getEdgePropertyTypes().keySet());
        GmSetProperty<String> vLabels = graph.getVertexLabels();
        GmStringProperty eLabels = graph.getEdgeLabels();

        TreeMap<Long, Element> vertices = new TreeMap<>();
        Map<Long, Element> edges = new HashMap<>();
        for (int v = 0; v < g.getNumNodes(); v++) {
            long key = g.getNodeKey(v);
            vertices.put(key, new Element(key, 0, 0, read(vProps, v), vLabels == null ? null : vLabels.get(v)));
            for (long e = g.begin(v); e < g.begin(v + 1); e++) {
                Element edge = new Element(g.getEdgeKey(e), key, g.getNodeKey(g.nodeIdx(e)), read(eProps, e),
                    eLabels == null ? null : eLabels.get(e));
                if (edges.put(edge.key, edge) != null) {
                    throw new DeltaUpdateException("duplicate edge key " + edge.key);
                }
            }
        }

        for (ChangeSetAction a : changes.getActions()) {
            Element vertex = vertices.get(a.id());
            Element edge = edges.get(a.id());
            boolean applied;
            switch (a.kind()) {
                case ADD_VERTEX:
                    applied = vertex == null;
                    if (applied) {
                        vertices.put(a.id(), new Element(a.id(), 0, 0, defaults(vProps), null));
                    }
                    break;
                case REMOVE_VERTEX:
                    applied = vertices.remove(a.id()) != null;
                    if (applied) { // a scan of all edges: fine for the few removals of a delta
                        edges.values().removeIf(x -> x.src == a.id() || x.dst == a.id());
                    }
                    break;
                case SET_VERTEX_PROPERTY:
                    applied = setValue(vertex, a, vIndex, vProps);
                    break;
                case ADD_EDGE:
                    applied = edge == null && vertices.containsKey(a.srcId()) && vertices.containsKey(a.dstId());
                    if (applied) {
                        edges.put(a.id(), new Element(a.id(), a.srcId(), a.dstId(), defaults(eProps), null));
                    }
                    break;
                case REMOVE_EDGE:
                    applied = edges.remove(a.id()) != null;
                    break;
                case SET_EDGE_PROPERTY:
                    applied = setValue(edge, a, eIndex, eProps);
                    break;
                default: // SET_EDGE_LABEL, CLEAR_EDGE_LABEL
                    applied = edge != null && eLabels != null;
                    if (applied) {
                        edge.label = a.value();
                    }
            }
            if (!applied) {
                LOG.debug("skipped {}", a);
            }
        }
        return build(graph, vertices, edges);
    }

    /** Maps each property name that is also in the config to its position in the map. */
    private static Map<String, Integer> indexOf(PropertyMap props, Set<String> configured) {
        Map<String, Integer> index = new HashMap<>();
        int position = 0;
        for (String name : props.keySet()) {
            if (configured.contains(name)) {
                index.put(name, position);
            }
            position++;
        }
        return index;
    }

    private static Object[] read(List<GmProperty<?>> props, long index) {
        Object[] values = new Object[props.size()];
        for (int p = 0; p < values.length; p++) {
            values[p] = props.get(p).get(index);
        }
        return values;
    }

    private static Object[] defaults(List<GmProperty<?>> props) {
        return props.stream().map(p -> p.getType().getDefault()).toArray();
    }

    private static boolean setValue(Element element, ChangeSetAction a, Map<String, Integer> index,
                                    List<GmProperty<?>> props) {
        Integer p = index.get(a.key());
        if (element == null || p == null) {
            return false;
        }
        PropertyType type = props.get(p).getType();
        try {
            element.values[p] = a.value() == ChangeSetAction.DEFAULT_VALUE_MARKER ? type.getDefault() : type.convert(a.value());
        } catch (RuntimeException e) {
            throw new DeltaUpdateException("cannot convert " + a + " to " + type, e);
        }
        return true;
    }

    /** Writes the new graph: vertices by ascending key, edges by source, destination and key. */
    @SuppressWarnings("unchecked")
    private static GmGraphWithProperties build(GmGraphWithProperties old, TreeMap<Long, Element> vertices,
                                               Map<Long, Element> edges) {
        DataStructureFactory factory = new DataStructureFactory();
        int numNodes = vertices.size();
        List<Element> nodes = new ArrayList<>(vertices.values());
        Map<Long, Integer> nodeOf = new HashMap<>();
        LongArray nodeKeys = factory.allocateLongArray(numNodes);
        for (int v = 0; v < numNodes; v++) {
            nodeKeys.set(v, nodes.get(v).key);
            nodeOf.put(nodes.get(v).key, v);
        }
        List<Element> sorted = new ArrayList<>(edges.values());
        sorted.sort(Comparator.<Element>comparingLong(e -> e.src).thenComparingLong(e -> e.dst)
            .thenComparingLong(e -> e.key));
        long[] begin = new long[numNodes + 1];
        IntArray nodeIdx = factory.allocateIntArray(sorted.size());
        LongArray edgeKeys = factory.allocateLongArray(sorted.size());
        for (int e = 0; e < sorted.size(); e++) {
            begin[nodeOf.get(sorted.get(e).src) + 1]++;
            nodeIdx.set(e, nodeOf.get(sorted.get(e).dst));
            edgeKeys.set(e, sorted.get(e).key);
        }
        for (int v = 0; v < numNodes; v++) {
            begin[v + 1] += begin[v];
        }
        GmGraph graph = new GmGraph(numNodes, sorted.size(), begin, nodeIdx, nodeKeys, edgeKeys);

        GmSetProperty<String> vLabels = old.getVertexLabels() == null ? null : new GmSetProperty<>(numNodes);
        GmStringProperty eLabels = old.getEdgeLabels() == null ? null : new GmStringProperty(sorted.size());
        for (int v = 0; v < numNodes; v++) {
            if (vLabels != null && nodes.get(v).label != null) {
                vLabels.set(v, (Set<String>) nodes.get(v).label);
            }
        }
        for (int e = 0; e < sorted.size() && eLabels != null; e++) {
            eLabels.set(e, (String) sorted.get(e).label);
        }
        if (vLabels != null) {
            vLabels.freeze();
        }
        return new GmGraphWithProperties(graph, write(factory, old.getVertexProperties(), nodes),
            write(factory, old.getEdgeProperties(), sorted), vLabels, eLabels);
    }

    /** New properties with the names, order and types of the old ones, holding the elements' values. */
    @SuppressWarnings("unchecked")
    private static PropertyMap write(DataStructureFactory factory, PropertyMap old, List<Element> elements) {
        PropertyMap props = new PropertyMap();
        int p = 0;
        for (Map.Entry<String, GmProperty<?>> entry : old.entrySet()) {
            GmProperty<Object> prop = (GmProperty<Object>) JavaPropertyFactory.allocatePropertyForSize(factory,
                entry.getValue().getType(), elements.size());
            for (int i = 0; i < elements.size(); i++) {
                Object value = elements.get(i).values[p];
                if (value != null) {
                    prop.set(i, value);
                }
            }
            props.put(entry.getKey(), prop);
            p++;
        }
        return props;
    }
}
