// Stand-in for the graph engine's filter language: a both/any reference split into source and destination.
package oracle.pgx.filter.nodes;

/**
 * What a modifying visitor returns for a BOTH or ANY reference: the references to use on the source and on the
 * destination.
 */
public class BothAnyBranches {
    private final RefType refType;
    private final RefNode srcBranch;
    private final RefNode dstBranch;

    /** @param refType BOTH (branches joined by AND) or ANY (joined by OR) */
    public BothAnyBranches(RefType refType, RefNode srcBranch, RefNode dstBranch) {
        this.refType = refType;
        this.srcBranch = srcBranch;
        this.dstBranch = dstBranch;
    }

    public RefType getRefType() {
        return refType;
    }

    public RefNode getSrcBranch() {
        return srcBranch;
    }

    public RefNode getDstBranch() {
        return dstBranch;
    }
}
