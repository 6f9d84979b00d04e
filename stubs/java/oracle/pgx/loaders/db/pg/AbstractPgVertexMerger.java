// Stand-in for the graph engine's base of vertex mergers: what reading produced, ready to merge.
package oracle.pgx.loaders.db.pg;

import java.util.List;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

/**
 * Merges the vertices of all partitions into one order; the keys come out through vertexKeyMappingBuilder, the
 * labels in vertexLabel.
 */
public abstract class AbstractPgVertexMerger {
    protected final PgPartitionedVertexGet partitionedVertexGet;
    protected final DataStructureFactory dataStructureFactory;
    protected final AbstractPgGraphConfig config;
    protected final int numVertices;
    protected final int numPartition;
    protected final int numProperties;
    protected final BigLongSegmentList[] vertexKeySplits;
    protected final PropReadHelper[][] propertySplits;
    protected final VertexKeyMappingBuilder vertexKeyMappingBuilder = new VertexKeyMappingBuilder();
    protected GmSetProperty<String> vertexLabel;

    protected AbstractPgVertexMerger(PgPartitionedVertexGet partitionedVertexGet, DataStructureFactory factory,
                                     AbstractPgGraphConfig config) {
        this.partitionedVertexGet = partitionedVertexGet;
        this.dataStructureFactory = factory;
        this.config = config;
        this.vertexKeySplits = partitionedVertexGet.keys;
        this.propertySplits = partitionedVertexGet.columns;
        this.numPartition = partitionedVertexGet.getNumPartition();
        this.numProperties = config.numNodeProperties();
        long count = 0;
        for (BigLongSegmentList split : vertexKeySplits) {
            count += split.size();
        }
        this.numVertices = Math.toIntExact(count);
    }

    public abstract int getTotalVertexCount();

    public abstract void mergeVertices(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap vertexProps)
        throws InterruptedException, LoaderException;

    /**
     * Collects the vertex keys in merged order.
     */
    public static final class VertexKeyMappingBuilder {
        final BigLongSegmentList keys = new BigLongSegmentList();

        public void addNodeKey(long key) {
            keys.add(key);
        }
    }
}
