// Stand-in for the graph engine's filter language: what a reference names.
package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.EntityType;

/**
 * NODE ({@code vertex}), EDGE, SRC, DST, BOTH (source and destination), ANY (source or destination).
 */
public enum RefType {
    NODE, EDGE, SRC, DST, BOTH, ANY;

    /** @return EDGE for EDGE, VERTEX for the others */
    public EntityType toEntityType() {
        return this == EDGE ? EntityType.EDGE : EntityType.VERTEX;
    }
}
