// Stand-in for the database's property-graph client: an edge read from the stored graph.
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.util.ExceptionFactory;
import com.tinkerpop.blueprints.util.StringFactory;

import java.util.Collections;
import java.util.Map;

/** A read-only edge: id, label, properties and its endpoints, which carry only their ids. */
public class OracleEdge extends OracleElement implements Edge {
    private final OracleVertex source;
    private final OracleVertex destination;
    private final String label;

    OracleEdge(long id, long svid, long dvid, String label, Map<String, Object> properties) {
        super(id, properties);
        this.source = new OracleVertex(svid, Collections.emptyMap());
        this.destination = new OracleVertex(dvid, Collections.emptyMap());
        this.label = label;
    }

    @Override
    public OracleVertex getVertex(Direction direction) {
        switch (direction) {
            case OUT:
                return source;
            case IN:
                return destination;
            default:
                throw ExceptionFactory.bothIsNotSupported();
        }
    }

    /** The destination vertex. */
    public OracleVertex getInVertex() {
        return destination;
    }

    /** The source vertex. */
    public OracleVertex getOutVertex() {
        return source;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return StringFactory.edgeString(this);
    }
}
