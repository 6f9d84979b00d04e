// Stand-in for the graph engine's loader of one graph.
package oracle.pgx.loaders.api;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public interface Loader {

    /**
     * Loads the graph; its properties are put into the maps and its labels into the holders.
     */
    GmGraph loadGraphAndProperties(PropertyMap nodeProps, PropertyMap edgeProps,
                                   ObjectHolder<GmSetProperty<String>> vertexLabels,
                                   ObjectHolder<GmStringProperty> edgeLabel) throws LoaderException;

    /**
     * @return the version of the data the graph is (or would be) loaded from
     */
    String getDataSourceVersion() throws LoaderException;

    void close() throws LoaderException;
}
