// Stand-in for the graph engine's single change of a change set.
package oracle.pgx.runtime.delta.changeset;

/**
 * One change: its kind, the vertex or edge key, for edge changes the source and destination vertex keys (0 for vertex
 * changes), for property changes the property key and value, for SET_EDGE_LABEL the label as value.
 */
public record ChangeSetAction(Kind kind, long id, long srcId, long dstId, String key, Object value) {

    /** A property value that resets the property to its type's default. */
    public static final Object DEFAULT_VALUE_MARKER = new Object() {
        @Override
        public String toString() {
            return "<default>";
        }
    };

    /** The kinds of change; the edge kinds come after the vertex kinds. */
    public enum Kind {
        ADD_VERTEX, REMOVE_VERTEX, SET_VERTEX_PROPERTY, ADD_EDGE, REMOVE_EDGE, SET_EDGE_PROPERTY, SET_EDGE_LABEL,
        CLEAR_EDGE_LABEL;

        public boolean isEdge() {
            return compareTo(ADD_EDGE) >= 0;
        }
    }

    @Override
    public String toString() {
        String target = kind.isEdge() ? "edge " + id + " (" + srcId + " -> " + dstId + ")" : "vertex " + id;
        String what = key != null ? " " + key + " = " + value : kind == Kind.SET_EDGE_LABEL ? " " + value : "";
        return kind + " " + target + what;
    }
}
