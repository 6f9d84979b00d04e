// Stand-in for the graph engine's filter language: a term, negated or not.
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * Wraps every term: {@code !term} (operator NOT) or the term itself (operator null).
 */
public class UnaryBooleanExpression extends BooleanExpression {
    private final LogicalOperator operator;
    private BooleanTerm term;

    /** @param operator NOT, or null for none */
    public UnaryBooleanExpression(LogicalOperator operator, BooleanTerm term) {
        if (operator != null && operator != LogicalOperator.NOT) {
            throw new IllegalArgumentException("not a unary operator: " + operator);
        }
        this.operator = operator;
        this.term = term;
    }

    /** @return NOT or null */
    public LogicalOperator getLogicalOperator() {
        return operator;
    }

    public BooleanTerm getBooleanTerm() {
        return term;
    }

    @Override
    BooleanExpression modify(FilterNodeModifyingVisitor visitor) {
        term = term.modify(visitor);
        return this;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public UnaryBooleanExpression clone() {
        return withTags(new UnaryBooleanExpression(operator, term.clone()));
    }

    @Override
    public String toString() {
        String text = term instanceof BooleanExpression ? "(" + term + ")" : term.toString();
        return operator == LogicalOperator.NOT ? "!" + text : text;
    }
}
