// Stand-in for the graph engine's base of loaders.
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;

public abstract class AbstractLoader implements Loader {

    /**
     * @throws InterruptedException when the loading thread was interrupted
     */
    public static void checkCancelled(TaskContext origin) throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("loading cancelled");
        }
    }

    @Override
    public void close() throws LoaderException {
    }
}
