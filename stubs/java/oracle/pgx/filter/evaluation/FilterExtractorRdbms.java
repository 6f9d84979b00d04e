// Stand-in for the graph engine's filter language: extraction of the filter part for one target.
package oracle.pgx.filter.evaluation;

import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.LogicalOperator;

/**
 * Picks the top-level conjuncts of a filter that are for one target (DB: no has-call; STREAM: a has-call).
 */
public class FilterExtractorRdbms {
    private final FilterTarget target;

    public FilterExtractorRdbms(FilterTarget target) {
        this.target = target;
    }

    /** @return a new expression of copies of the target's conjuncts joined by AND, null when there are none */
    public FilterExpression extractFilter(FilterExpression expression) {
        if (expression == null) {
            return null;
        }
        BooleanExpression result = null;
        for (BooleanExpression conjunct : AnalyzingQueryVisitorRdbms.conjuncts(expression)) {
            if (AnalyzingQueryVisitorRdbms.targetOf(conjunct) == target) {
                BooleanExpression copy = conjunct.clone();
                result = result == null ? copy : new BinaryBooleanExpression(result, LogicalOperator.AND, copy);
            }
        }
        return result == null ? null : new FilterExpression(result);
    }
}
