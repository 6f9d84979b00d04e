// Stand-in for the database's property-graph client: a recorded change of an edge row.
package oracle.pg.rdbms;

/** A change of one property row of an edge; it also carries the edge's endpoints and label. */
public class EdgeChange extends DataChange {
    private final Long svid;
    private final Long dvid;
    private final String edgeLabel;

    public EdgeChange(ChangeAction action, Long id, Long svid, Long dvid, String edgeLabel, String key,
            Object value) {
        super(action, id, key, value);
        this.svid = svid;
        this.dvid = dvid;
        this.edgeLabel = edgeLabel;
    }

    /** The source vertex id. */
    public Long getSVID() {
        return svid;
    }

    /** The destination vertex id. */
    public Long getDVID() {
        return dvid;
    }

    public String getEdgeLabel() {
        return edgeLabel;
    }

    @Override
    public String toString() {
        return super.toString() + " " + svid + "->" + dvid + " label=" + edgeLabel;
    }
}
