// Stand-in for the graph engine's growable list of longs.
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongArrayList;

public class BigLongSegmentList extends LongArrayList {
}
