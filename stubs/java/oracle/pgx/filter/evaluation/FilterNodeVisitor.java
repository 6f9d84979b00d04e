// Stand-in for the graph engine's filter language: a visitor of filter nodes.
package oracle.pgx.filter.evaluation;

import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;

/**
 * Called back by {@code accept} of each node kind; visitors descend into children themselves.
 */
public interface FilterNodeVisitor {
    void visit(FilterExpression node);

    void visit(BinaryBooleanExpression node);

    void visit(UnaryBooleanExpression node);

    void visit(UntypedCompareExpression node);

    void visit(HasCallNode node);

    void visit(ConstantNode node);

    void visit(RefNode node);

    void visit(PropertyAccess node);

    void visit(EdgeLabelAccess node);
}
