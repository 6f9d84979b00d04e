/*
 * Builds CSR arrays from edge lists that arrive split by partition, each already sorted within
 * itself. Phase 1 merges the partitions through a priority queue holding at most one cursor per
 * partition, filling begin and nodeIdx. When properties are needed, phase 1 also records, for
 * every merged edge, which partition and position it came from. Phase 2 uses those two masks to
 * copy each edge property, the edge key and the label from the partition splits into arrays in
 * merged order, so it must follow phase 1.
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
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.db.pg.AbstractPgEdgeMerger;
import oracle.pgx.loaders.db.pg.PgLoader;
import oracle.pgx.loaders.db.pg.PgPartitionedEdgeGet;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.ShortArray;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized edge merger for RDBMS specific layout. The edges are sorted only within each partition.<br/>
 * Instead of sorting the edges across the partitions, a priority queue with one entry per partition is used to merge
 * the edges of all partitions in order.
 *
 */
public final class RdbmsEdgeMerger extends AbstractPgEdgeMerger {

  private static final Logger LOG = LoggerFactory.getLogger(RdbmsEdgeMerger.class);

  /**
   * True when edge properties, an edge key mapping or edge labels must be loaded; only then are
   * the masks allocated and phase 2 run.
   */
  private final boolean hasProperty;
  private final int numPartition;

  /**
   * For each edge position in merged order, partitionMask holds the partition the edge came from
   * and indexMask its position within that partition's lists.
   */
  private ShortArray partitionMask;
  private IntArray indexMask;

  public RdbmsEdgeMerger(
      AbstractPgGraphConfig graphConfig, DataStructureFactory dataStructureFactory, int numVertices,
      PgPartitionedEdgeGet partitionedEdgeGet
  ) {
    super(graphConfig, dataStructureFactory, numVertices, partitionedEdgeGet);
    this.numPartition = partitionedEdgeGet.getNumPartition();
    this.hasProperty =
        graphConfig.numEdgeProperties() > 0 || partitionedEdgeGet.isCreateEdgeMapping() || partitionedEdgeGet.isEdgeLabelLoadingEnabled();
  }

  public void mergeEdges(
      TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap edgeProps
  ) throws InterruptedException, LoaderException {

    LOG.debug("Merging {} vertices, {} edges", numVertices, numEdges);

    try {
      if (hasProperty) {
        partitionMask = dataStructureFactory.allocateShortArray(numEdges);
        indexMask = dataStructureFactory.allocateIntArray(numEdges);
      }

      PgLoader.onPhaseEntered(listeners, PgLoader.Phase.MERGE_EDGES_PHASE1);
      doEdgeProcessPhase1(origin);

      if (hasProperty) {
        PgLoader.onPhaseEntered(listeners, PgLoader.Phase.MERGE_EDGES_PHASE2);
        doEdgeProcessPhase2(origin, edgeProps);
      }
    } finally {
      // The masks serve only the copy in phase 2, so they are released here whether merging
      // succeeds or fails.
      AutoCloseableHelper.closeAll(partitionMask, indexMask);
    }
  }

  /**
   * Fills begin with numVertices + 1 offsets and nodeIdx with destinations. Take four vertices and
   * edges 0→2, 2→1 and 2→3. Polling 0→2 writes nodeIdx[0]. Polling 2→1 skips vertex 1, setting
   * begin[1] and begin[2] to 1. After 2→3 the queue is empty, so begin[3] is 3, and the end step
   * sets begin[4] to 3, giving [0, 1, 1, 3, 3].
   */
  private void doEdgeProcessPhase1(TaskContext origin) throws InterruptedException {

    begin = new long[numVertices + 1];
    nodeIdx = dataStructureFactory.allocateIntArray(numEdges);

    try {
      PriorityQueue<PqEntryEdge> queue = initializeEdgeQueue();
      begin[0] = 0;
      long currentEdgeIdx = 0;
      int currentSrcVertex = 0;
      PqEntryEdge edgeEntry;

      while (currentSrcVertex < numVertices) {
        edgeEntry = queue.poll();
        if (edgeEntry != null) {
          assert edgeEntry.isValid();
          int srcIdx = edgeEntry.getSrcValue();
          assert srcIdx >= currentSrcVertex : srcIdx + " < " + currentSrcVertex;

          // Vertices with no outgoing edges between the old and new source get the current edge
          // index as their begin, so their ranges are empty.
          if (srcIdx > currentSrcVertex) {
            currentSrcVertex = switchCurrentSrcVertex(currentEdgeIdx, currentSrcVertex, srcIdx);
          }

          // Take the next edge from this source and add to CSR
          currentEdgeIdx = deltaUpdateCsr(currentEdgeIdx, edgeEntry);
          // An entry goes back into the queue only while its partition has edges left, so the
          // queue ends empty.
          edgeEntry.loadNextElement();
          if (edgeEntry.isValid()) {
            queue.add(edgeEntry);
          }
          AbstractLoader.checkCancelled(origin);
        } else {
          //  Done with all edges. Fill out remaining vertices.
          currentSrcVertex++;
          for (; currentSrcVertex < numVertices; currentSrcVertex++) {
            begin[currentSrcVertex] = currentEdgeIdx;
          }
          break;
        }
      }

      // Every edge of every partition must have been placed exactly once; the last offset closes
      // the final vertex's range.
      assert currentEdgeIdx == numEdges : currentEdgeIdx + " != " + numEdges;
      begin[numVertices] = numEdges;
    } catch (InterruptedException e) {
      AutoCloseableHelper.closeAll(nodeIdx);
      throw e;
    }
  }

