// Stand-in for the graph engine's in-memory graph in compressed sparse row form.
package oracle.pgx.runtime;

import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Vertices 0..n-1 with their keys in ascending order; the edges of vertex v are the positions begin[v] to
 * begin[v+1] - 1, each holding its destination vertex and, when loaded, its key.
 */
public class GmGraph {
    private final int numNodes;
    private final long numEdges;
    private final long[] begin;
    private final IntArray nodeIdx;
    private final LongArray nodeKeys;
    private final LongArray edgeKeys;

    /**
     * @param edgeKeys the edge keys, null when they are not loaded
     */
    public GmGraph(int numNodes, long numEdges, long[] begin, IntArray nodeIdx, LongArray nodeKeys, LongArray edgeKeys) {
        this.numNodes = numNodes;
        this.numEdges = numEdges;
        this.begin = begin;
        this.nodeIdx = nodeIdx;
        this.nodeKeys = nodeKeys;
        this.edgeKeys = edgeKeys;
    }

    public int getNumNodes() {
        return numNodes;
    }

    public long getNumEdges() {
        return numEdges;
    }

    /**
     * @return the position of the first edge of the vertex; begin(numNodes) is the number of edges
     */
    public long begin(int node) {
        return begin[node];
    }

    /**
     * @return the destination vertex of the edge at the position
     */
    public int nodeIdx(long edge) {
        return nodeIdx.get(edge);
    }

    public long getNodeKey(int node) {
        return nodeKeys.get(node);
    }

    public boolean hasEdgeKeys() {
        return edgeKeys != null;
    }

    public long getEdgeKey(long edge) {
        return edgeKeys.get(edge);
    }

    /**
     * @return the vertex with the key, -1 when there is none
     */
    public int findNode(long key) {
        int low = 0;
        int high = numNodes - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midKey = nodeKeys.get(mid);
            if (midKey < key) {
                low = mid + 1;
            } else if (midKey > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }
}
