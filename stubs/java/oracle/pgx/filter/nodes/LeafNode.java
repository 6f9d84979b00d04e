// Stand-in for the graph engine's filter language: an operand of a comparison.
package oracle.pgx.filter.nodes;

/**
 * A reference, property access, label access or constant.
 */
public abstract class LeafNode extends FilterNode {
    /** The reference this leaf reads, null for a constant; a reference reads itself. */
    RefNode ref;

    /** @return the type of the reference this leaf reads, null for a constant */
    public RefType getSingletonRefType() {
        return ref == null ? null : ref.refType;
    }

    @Override
    public abstract LeafNode clone();

    /** Puts {@code newRef} in place of this leaf's reference; returns the leaf to use from now on. */
    LeafNode withRef(RefNode newRef) {
        ref = newRef;
        return this;
    }
}
