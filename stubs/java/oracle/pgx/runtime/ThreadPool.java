// Stand-in for the graph engine's thread pool: the segmented loop bodies that Parallel runs.
package oracle.pgx.runtime;

public final class ThreadPool {

    private ThreadPool() {
    }

    /**
     * A loop over [0, size) run in segments.
     */
    public abstract static class ForEachInt {
        final int size;

        public ForEachInt(int size) {
            this.size = size;
        }

        public abstract void doSegment(int from, int to) throws InterruptedException;
    }

    /**
     * A loop over [0, size) run in segments.
     */
    public abstract static class ForEachLong {
        final long size;

        public ForEachLong(long size) {
            this.size = size;
        }

        public abstract void doSegment(long from, long to) throws InterruptedException;
    }
}
