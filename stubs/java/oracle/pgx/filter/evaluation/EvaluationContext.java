// Stand-in for the graph engine's filter language: what a filter reads of the element under test.
package oracle.pgx.filter.evaluation;

import oracle.pgx.filter.nodes.RefType;

/** What a filter reads of the vertex or edge under test. */
public interface EvaluationContext {
    /** Key of the vertex (NODE, SRC, DST) or edge (EDGE) that the reference names. */
    Object getId(RefType ref);

    /** Property value of the referenced element, null when it has none. */
    Object getProperty(RefType ref, String name);

    /** The edge's label, null when it has none. */
    String getEdgeLabel();
}
