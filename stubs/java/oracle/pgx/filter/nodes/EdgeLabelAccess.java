// Stand-in for the graph engine's filter language: an edge's label, edge.label().
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * {@code ref.label()}.
 */
public class EdgeLabelAccess extends LeafNode {
    private RefNode ref;

    public EdgeLabelAccess(RefNode ref) {
        this.ref = ref;
    }

    public RefNode getRef() {
        return ref;
    }

    @Override
    public RefType getSingletonRefType() {
        return ref.getSingletonRefType();
    }

    @Override
    RefNode refNode() {
        return ref;
    }

    @Override
    LeafNode withRef(RefNode newRef) {
        ref = newRef;
        return this;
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
