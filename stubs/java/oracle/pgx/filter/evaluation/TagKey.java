// Stand-in for the graph engine's filter language: keys of the tags analyses attach to filter nodes.
package oracle.pgx.filter.evaluation;

public enum TagKey {
    /** On a source or destination reference split off a both/any reference. */
    SAVE_SRC_OR_DST,
    /** On a filter root: its {@link FilterTargetContainer}. */
    FILTER_TARGET_CONTAINER
}
