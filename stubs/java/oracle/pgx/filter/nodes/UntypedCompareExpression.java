// Stand-in for the graph engine's filter language: a comparison of two leaves.
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * {@code left op right}.
 */
public class UntypedCompareExpression extends BooleanTerm {
    private LeafNode left;
    private final ComparisonOperator operator;
    private LeafNode right;

    public UntypedCompareExpression(LeafNode left, ComparisonOperator operator, LeafNode right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public LeafNode getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public LeafNode getRight() {
        return right;
    }

    @Override
    BooleanTerm modify(FilterNodeModifyingVisitor visitor) {
        return modify(visitor, 0);
    }

    /** Modifies the references of the sides from {@code side} on (0 left, 1 right). */
    private BooleanTerm modify(FilterNodeModifyingVisitor visitor, int side) {
        for (; side < 2; side++) {
            RefNode ref = (side == 0 ? left : right).ref;
            if (ref == null) {
                continue;
            }
            Either<RefNode, BothAnyBranches> result = visitor.visit(ref);
            if (result.isLeft()) {
                setSide(side, result.getLeft());
                continue;
            }
            BothAnyBranches branches = result.getRight();
            UntypedCompareExpression src = clone();
            src.setSide(side, branches.getSrcBranch());
            UntypedCompareExpression dst = clone();
            dst.setSide(side, branches.getDstBranch());
            return join(branches, src.modify(visitor, side + 1), dst.modify(visitor, side + 1));
        }
        return this;
    }

    private void setSide(int side, RefNode ref) {
        if (side == 0) {
            left = left.withRef(ref);
        } else {
            right = right.withRef(ref);
        }
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public UntypedCompareExpression clone() {
        return withTags(new UntypedCompareExpression(left.clone(), operator, right.clone()));
    }

    @Override
    public String toString() {
        return left + " " + operator.getSymbol() + " " + right;
    }
}
