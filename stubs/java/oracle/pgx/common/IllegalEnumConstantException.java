// Stand-in for the graph engine's error for an enum constant a switch does not handle.
package oracle.pgx.common;

import java.util.Arrays;

/**
 * Thrown when an enum constant is not one that the code can handle.
 */
public class IllegalEnumConstantException extends IllegalArgumentException {

    public IllegalEnumConstantException(Enum<?> constant) {
        super("unexpected constant " + constant);
    }

    private IllegalEnumConstantException(String message) {
        super(message);
    }

    /**
     * @return an exception whose message names the constant and the expected ones
     */
    public static IllegalEnumConstantException create(Enum<?> constant, Enum<?>... expected) {
        return new IllegalEnumConstantException("unexpected constant " + constant + ", expected one of " + Arrays.toString(expected));
    }
}
