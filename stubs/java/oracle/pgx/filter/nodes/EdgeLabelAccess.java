// Stand-in for the graph engine's filter language: an edge's label, edge.label().
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * {@code ref.label()}.
 */
public class EdgeLabelAccess extends LeafNode {

    public EdgeLabelAccess(RefNode ref) {
        this.ref = ref;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public EdgeLabelAccess clone() {
        return withTags(new EdgeLabelAccess(ref.clone()));
    }

    @Override
    public String toString() {
        return ref + ".label()";
    }
}
