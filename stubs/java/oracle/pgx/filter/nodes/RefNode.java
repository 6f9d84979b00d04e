// Stand-in for the graph engine's filter language: a reference to the vertex, edge or an endpoint under test.
package oracle.pgx.filter.nodes;

import java.util.Locale;

import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * {@code vertex}, {@code edge}, {@code src}, {@code dst}, {@code both} or {@code any}; as a leaf, the element's key.
 */
public class RefNode extends LeafNode {
    final RefType refType;

    public RefNode(RefType refType) {
        this.refType = refType;
        this.ref = this;
    }

    @Override
    LeafNode withRef(RefNode newRef) {
        return newRef;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public RefNode clone() {
        return withTags(new RefNode(refType));
    }

    @Override
    public String toString() {
        return refType == RefType.NODE ? "vertex" : refType.name().toLowerCase(Locale.ROOT);
    }
}
