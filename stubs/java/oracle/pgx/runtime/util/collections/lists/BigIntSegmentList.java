// Stand-in for the graph engine's growable list of ints.
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;

public class BigIntSegmentList extends IntArrayList {
}
