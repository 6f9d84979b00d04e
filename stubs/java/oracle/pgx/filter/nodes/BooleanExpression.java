// Stand-in for the graph engine's filter language: a boolean expression.
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

/**
 * A binary or unary boolean expression; in parentheses it is a term itself.
 */
public abstract class BooleanExpression extends BooleanTerm {

    @Override
    public abstract BooleanExpression clone();

    @Override
    abstract BooleanExpression modify(FilterNodeModifyingVisitor visitor);
}
