// Stand-in for the graph engine's checked error of a failed load.
package oracle.pgx.runtime;

public class LoaderException extends Exception {

    public LoaderException(String message) {
        super(message);
    }

    public LoaderException(Throwable cause) {
        super(cause);
    }

    public LoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
