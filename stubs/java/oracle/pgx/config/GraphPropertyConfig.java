// Stand-in for the graph engine's config of one vertex or edge property.
package oracle.pgx.config;

import oracle.pgx.common.types.PropertyType;

public class GraphPropertyConfig {
    private final String name;
    private final PropertyType type;

    public GraphPropertyConfig(String name, PropertyType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the type, null when the graph has no property of this name
     */
    public PropertyType getType() {
        return type;
    }

    /**
     * @return 0: properties here are scalars
     */
    public int getDimension() {
        return 0;
    }
}
