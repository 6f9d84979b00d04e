// Stand-in for the graph engine's vertices as read, per loading partition.
package oracle.pgx.loaders.db.pg;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

/**
 * Per partition: the vertex keys in reading order and one column per configured property, then the label column
 * when labels are loaded.
 */
public class PgPartitionedVertexGet {
    final BigLongSegmentList[] keys;
    final PropReadHelper[][] columns;
    private final int numProperties;
    private final boolean loadLabels;

    public PgPartitionedVertexGet(AbstractPgGraphConfig config, int numPartition) {
        numProperties = config.numNodeProperties();
        loadLabels = config.isLoadVertexLabels();
        keys = new BigLongSegmentList[numPartition];
        columns = new PropReadHelper[numPartition][];
        for (int p = 0; p < numPartition; p++) {
            keys[p] = new BigLongSegmentList();
            columns[p] = new PropReadHelper[numProperties + (loadLabels ? 1 : 0)];
            for (int i = 0; i < numProperties; i++) {
                GraphPropertyConfig property = config.getVertexProps().get(i);
                columns[p][i] = new PropReadHelper(property.getType());
            }
            if (loadLabels) {
                columns[p][numProperties] = new PropReadHelper(PropertyType.RO_STRING_SET);
            }
        }
    }

    public int getNumPartition() {
        return keys.length;
    }

    public boolean isLoadVertexPropertyAsLabel() {
        return loadLabels;
    }

    public int getVertexLabelsIndex() {
        return numProperties;
    }
}
