// Stand-in for the graph engine's parallel runtime.
package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs loops and tasks on several threads.
 */
public final class Parallel {
    private static final int THREADS = Runtime.getRuntime().availableProcessors();

    private Parallel() {
    }

    /**
     * Runs the loop in one segment per thread and waits for all of them.
     */
    public static void foreach(ThreadPool.ForEachInt loop) {
        foreach(loop.size, (from, to) -> loop.doSegment((int) from, (int) to));
    }

    /**
     * Runs the loop in one segment per thread and waits for all of them.
     */
    public static void foreach(ThreadPool.ForEachLong loop) {
        foreach(loop.size, loop::doSegment);
    }

    private interface Segment {
        void run(long from, long to) throws InterruptedException;
    }

    private static void foreach(long size, Segment segment) {
        long step = Math.max(1, (size + THREADS - 1) / THREADS);
        List<Callable<Void>> tasks = new ArrayList<>();
        for (long from = 0; from < size; from += step) {
            long start = from;
            long end = Math.min(size, from + step);
            tasks.add(() -> {
                segment.run(start, end);
                return null;
            });
        }
        try {
            executeParallel(tasks);
        } catch (LoaderException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Runs the tasks concurrently and waits for all of them.
     *
     * @throws LoaderException wrapping the first failure
     */
    public static <T> List<T> executeParallel(Collection<? extends Callable<T>> tasks) throws LoaderException {
        if (tasks.isEmpty()) {
            return new ArrayList<>();
        }
        ExecutorService executor = Executors.newFixedThreadPool(tasks.size());
        try {
            List<Future<T>> futures = new ArrayList<>();
            for (Callable<T> task : tasks) {
                futures.add(executor.submit(task));
            }
            List<T> results = new ArrayList<>();
            LoaderException failure = null;
            for (Future<T> future : futures) {
                try {
                    results.add(future.get());
                } catch (ExecutionException e) {
                    if (failure == null) {
                        failure = e.getCause() instanceof LoaderException ? (LoaderException) e.getCause()
                            : new LoaderException(e.getCause().getMessage(), e.getCause());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new LoaderException(e);
                }
            }
            if (failure != null) {
                throw failure;
            }
            return results;
        } finally {
            executor.shutdownNow();
        }
    }
}
