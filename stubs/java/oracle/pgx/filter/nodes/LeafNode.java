// Stand-in for the graph engine's filter language: an operand of a comparison.
package oracle.pgx.filter.nodes;

/**
 * A reference, property access, label access or constant.
 */
public abstract class LeafNode extends FilterNode {

    /** @return the type of the reference this leaf reads, null for a constant */
    public abstract RefType getSingletonRefType();

    @Override
    public abstract LeafNode clone();

    /** @return the reference this leaf reads, null for a constant */
    abstract RefNode refNode();

    /** Puts {@code ref} in place of this leaf's reference; returns the leaf to use from now on. */
    abstract LeafNode withRef(RefNode ref);
}
