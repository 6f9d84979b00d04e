// Stand-in for the graph engine's filter language: a term (comparison, has-call or parenthesised expression).
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * A boolean term of a filter.
 */
public abstract class BooleanTerm extends FilterNode {

    @Override
    public abstract BooleanTerm clone();

    /** Applies {@code visitor} to the references below, in place; returns the term that takes this one's place. */
    abstract BooleanTerm modify(FilterNodeModifyingVisitor visitor);

    /** The two branch terms joined by AND for BOTH and OR for ANY. */
    static BooleanExpression join(BothAnyBranches branches, BooleanTerm src, BooleanTerm dst) {
        LogicalOperator op = branches.getRefType() == RefType.BOTH ? LogicalOperator.AND : LogicalOperator.OR;
        return new BinaryBooleanExpression(new UnaryBooleanExpression(null, src), op,
            new UnaryBooleanExpression(null, dst));
    }
}
