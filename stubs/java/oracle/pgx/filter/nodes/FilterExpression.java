// Stand-in for the graph engine's filter language: the root of a parsed filter.
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * A parsed filter expression.
 */
public class FilterExpression extends FilterNode {
    private BooleanExpression expression;

    public FilterExpression(BooleanExpression expression) {
        this.expression = expression;
    }

    public BooleanExpression getBooleanExpression() {
        return expression;
    }

    /**
     * Lets {@code visitor} replace every reference, in place. A comparison or has-call whose reference comes back as
     * {@link BothAnyBranches} becomes two copies of itself on the branches' references, joined by OR for ANY and AND
     * for BOTH, as a parenthesised term.
     *
     * @return this expression
     */
    public FilterExpression applyModifier(FilterNodeModifyingVisitor visitor) {
        expression = expression.modify(visitor);
        return this;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FilterExpression clone() {
        return withTags(new FilterExpression(expression.clone()));
    }

    @Override
    public String toString() {
        return expression.toString();
    }
}
