// Stand-in for the graph engine's filter language: a visitor that replaces references.
package oracle.pgx.filter.evaluation;

import oracle.pgx.common.Either;
import oracle.pgx.filter.nodes.BothAnyBranches;
import oracle.pgx.filter.nodes.RefNode;

/**
 * Used by {@link oracle.pgx.filter.nodes.FilterExpression#applyModifier}.
 */
public interface FilterNodeModifyingVisitor {
    /** @return the reference to put in place of {@code node}, or a source and a destination branch */
    Either<RefNode, BothAnyBranches> visit(RefNode node);
}
