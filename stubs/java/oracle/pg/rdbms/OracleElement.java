// Stand-in for the database's property-graph client: the common part of read-only graph elements.
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.util.ElementHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** An element read from the stored graph: its id and properties; it cannot be changed. */
abstract class OracleElement implements Element {
    private final long id;
    private final Map<String, Object> properties;

    OracleElement(long id, Map<String, Object> properties) {
        this.id = id;
        this.properties = properties;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    @Override
    public Set<String> getPropertyKeys() {
        return Collections.unmodifiableSet(properties.keySet());
    }

    /**
     * In this stub, setting, removing and deleting always throw UnsupportedOperationException,
     * while the real client's elements write such changes to the stored graph.
     */
    @Override
    public void setProperty(String key, Object value) {
        throw new UnsupportedOperationException("read-only element");
    }

    @Override
    public <T> T removeProperty(String key) {
        throw new UnsupportedOperationException("read-only element");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("read-only element");
    }

    @Override
    public boolean equals(Object other) {
        return ElementHelper.areEqual(this, other);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
