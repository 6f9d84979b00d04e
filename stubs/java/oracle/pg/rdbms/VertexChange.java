// Stand-in for the database's property-graph client: a recorded change of a vertex row.
package oracle.pg.rdbms;

/** A change of one property row of a vertex. */
public class VertexChange extends DataChange {
    public VertexChange(ChangeAction action, Long id, String key, Object value) {
        super(action, id, key, value);
    }
}
