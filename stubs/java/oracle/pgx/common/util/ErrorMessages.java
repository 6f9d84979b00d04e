// Stand-in for the graph engine's error message catalogue: a message is its key followed by its arguments.
package oracle.pgx.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * @return the key followed by its arguments; no message text is made up for the key
     */
    public static String getMessage(String key, Object... args) {
        if (args.length == 0) {
            return key;
        }
        return key + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
    }

    /**
     * @throws NullPointerException naming the value when it is null
     */
    public static <T> T requireNonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(getMessage("ARG_MUST_NOT_BE_NULL", name));
        }
        return value;
    }
}
