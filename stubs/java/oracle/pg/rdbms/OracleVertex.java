// Stand-in for the database's property-graph client: a vertex read from the stored graph.
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.VertexQuery;
import com.tinkerpop.blueprints.util.StringFactory;

import java.util.Map;

/**
 * A read-only vertex: its id and properties; its label, when it has one, is the property
 * {@code GraphSONTokens._LABEL}. Traversals are not supported.
 */
public class OracleVertex extends OracleElement implements Vertex {
    OracleVertex(long id, Map<String, Object> properties) {
        super(id, properties);
    }

    @Override
    public Iterable<Edge> getEdges(Direction direction, String... labels) {
        throw new UnsupportedOperationException("traversals are not supported");
    }

    @Override
    public Iterable<Vertex> getVertices(Direction direction, String... labels) {
        throw new UnsupportedOperationException("traversals are not supported");
    }

    @Override
    public VertexQuery query() {
        throw new UnsupportedOperationException("traversals are not supported");
    }

    @Override
    public Edge addEdge(String label, Vertex inVertex) {
        throw new UnsupportedOperationException("read-only element");
    }

    @Override
    public String toString() {
        return StringFactory.vertexString(this);
    }
}
