// Stand-in for the graph engine's map of a graph's properties by name.
package oracle.pgx.runtime.property;

import java.util.LinkedHashMap;

/**
 * Properties by name, in the order they were put.
 */
public class PropertyMap extends LinkedHashMap<String, GmProperty<?>> {
}
