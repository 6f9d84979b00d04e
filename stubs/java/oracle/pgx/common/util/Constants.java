// Stand-in for the graph engine's constants: the patterns that guard text pasted into SQL.
package oracle.pgx.common.util;

import java.util.regex.Pattern;

public final class Constants {

    /** A table or view name: letters, digits, _ $ #, with one optional schema dot. */
    public static final Pattern STRING_SANITIZATION_REGEX_PATTERN =
        Pattern.compile("[A-Za-z0-9_$#]+(\\.[A-Za-z0-9_$#]+)?");

    /** No hint, or a parallel hint with an optional degree. */
    public static final Pattern PARALLEL_HINT_SANITIZATION_REGEX_PATTERN =
        Pattern.compile("|/\\*\\+ parallel \\*/|/\\*\\+ parallel\\(\\d+\\) \\*/");

    /** A table alias: letters, digits, _ and $. */
    public static final Pattern ID_SANITIZATION_REGEX_PATTERN = Pattern.compile("[A-Za-z0-9_$]+");

    private Constants() {
    }
}