  /**
   * Returns srcIdx after setting begin to currentEdgeIdx for srcIdx and for every vertex skipped
   * before it; the sole caller invokes it only when srcIdx exceeds currentSrcVertex.
   */
  private int switchCurrentSrcVertex(long currentEdgeIdx, int currentSrcVertex, int srcIdx) {
    // Start next src vertex and keep moving until you hit srcIdx
    currentSrcVertex++;
    while (currentSrcVertex < srcIdx) {
      begin[currentSrcVertex++] = currentEdgeIdx;
    }
    // At this point, currentSrcVertex == srcIdx
    begin[currentSrcVertex] = currentEdgeIdx;
    return currentSrcVertex;
  }

  /**
   * Writes the entry's destination into the next CSR slot and, when needed, where the edge's
   * properties live, then returns the following slot index.
   */
  private long deltaUpdateCsr(long currentEdgeIdx, PqEntryEdge edgeEntry) {
    int destIdx = edgeEntry.getDestValue();
    nodeIdx.set(currentEdgeIdx, destIdx);

    if (hasProperty) {
      partitionMask.set(currentEdgeIdx, edgeEntry.getPartitionIndex());
      indexMask.set(currentEdgeIdx, edgeEntry.getArrayIndex());
    }

    return ++currentEdgeIdx;
  }

  /**
   * Creates one cursor per partition from the parallel srcSplits and dstSplits lists; partitions
   * with no edges never enter the queue.
   */
  private PriorityQueue<PqEntryEdge> initializeEdgeQueue() {
    PriorityQueue<PqEntryEdge> queue = new PriorityQueue<>(numPartition, new PqEntryEdgeComparator());
    PqEntryEdge edgeEntry;

    assert srcSplits.length == dstSplits.length;
    for (short p = 0; p < srcSplits.length; p++) {
      long splitsSize = srcSplits[p].size();
      edgeEntry = new PqEntryEdge(p, srcSplits[p], dstSplits[p], splitsSize);
      if (edgeEntry.isValid()) {
        queue.add(edgeEntry);
      }
    }
    return queue;
  }

  /**
   * Configured properties are read in order; the edge key and the label come from their own column
   * indices in propSplits.
   */
  private void doEdgeProcessPhase2(TaskContext origin, PropertyMap edgeProps) throws InterruptedException, LoaderException {
    List<GraphPropertyConfig> edgePropConfigs = config.getEdgeProps();

    for (int j = 0; j < numProperties; j++) {
      GraphPropertyConfig graphPropertyConfig = edgePropConfigs.get(j);

      final PropertyType type = graphPropertyConfig.getType();
      final int dimension = graphPropertyConfig.getDimension();
      LOG.debug("allocation array for property {}", graphPropertyConfig.getName());
      // Each property is sized for all edges and registered in edgeProps before it is filled.
      GmProperty<?> eProp =
          LoaderUtils.allocatePropertyForSize(dataStructureFactory, type, dimension, numEdges, propSplits, j);
      edgeProps.put(graphPropertyConfig.getName(), eProp);
      readProperty(origin, j, eProp);
    }

    if (partitionedEdgeGet.isCreateEdgeMapping()) {
      LOG.debug("allocation array for edge key");
      GmProperty<?> eProp =
          JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, PropertyType.LONG, numEdges);
      // The key column is read as LONG, and its raw long array is kept in edgeKeyArray.
      int edgePropIdx = partitionedEdgeGet.getEdgeKeyPropIdx();
      readProperty(origin, edgePropIdx, eProp);
      edgeKeyArray = ((LongProperty) eProp).getLongArray();
    }

