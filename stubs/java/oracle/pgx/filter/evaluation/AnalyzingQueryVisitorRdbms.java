// Stand-in for the graph engine's filter language: the analysis of which filter parts the database can evaluate.
package oracle.pgx.filter.evaluation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;

/**
 * Tags a filter root with TagKey.FILTER_TARGET_CONTAINER: DB when some top-level conjunct holds no has-call, STREAM
 * when some conjunct holds one.
 */
public class AnalyzingQueryVisitorRdbms implements FilterNodeVisitor {
    private boolean hasCall;

    @Override
    public void visit(FilterExpression node) {
        Set<FilterTarget> targets = EnumSet.noneOf(FilterTarget.class);
        conjuncts(node).forEach(conjunct -> targets.add(targetOf(conjunct)));
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(targets));
    }

    /** The top-level conjuncts, through AND nodes and parenthesised terms without operator. */
    static List<BooleanExpression> conjuncts(FilterExpression expression) {
        List<BooleanExpression> result = new ArrayList<>();
        addConjuncts(expression.getBooleanExpression(), result);
        return result;
    }

    private static void addConjuncts(BooleanExpression e, List<BooleanExpression> result) {
        if (e instanceof BinaryBooleanExpression && ((BinaryBooleanExpression) e).getLogicalOperator() == LogicalOperator.AND) {
            addConjuncts(((BinaryBooleanExpression) e).getLeftBooleanExpression(), result);
            addConjuncts(((BinaryBooleanExpression) e).getRightBooleanExpression(), result);
        } else if (e instanceof UnaryBooleanExpression && ((UnaryBooleanExpression) e).getLogicalOperator() == null
            && ((UnaryBooleanExpression) e).getBooleanTerm() instanceof BooleanExpression) {
            addConjuncts((BooleanExpression) ((UnaryBooleanExpression) e).getBooleanTerm(), result);
        } else {
            result.add(e);
        }
    }

    /** @return STREAM when {@code term} holds a has-call, else DB */
    static FilterTarget targetOf(BooleanTerm term) {
        AnalyzingQueryVisitorRdbms visitor = new AnalyzingQueryVisitorRdbms();
        term.accept(visitor);
        return visitor.hasCall ? FilterTarget.STREAM : FilterTarget.DB;
    }

    @Override
    public void visit(BinaryBooleanExpression node) {
        node.getLeftBooleanExpression().accept(this);
        node.getRightBooleanExpression().accept(this);
    }

    @Override
    public void visit(UnaryBooleanExpression node) {
        node.getBooleanTerm().accept(this);
    }

    @Override
    public void visit(HasCallNode node) {
        hasCall = true;
    }

    @Override
    public void visit(UntypedCompareExpression node) {
        // leaves hold no has-call
    }

    @Override
    public void visit(ConstantNode node) {
    }

    @Override
    public void visit(RefNode node) {
    }

    @Override
    public void visit(PropertyAccess node) {
    }

    @Override
    public void visit(EdgeLabelAccess node) {
    }
}
