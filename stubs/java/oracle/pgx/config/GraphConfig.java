// Stand-in for the graph engine's graph config, read from java.util.Properties.
package oracle.pgx.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import oracle.pgx.api.filter.FilterStrategy;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.types.PropertyType;

/**
 * A graph's name, its vertex and edge properties, its loading filter and loading options. Two configs are equal when
 * they are of the same class and hold the same settings.
 */
public abstract class GraphConfig {
    protected final Properties properties;
    private final List<GraphPropertyConfig> vertexProps;
    private final List<GraphPropertyConfig> edgeProps;

    protected GraphConfig(Properties properties) {
        this.properties = properties;
        this.vertexProps = parseProps(properties.getProperty("vertex_props", ""));
        this.edgeProps = parseProps(properties.getProperty("edge_props", ""));
    }

    /** Parses "name:type,...". */
    private static List<GraphPropertyConfig> parseProps(String spec) {
        List<GraphPropertyConfig> props = new ArrayList<>();
        for (String entry : spec.split(",")) {
            if (!entry.isBlank()) {
                String[] nameAndType = entry.trim().split(":");
                props.add(new GraphPropertyConfig(nameAndType[0].trim(),
                    PropertyType.valueOf(nameAndType[1].trim().toUpperCase(Locale.ROOT))));
            }
        }
        return Collections.unmodifiableList(props);
    }

    private static Map<String, PropertyType> types(List<GraphPropertyConfig> props) {
        Map<String, PropertyType> types = new LinkedHashMap<>();
        props.forEach(p -> types.put(p.getName(), p.getType()));
        return types;
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(properties.getProperty(key, String.valueOf(defaultValue)).trim());
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public List<GraphPropertyConfig> getVertexProps() {
        return vertexProps;
    }

    public List<GraphPropertyConfig> getEdgeProps() {
        return edgeProps;
    }

    public Map<String, PropertyType> getVertexPropertyTypes() {
        return types(vertexProps);
    }

    public Map<String, PropertyType> getEdgePropertyTypes() {
        return types(edgeProps);
    }

    public int numNodeProperties() {
        return vertexProps.size();
    }

    public int numEdgeProperties() {
        return edgeProps.size();
    }

    public Optional<GraphFilter> getLoadingFilter() {
        String expression = properties.getProperty("loading_filter");
        if (expression == null || expression.isBlank()) {
            return Optional.empty();
        }
        String type = properties.getProperty("loading_filter_type", "vertex").trim().toUpperCase(Locale.ROOT);
        return Optional.of(new GraphFilter(FilterType.valueOf(type), expression));
    }

    public Loading getLoading() {
        return new Loading();
    }

    /**
     * Options of how the graph is loaded and updated.
     */
    public class Loading {
        public FilterStrategy getFilterStrategy() {
            return FilterStrategy.valueOf(properties.getProperty("filter_strategy", "auto").trim().toUpperCase(Locale.ROOT));
        }

        public boolean isUpdatePropertiesInPlace() {
            return getBoolean("update_properties_in_place", false);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((GraphConfig) other).properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }
}