    if (partitionedEdgeGet.isEdgeLabelLoadingEnabled()) {
      int edgePropIdx = partitionedEdgeGet.getEdgeLabelPropIdx();
      edgeLabel = (GmStringProperty) LoaderUtils
          .allocateScalarPropertyForSize(dataStructureFactory, PropertyType.STRING, numEdges, propSplits, edgePropIdx);
      readProperty(origin, edgePropIdx, edgeLabel);
    }
  }

  /**
   * Copies column j of every partition into eProp, then closes and clears those splits, so each
   * column can be read only once.
   */
  private void readProperty(TaskContext origin, int j, GmProperty<?> eProp) throws InterruptedException {
    for (int i = 0; i < numPartition; i++) {
      // Prepare each split for copying its values into eProp
      propSplits[i][j].prepareCopy(eProp);
    }

    // Use the partition and index masks to copy values into the dst array in the correct order.
    mergeProperty(origin, j);

    // Close the original splits as soon as we are done copying the data.
    for (int i = 0; i < numPartition; i++) {
      propSplits[i][j].close();
      // Free the pointer to this closed property
      propSplits[i][j] = null;
    }
  }

  /**
   * Copies in parallel over merged edge positions. If merged edge 5 came from partition 2 at
   * position 7, partitionMask[5] is 2 and indexMask[5] is 7, so copyElement(7, 5) runs. Each
   * segment writes only its own positions.
   */
  private void mergeProperty(TaskContext origin, final int currProperty)
      throws InterruptedException {
    ThreadPool.ForEachLong forEachLong = new ThreadPool.ForEachLong(numEdges) {
      @Override
      public void doSegment(long from, long to) throws InterruptedException {
        // Create copy
        AbstractLoader.checkCancelled(origin);
        for (long edgeIndex = from; edgeIndex < to; edgeIndex++) {
          // determine position in src/dst property array
          final short part = partitionMask.get(edgeIndex);
          final int index = indexMask.get(edgeIndex);
          propSplits[part][currProperty].copyElement(index, edgeIndex);
        }
      }
    };
    Parallel.foreach(forEachLong);
    AbstractLoader.checkCancelled(origin);
  }

  /**
   * Cursor over one partition's source and destination lists. arrayIndex starts at -1, so the
   * constructor's loadNextElement moves it to the first edge. lastSrc and lastDest cache the
   * current edge for the comparator, and an empty partition is invalid at once.
   */
  private static final class PqEntryEdge {

    final BigIntSegmentList srcList;
    final BigIntSegmentList destList;
    final short partitionIndex;
    final long arraySize;
    int arrayIndex = -1;
    int lastSrc = 0;
    int lastDest = 0;

    public PqEntryEdge(short partitionIdx, BigIntSegmentList srcList, BigIntSegmentList destList, long size) {
      this.partitionIndex = partitionIdx;
      this.srcList = srcList;
      this.destList = destList;
      this.arraySize = size;
      loadNextElement();
    }

    boolean isValid() {
      return arrayIndex < arraySize;
    }

    short getPartitionIndex() {
      return partitionIndex;
    }

    int getArrayIndex() {
      return arrayIndex;
    }

    int getSrcValue() {
      return lastSrc;
    }

    int getDestValue() {
      return lastDest;
    }

    void loadNextElement() {
      arrayIndex++;
      if (isValid()) {
        lastSrc = srcList.get(arrayIndex);
        lastDest = destList.get(arrayIndex);
      }
    }
  }

  /**
   * Orders by source, then destination, then partition index, so equal edges from several
   * partitions are merged in partition order.
   */
  private static final class PqEntryEdgeComparator implements Comparator<PqEntryEdge> {

    @Override
    public int compare(PqEntryEdge t1, PqEntryEdge t2) {
      int c = Integer.compare(t1.lastSrc, t2.lastSrc);
      if (c != 0) {
        return c;
      }
      c = Integer.compare(t1.lastDest, t2.lastDest);
      if (c != 0) {
        return c;
      }
      return Short.compare(t1.partitionIndex, t2.partitionIndex);
    }
  }
}
