// Stand-in for the graph engine's filter language: the has-call term ref.has('name').
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * {@code ref.has('name')}: true when the referenced element has a value for the property.
 */
public class HasCallNode extends BooleanTerm {
    private RefNode ref;
    private final String propertyName;

    public HasCallNode(RefNode ref, String propertyName) {
        this.ref = ref;
        this.propertyName = propertyName;
    }

    public RefNode getRef() {
        return ref;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    BooleanTerm modify(FilterNodeModifyingVisitor visitor) {
        Either<RefNode, BothAnyBranches> result = visitor.visit(ref);
        if (result.isLeft()) {
            ref = result.getLeft();
            return this;
        }
        BothAnyBranches branches = result.getRight();
        HasCallNode src = clone();
        src.ref = branches.getSrcBranch();
        HasCallNode dst = clone();
        dst.ref = branches.getDstBranch();
        return join(branches, src, dst);
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public HasCallNode clone() {
        return withTags(new HasCallNode(ref.clone(), propertyName));
    }

    @Override
    public String toString() {
        return ref + ".has(" + ConstantNode.quote(propertyName) + ")";
    }
}
