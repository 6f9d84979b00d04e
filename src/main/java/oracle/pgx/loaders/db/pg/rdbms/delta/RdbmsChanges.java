/*
 * Collects the changes between two SCNs as removed vertex ids, removed edge ids, and vertex and
 * edge change records grouped by entity id, and turns them into a ChangeSet.
 * createFromOracleChangeTracker queries the tracker for four iterators, and the iterator
 * constructor drains them into hash sets and id-keyed maps. createChangeSet applies the removals
 * first, then passes the grouped records to the vertex and edge DataChangeHandler, which skip ids
 * already removed. The no-argument constructor gives an instance with no changes.
 */
package oracle.pgx.loaders.db.pg.rdbms.delta;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pg.rdbms.DataChange;
import oracle.pg.rdbms.EdgeChange;
import oracle.pg.rdbms.OracleChangeTracker;
import oracle.pg.rdbms.VertexChange;
import oracle.pgx.runtime.delta.changeset.ChangeSet;

public final class RdbmsChanges {

    private final LongSet removedVertices;
    private final LongSet removedEdges;

    /**
     * Maps an entity id to its change records in the order the source yielded them;
     * DataChangeHandler pairs records by property key within each list.
     */
    private final Long2ObjectMap<List<VertexChange>> vertexChanges;
    private final Long2ObjectMap<List<EdgeChange>> edgeChanges;

    public RdbmsChanges() {
        this.removedVertices = LongSets.EMPTY_SET;
        this.removedEdges = LongSets.EMPTY_SET;
        this.vertexChanges = Long2ObjectMaps.EMPTY_MAP;
        this.edgeChanges = Long2ObjectMaps.EMPTY_MAP;
    }

    /**
     * Keeps the given collections themselves without copying them, so later changes to those
     * collections show through.
     */
    public RdbmsChanges(final LongSet removedVertices, final LongSet removedEdges,
                        final Long2ObjectMap<List<VertexChange>> vertexChanges,
                        final Long2ObjectMap<List<EdgeChange>> edgeChanges) {
        this.removedVertices = removedVertices;
        this.removedEdges = removedEdges;
        this.vertexChanges = vertexChanges;
        this.edgeChanges = edgeChanges;
    }

    /**
     * A null iterator stands for no changes of that kind and gives an empty set or map. Each
     * non-null iterator is drained here, so it can be used only once.
     */
    public RdbmsChanges(Iterator<Long> removedVerticesIterator,
                        Iterator<Long> removedEdgesIterator,
                        Iterator<VertexChange> vertexChangesIterator,
                        Iterator<EdgeChange> edgeChangesIterator) {

        if (removedVerticesIterator == null) {
            this.removedVertices = LongSets.EMPTY_SET;
        } else {
            this.removedVertices = new LongOpenHashSet(removedVerticesIterator);
        }
        if (removedEdgesIterator == null) {
            this.removedEdges = LongSets.EMPTY_SET;
        } else {
            this.removedEdges = new LongOpenHashSet(removedEdgesIterator);
        }
        if (vertexChangesIterator == null) {
            this.vertexChanges = Long2ObjectMaps.EMPTY_MAP;
        } else {
            this.vertexChanges = iteratorToMap(vertexChangesIterator);
        }
        if (edgeChangesIterator == null) {
            this.edgeChanges = Long2ObjectMaps.EMPTY_MAP;
        } else {
            this.edgeChanges = iteratorToMap(edgeChangesIterator);
        }
    }

