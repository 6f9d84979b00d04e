// Stand-in for the graph engine's helper that closes several resources.
package oracle.pgx.common.util;

public final class AutoCloseableHelper {

    private AutoCloseableHelper() {
    }

    /**
     * Closes every non-null resource; the first failure is rethrown unchecked after the rest are closed.
     */
    public static void closeAll(AutoCloseable... resources) {
        RuntimeException failure = null;
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (Exception e) {
                if (failure == null) {
                    failure = e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
