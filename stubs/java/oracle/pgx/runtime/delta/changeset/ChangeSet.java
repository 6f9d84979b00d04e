// Stand-in for the graph engine's change set: the changes to apply to a loaded graph, in order.
package oracle.pgx.runtime.delta.changeset;

import static oracle.pgx.runtime.delta.changeset.ChangeSetAction.Kind.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.runtime.delta.changeset.ChangeSetAction.Kind;

/**
 * An ordered list of {@link ChangeSetAction}s. Vertices and edges are named by their keys.
 */
public class ChangeSet {
    private final List<ChangeSetAction> actions = new ArrayList<>();

    private void add(Kind kind, long id, long srcId, long dstId, String key, Object value) {
        actions.add(new ChangeSetAction(kind, id, srcId, dstId, key, value));
    }

    public void addVertex(long id) {
        add(ADD_VERTEX, id, 0, 0, null, null);
    }

    public void removeVertex(long id) {
        add(REMOVE_VERTEX, id, 0, 0, null, null);
    }

    /** @param value the new value, or {@link ChangeSetAction#DEFAULT_VALUE_MARKER} */
    public void setVertexPropertyValue(long id, String key, Object value) {
        add(SET_VERTEX_PROPERTY, id, 0, 0, key, value);
    }

    public void addEdge(long id, long srcId, long dstId) {
        add(ADD_EDGE, id, srcId, dstId, null, null);
    }

    public void removeEdge(long id, long srcId, long dstId) {
        add(REMOVE_EDGE, id, srcId, dstId, null, null);
    }

    /** @param value the new value, or {@link ChangeSetAction#DEFAULT_VALUE_MARKER} */
    public void setEdgePropertyValue(long id, long srcId, long dstId, String key, Object value) {
        add(SET_EDGE_PROPERTY, id, srcId, dstId, key, value);
    }

    /** @param label the new label; null clears it */
    public void setEdgeLabel(long id, long srcId, long dstId, String label) {
        add(label == null ? CLEAR_EDGE_LABEL : SET_EDGE_LABEL, id, srcId, dstId, null, label);
    }

    public void clearEdgeLabel(long id, long srcId, long dstId) {
        add(CLEAR_EDGE_LABEL, id, srcId, dstId, null, null);
    }

    /** Appends the actions of the other change set after these. */
    public void apply(ChangeSet other) {
        actions.addAll(other.actions);
    }

    /** @return the number of actions */
    public long getTotalChanges() {
        return actions.size();
    }

    /** @return the actions in order (read-only view) */
    public List<ChangeSetAction> getActions() {
        return Collections.unmodifiableList(actions);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ChangeSet (").append(actions.size()).append(" changes)");
        actions.forEach(a -> sb.append("\n  ").append(a));
        return sb.toString();
    }
}
