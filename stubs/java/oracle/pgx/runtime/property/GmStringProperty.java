// Stand-in for the graph engine's string property.
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

public class GmStringProperty extends GmProperty<String> {

    public GmStringProperty(long size) {
        super(PropertyType.STRING, size);
    }
}
