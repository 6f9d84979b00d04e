/*
 * Merges per-partition vertex key lists into one global vertex numbering, then gathers each vertex
 * property, and optionally a label set, into arrays indexed by that numbering. mergeVertices first
 * runs a priority-queue merge over vertexKeySplits and feeds the keys to vertexKeyMappingBuilder
 * in the order they leave the queue. When properties or labels are loaded, the merge also records,
 * for each new vertex index, the partition it came from and its position in that partition. The
 * second phase reads these two masks to copy values out of propertySplits in parallel. Both masks
 * live only inside one mergeVertices call and are closed in its finally block.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.AdditionalVertexKeyData;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.db.pg.AbstractPgVertexMerger;
import oracle.pgx.loaders.db.pg.PgLoader;
import oracle.pgx.loaders.db.pg.PgPartitionedVertexGet;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.ShortArray;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

import org.apache.commons.lang3.NotImplementedException;

public class RdbmsVertexMerger extends AbstractPgVertexMerger {

    /**
     * Set once from the config. hasProperty() also counts the label-as-property case, so use that
     * method, not this field, to decide whether the masks exist.
     */
    private final boolean hasProperty;

    /**
     * For each merged vertex index, the partition the vertex came from; with indexMask it locates
     * the source row in propertySplits. These arrays are allocated with numVertices entries only
     * when hasProperty() is true.
     */
    private ShortArray partitionMask;
    private IntArray indexMask;

    public RdbmsVertexMerger(AbstractPgGraphConfig graphConfig,
                             PgPartitionedVertexGet partitionedVertexGet,
                             DataStructureFactory dataStructureFactory) {
        super(partitionedVertexGet, dataStructureFactory, graphConfig);
        hasProperty = graphConfig.numNodeProperties() > 0;
    }

    @Override
    public int getTotalVertexCount() {
        return numVertices;
    }

    public void addDeferredVertices(AdditionalVertexKeyData additionalVertexKeyData) throws LoaderException {
        throw new NotImplementedException("not implemented");
    }

    public void fillVertexKeyMapping() {
        throw new NotImplementedException("not implemented");
    }

    public void mergeVertices(TaskContext origin,
                              List<GraphBuilderListener> listeners,
                              PropertyMap vertexProps) throws InterruptedException, LoaderException {

        try {
            // The masks are allocated before phase 1 because phase 1 fills them while it numbers
            // the vertices.
            if (hasProperty()) {
                partitionMask = dataStructureFactory.allocateShortArray(numVertices);
                indexMask = dataStructureFactory.allocateIntArray(numVertices);
            }
            PgLoader.onPhaseEntered(listeners, PgLoader.Phase.MERGE_NODES_PHASE1);
            doNodeProcessPhase1(origin);

            // Phase 2 runs only when there is something to copy; without properties or labels the
            // merge ends after numbering.
            if (hasProperty()) {
                PgLoader.onPhaseEntered(listeners, PgLoader.Phase.MERGE_NODES_PHASE2);
                doNodeProcessPhase2(origin, vertexProps);
            }
        } finally {
            AutoCloseableHelper.closeAll(partitionMask, indexMask);
        }
    }

    private boolean hasProperty() {
        return hasProperty || partitionedVertexGet.isLoadVertexPropertyAsLabel();
    }

    private void doNodeProcessPhase1(final TaskContext origin) throws InterruptedException {

        // The queue holds at most one entry per partition: the current head of that partition's
        // list. Each poll yields the smallest current key, and ties go to the lower partition
        // index.
        final PriorityQueue<PqEntryNode> queue = new PriorityQueue<>(numPartition, new PqEntryNodeComparator());

        for (short p = 0; p < vertexKeySplits.length; p++) {
            final BigLongSegmentList vertexKeySplit = vertexKeySplits[p];
            final long partitionSize = vertexKeySplit.size();
            final PqEntryNode vertexEntry = new PqEntryNode(p, vertexKeySplit, partitionSize);

            // An empty partition starts invalid, because index 0 is not below size 0, so it is
            // never queued.
            if (vertexEntry.isValid()) {
                queue.add(vertexEntry);
            }
        }

        // Polls exactly numVertices times, so numVertices must not exceed the total length of all
        // splits; the assertions catch an empty queue. Example: splits p0=[1,4] and p1=[2,3] give
        // keys 1,2,3,4, partitionMask [0,1,1,0] and indexMask [0,0,1,1].
        for (int n = 0; n < numVertices; n++) {
            final PqEntryNode e = queue.poll();
            assert e != null;
            assert e.isValid();

            final long vertexKey = e.getSrcValue();
            vertexKeyMappingBuilder.addNodeKey(vertexKey);

            if (hasProperty()) {
                partitionMask.set(n, e.getPartitionIndex());
                indexMask.set(n, e.getArrayIndex());
            }
            // The entry is out of the queue while lastSrc changes, which matters because the queue
            // orders by that field. It is requeued only if its partition still has elements.
            e.loadNextElement();
            if (e.isValid()) {
                queue.add(e);
            }
            // Cancellation is checked after every vertex.
            AbstractLoader.checkCancelled(origin);
        }
    }

    private void doNodeProcessPhase2(TaskContext origin, PropertyMap nodeProps)
            throws LoaderException {

        // For each configured property: allocate a numVertices-sized target, point every
        // partition's reader at it, copy, then close the readers.
        final List<GraphPropertyConfig> vertexProps = config.getVertexProps();
        for (int propertyIndex = 0; propertyIndex < numProperties; propertyIndex++) {
            final GraphPropertyConfig graphPropertyConfig = vertexProps.get(propertyIndex);
            final PropertyType type = graphPropertyConfig.getType();
            final int dimension = graphPropertyConfig.getDimension();
            final GmProperty<?> property = LoaderUtils.allocatePropertyForSize(dataStructureFactory, type, dimension, numVertices, propertySplits, propertyIndex);
            nodeProps.put(graphPropertyConfig.getName(), property);

            // Every partition's reader for this property must be prepared against the same target
            // before any copy starts.
            for (int i = 0; i < numPartition; i++) {
                propertySplits[i][propertyIndex].prepareCopy(property);
            }

            mergeProperty(origin, propertyIndex);

            for (int i = 0; i < numPartition; i++) {
                propertySplits[i][propertyIndex].close();
            }
        }

        // The label set goes through the same prepare, copy and close steps, using the column at
        // getVertexLabelsIndex.
        if (partitionedVertexGet.isLoadVertexPropertyAsLabel()) {
            int vertexLabelPropIndex = partitionedVertexGet.getVertexLabelsIndex();
            vertexLabel = (GmSetProperty) LoaderUtils.allocateScalarPropertyForSize(
                    dataStructureFactory,
                    PropertyType.RO_STRING_SET,
                    numVertices,
                    propertySplits,
                    vertexLabelPropIndex);
            for (PropReadHelper[] propertySplit : propertySplits) {
                propertySplit[vertexLabelPropIndex].prepareCopy(vertexLabel);
            }
            mergeProperty(origin, vertexLabelPropIndex);
            for (PropReadHelper[] propertySplit : propertySplits) {
                propertySplit[vertexLabelPropIndex].close();
            }
            // The set is frozen before it is optimized, and the field is replaced by the instance
            // optimize returns, so later readers see the optimized set.
            vertexLabel.freeze();
            vertexLabel = vertexLabel.optimize();
        }
    }

    private void mergeProperty(final TaskContext origin, final int propertyIndex) {
        // The copy runs in parallel over the merged index range. Each segment writes only its own
        // nodeIdx slots, reading the source row chosen in phase 1, and checks for cancellation
        // once.
        Parallel.foreach(new ThreadPool.ForEachInt(numVertices) {
            public void doSegment(int from, int to) throws InterruptedException {
                AbstractLoader.checkCancelled(origin);
                for (int nodeIdx = from; nodeIdx < to; nodeIdx++) {
                    final short part = partitionMask.get(nodeIdx);
                    final int index = indexMask.get(nodeIdx);
                    propertySplits[part][propertyIndex].copyElement(index, nodeIdx);
                }
            }
        });
    }

    /**
     * A queue entry for the merge queue.
     */
    private final static class PqEntryNode {

        final long arraySize;

        final short partitionIndex;

        final BigLongSegmentList srcList;

        /**
         * Starts at -1 so that the constructor's loadNextElement moves it to 0 and loads the first
         * key.
         */
        int arrayIndex = -1;

        /**
         * The key at arrayIndex. Once the entry runs past the end, it keeps the last key it
         * loaded.
         */
        long lastSrc = -1L;

        public PqEntryNode(final short partitionIdx, final BigLongSegmentList srcList, final long size) {
            partitionIndex = partitionIdx;
            this.srcList = srcList;
            arraySize = size;
            loadNextElement();
        }

        /**
         * Valid while the index is below the partition size; an invalid entry is never put back
         * into the queue.
         */
        boolean isValid() {
            return arrayIndex < arraySize;
        }

        short getPartitionIndex() {
            return partitionIndex;
        }

        int getArrayIndex() {
            return arrayIndex;
        }

        long getSrcValue() {
            return lastSrc;
        }

        void loadNextElement() {
            arrayIndex++;
            if (isValid()) {
                lastSrc = srcList.get(arrayIndex);
            }
        }
    }

    /**
     * Priority Queue Entry Comparator.
     */
    private final static class PqEntryNodeComparator implements Comparator<PqEntryNode> {

        @Override
        public int compare(final PqEntryNode t1, final PqEntryNode t2) {
            // Orders by current key, then by partition index, so equal keys from several
            // partitions come out in partition order.
            int c = Long.compare(t1.lastSrc, t2.lastSrc);
            if (c != 0) {
                return c;
            }
            c = Short.compare(t1.partitionIndex, t2.partitionIndex);
            return c;
        }
    }
}
