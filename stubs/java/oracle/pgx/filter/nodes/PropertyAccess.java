// Stand-in for the graph engine's filter language: a property of a referenced element, ref.name.
package oracle.pgx.filter.nodes;

import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * {@code ref.name}; the property's type is null when the config has no such property (or none was given).
 */
public class PropertyAccess extends LeafNode {
    private final GraphPropertyConfig property;

    public PropertyAccess(RefNode ref, GraphPropertyConfig property) {
        this.ref = ref;
        this.property = property;
    }

    public GraphPropertyConfig getProperty() {
        return property;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public PropertyAccess clone() {
        return withTags(new PropertyAccess(ref.clone(), property));
    }

    @Override
    public String toString() {
        return ref + "." + property.getName();
    }
}
