// Stand-in for the graph engine's graph together with its properties and labels.
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public class GmGraphWithProperties {
    private final GmGraph graph;
    private final PropertyMap vertexProperties;
    private final PropertyMap edgeProperties;
    private final GmSetProperty<String> vertexLabels;
    private final GmStringProperty edgeLabels;

    /**
     * @param vertexLabels the vertex labels, null when not loaded
     * @param edgeLabels the edge labels, null when not loaded
     */
    public GmGraphWithProperties(GmGraph graph, PropertyMap vertexProperties, PropertyMap edgeProperties,
                                 GmSetProperty<String> vertexLabels, GmStringProperty edgeLabels) {
        this.graph = graph;
        this.vertexProperties = vertexProperties;
        this.edgeProperties = edgeProperties;
        this.vertexLabels = vertexLabels;
        this.edgeLabels = edgeLabels;
    }

    public GmGraph getGraph() {
        return graph;
    }

    public PropertyMap getVertexProperties() {
        return vertexProperties;
    }

    public PropertyMap getEdgeProperties() {
        return edgeProperties;
    }

    public GmSetProperty<String> getVertexLabels() {
        return vertexLabels;
    }

    public GmStringProperty getEdgeLabels() {
        return edgeLabels;
    }
}
