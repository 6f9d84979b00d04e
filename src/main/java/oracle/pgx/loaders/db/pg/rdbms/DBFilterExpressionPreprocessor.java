package oracle.pgx.loaders.db.pg.rdbms;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.TagKey;
import oracle.pgx.filter.nodes.BothAnyBranches;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;

/**
 * Preprocess the DB filter expression: references of type BOTH or ANY are split into a source and a destination
 * reference branch.
 */
public class DBFilterExpressionPreprocessor implements FilterNodeModifyingVisitor {
    /**
     * Process the current filter expression node.
     * @param node the current filter expression node
     * @return the processed filter expression, or null if node is null
     */
    public FilterExpression process(FilterExpression node) {
        return (node != null) ? node.applyModifier(this) : null;
    }

    @Override
    public Either<RefNode, BothAnyBranches> visit(RefNode node) {
        // A BOTH or ANY reference becomes two branches, one SRC and one DST. Each is tagged
        // SAVE_SRC_OR_DST and carries the tags of the original node. The original ref type is kept
        // in the BothAnyBranches.
        RefType refType = node.getSingletonRefType();
        if (refType == RefType.BOTH || refType == RefType.ANY) {
            RefNode rn1 = new RefNode(RefType.SRC);
            rn1.putTag(TagKey.SAVE_SRC_OR_DST, true);
            node.getTags().forEach(rn1::putTag); // copy other tag(s)
            RefNode rn2 = new RefNode(RefType.DST);
            rn2.putTag(TagKey.SAVE_SRC_OR_DST, true);
            node.getTags().forEach(rn2::putTag); // copy other tag(s)
            return Either.right(new BothAnyBranches(refType, rn1, rn2));
        } else {
            // All other reference types pass through unchanged.
            return Either.left(node);
        }
    }
}
