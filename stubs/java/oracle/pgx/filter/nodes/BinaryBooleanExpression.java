// Stand-in for the graph engine's filter language: AND / OR of two expressions.
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * {@code left && right} or {@code left || right}.
 */
public class BinaryBooleanExpression extends BooleanExpression {
    private BooleanExpression left;
    private final LogicalOperator operator;
    private BooleanExpression right;

    /** @param operator AND or OR */
    public BinaryBooleanExpression(BooleanExpression left, LogicalOperator operator, BooleanExpression right) {
        if (operator != LogicalOperator.AND && operator != LogicalOperator.OR) {
            throw new IllegalArgumentException("not a binary operator: " + operator);
        }
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public BooleanExpression getLeftBooleanExpression() {
        return left;
    }

    public LogicalOperator getLogicalOperator() {
        return operator;
    }

    public BooleanExpression getRightBooleanExpression() {
        return right;
    }

    @Override
    BooleanExpression modify(FilterNodeModifyingVisitor visitor) {
        left = left.modify(visitor);
        right = right.modify(visitor);
        return this;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BinaryBooleanExpression clone() {
        return withTags(new BinaryBooleanExpression(left.clone(), operator, right.clone()));
    }

    @Override
    public String toString() {
        return side(left) + (operator == LogicalOperator.AND ? " && " : " || ") + side(right);
    }

    private static String side(BooleanExpression e) {
        return e instanceof BinaryBooleanExpression ? "(" + e + ")" : e.toString();
    }
}
