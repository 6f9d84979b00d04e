// Stand-in for the graph engine's base of edge mergers: what reading produced, ready to merge.
package oracle.pgx.loaders.db.pg;

import java.util.List;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

/**
 * Merges the edges of all partitions into compressed sparse rows: begin and nodeIdx, with the edge keys in
 * edgeKeyArray and the labels in edgeLabel when loaded.
 */
public abstract class AbstractPgEdgeMerger {
    protected final AbstractPgGraphConfig config;
    protected final DataStructureFactory dataStructureFactory;
    protected final PgPartitionedEdgeGet partitionedEdgeGet;
    protected final int numVertices;
    protected final long numEdges;
    protected final int numProperties;
    protected final BigIntSegmentList[] srcSplits;
    protected final BigIntSegmentList[] dstSplits;
    protected final PropReadHelper[][] propSplits;
    protected long[] begin;
    protected IntArray nodeIdx;
    protected LongArray edgeKeyArray;
    protected GmStringProperty edgeLabel;

    protected AbstractPgEdgeMerger(AbstractPgGraphConfig config, DataStructureFactory factory, int numVertices,
                                   PgPartitionedEdgeGet partitionedEdgeGet) {
        this.config = config;
        this.dataStructureFactory = factory;
        this.numVertices = numVertices;
        this.partitionedEdgeGet = partitionedEdgeGet;
        this.srcSplits = partitionedEdgeGet.srcs;
        this.dstSplits = partitionedEdgeGet.dsts;
        this.propSplits = partitionedEdgeGet.columns;
        this.numProperties = config.numEdgeProperties();
        long count = 0;
        for (BigIntSegmentList split : srcSplits) {
            count += split.size();
        }
        this.numEdges = count;
    }

    public abstract void mergeEdges(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap edgeProps)
        throws InterruptedException, LoaderException;
}
