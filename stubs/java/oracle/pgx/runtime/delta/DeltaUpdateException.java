// Stand-in for the graph engine's unchecked error of a failed delta update.
package oracle.pgx.runtime.delta;

public class DeltaUpdateException extends RuntimeException {

    public DeltaUpdateException(String message) {
        super(message);
    }

    public DeltaUpdateException(Throwable cause) {
        super(cause);
    }

    public DeltaUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