    /**
     * The four tracker queries run in sequence, and a failure in one means the later ones never
     * run. The returned iterators are consumed by the constructor, not here.
     */
    public static RdbmsChanges createFromOracleChangeTracker(OracleChangeTracker changeTracker, long oldSCN, long newSCN) throws SQLException {
        Iterator<Long> removedVertices;
        try {
            // An NPE from any query is rethrown as SQLException, like the query's own errors, so
            // the caller keeps its SCN and reads the same range again.
            removedVertices = changeTracker.getRemovedVertices(oldSCN, newSCN, 0, null);
        } catch (NullPointerException e) {
            DataChangeHandler.LOG.warn("getRemovedVertices threw an NPE", e);
            throw new SQLException(e);
        }
        Iterator<Long> removedEdges;
        try {
            removedEdges = changeTracker.getRemovedEdges(oldSCN, newSCN, 0, null);
        } catch (NullPointerException e) {
            DataChangeHandler.LOG.warn("getRemovedEdges threw an NPE", e);
            throw new SQLException(e);
        }
        Iterator<VertexChange> vertexChangeIterator;
        try {
            vertexChangeIterator = changeTracker.getVertexChanges(oldSCN, newSCN, 0, true);
        } catch (NullPointerException e) {
            DataChangeHandler.LOG.warn("getVertexChanges threw an NPE", e);
            throw new SQLException(e);
        }
        Iterator<EdgeChange> edgeChangeIterator;
        try {
            edgeChangeIterator = changeTracker.getEdgeChanges(oldSCN, newSCN, 0, true);
        } catch (NullPointerException e) {
            DataChangeHandler.LOG.warn("getEdgeChanges threw an NPE", e);
            throw new SQLException(e);
        }
        return new RdbmsChanges(removedVertices, removedEdges, vertexChangeIterator, edgeChangeIterator);

    }

    /**
     * Groups records by getID into lists and keeps arrival order within each id. Example: records
     * a (id 7), b (id 9) and c (id 7) give {7: [a, c], 9: [b]}.
     */
    private static <T extends DataChange> Long2ObjectMap<List<T>> iteratorToMap(final Iterator<T> iterator) {
        final Long2ObjectMap<List<T>> map = new Long2ObjectOpenHashMap<>();
        while (iterator.hasNext()) {
            final T value = iterator.next();
            final Long id = value.getID();
            final List<T> list;
            if (!map.containsKey(id)) {
                list = new ArrayList<>();
                map.put(id, list);
            } else {
                list = map.get(id);
            }
            list.add(value);
        }
        return map;
    }

    /**
     * Writes one block per id: an "[ID n]" header line, one line per record using its toString,
     * then a blank line.
     */
    private static <T extends DataChange> void appendChanges(final StringBuilder sb, final Long2ObjectMap<List<T>> changesMap) {
        for (final Long2ObjectMap.Entry<List<T>> changes : changesMap.long2ObjectEntrySet()) {
            sb.append("[ID ").append(changes.getLongKey()).append("]\n");
            for (final T change : changes.getValue()) {
                sb.append(change).append("\n");
            }
            sb.append("\n");
        }
    }

    public Set<Long2ObjectMap.Entry<List<VertexChange>>> getVertexChanges() {
        return this.vertexChanges.long2ObjectEntrySet();
    }

    public Set<Long2ObjectMap.Entry<List<EdgeChange>>> getEdgeChanges() {
        return this.edgeChanges.long2ObjectEntrySet();
    }

    public ChangeSet createChangeSet() {
        final ChangeSet changeSet = new ChangeSet();
        final DataChangeHandler<VertexChange> vertexChangeHandler = DataChangeHandler.getVertexChangeHandler(changeSet);
        final DataChangeHandler<EdgeChange> edgeChangeHandler = DataChangeHandler.getEdgeChangeHandler(changeSet);
        // Removals are applied before updates. handleUpdates then skips any id in these sets, so a
        // removed entity gets no add and no property change.
        for (final long idx : this.removedVertices) {
            changeSet.removeVertex(idx);
        }
        for (final long idx : this.removedEdges) {
            // A removed edge's endpoints come only from its change records, so every removed edge
            // id is expected to have records here, with a REMOVE first.
            final EdgeChange edgeChange = this.edgeChanges.get(idx).get(0);
            assert edgeChange.getChangeAction() == DataChange.ChangeAction.REMOVE : edgeChange.getChangeAction();
            changeSet.removeEdge(edgeChange.getID(), edgeChange.getSVID(), edgeChange.getDVID());
        }
        // Vertex updates are applied before edge updates, both after all removals.
        vertexChangeHandler.handleUpdates(this.getVertexChanges(), this.removedVertices);
        edgeChangeHandler.handleUpdates(this.getEdgeChanges(), this.removedEdges);
        return changeSet;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Vertex Changes:\n");
        appendChanges(sb, this.vertexChanges);
        sb.append("Edge Changes:\n");
        appendChanges(sb, this.edgeChanges);
        // The removed-id sets are printed using their own toString after all change blocks.
        sb.append("Removed Vertices: ").append(this.removedVertices).append('\n');
        sb.append("Removed Edges: ").append(this.removedEdges).append('\n');
        return sb.toString();
    }
}
