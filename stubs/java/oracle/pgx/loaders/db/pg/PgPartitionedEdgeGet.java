// Stand-in for the graph engine's edges as read, per loading partition.
package oracle.pgx.loaders.db.pg;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

/**
 * Per partition: source and destination vertex indices in reading order and one column per configured property, then
 * the edge key column when keys are loaded, then the label column when labels are loaded.
 */
public class PgPartitionedEdgeGet {
    final BigIntSegmentList[] srcs;
    final BigIntSegmentList[] dsts;
    final PropReadHelper[][] columns;
    private final int numProperties;
    private final boolean createEdgeMapping;
    private final boolean loadLabels;

    public PgPartitionedEdgeGet(AbstractPgGraphConfig config, int numPartition) {
        numProperties = config.numEdgeProperties();
        createEdgeMapping = config.isLoadEdgeKeys();
        loadLabels = config.isLoadEdgeLabel();
        srcs = new BigIntSegmentList[numPartition];
        dsts = new BigIntSegmentList[numPartition];
        columns = new PropReadHelper[numPartition][];
        for (int p = 0; p < numPartition; p++) {
            srcs[p] = new BigIntSegmentList();
            dsts[p] = new BigIntSegmentList();
            columns[p] = new PropReadHelper[numProperties + (createEdgeMapping ? 1 : 0) + (loadLabels ? 1 : 0)];
            for (int i = 0; i < numProperties; i++) {
                columns[p][i] = new PropReadHelper(config.getEdgeProps().get(i).getType());
            }
            if (createEdgeMapping) {
                columns[p][getEdgeKeyPropIdx()] = new PropReadHelper(PropertyType.LONG);
            }
            if (loadLabels) {
                columns[p][getEdgeLabelPropIdx()] = new PropReadHelper(PropertyType.STRING);
            }
        }
    }

    public int getNumPartition() {
        return srcs.length;
    }

    public boolean isCreateEdgeMapping() {
        return createEdgeMapping;
    }

    public int getEdgeKeyPropIdx() {
        return numProperties;
    }

    public boolean isEdgeLabelLoadingEnabled() {
        return loadLabels;
    }

    public int getEdgeLabelPropIdx() {
        return numProperties + (createEdgeMapping ? 1 : 0);
    }
}
