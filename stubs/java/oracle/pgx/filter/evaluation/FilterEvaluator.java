// Stand-in for the graph engine's filter language: parsing, type checking and evaluation of filters.
package oracle.pgx.filter.evaluation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.ComparisonOperator;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;

/**
 * Filter expressions:
 * <pre>
 * or := and ('||' and)*      and := unary ('&amp;&amp;' unary)*      unary := '!' unary | '(' or ')' | term
 * term := leaf op leaf | ref '.has(' string ')'      op := = != &lt; &lt;= &gt; &gt;=
 * leaf := ref | ref '.' name | ref '.label()' | number | 'string' | true | false
 * ref := vertex | edge | src | dst | both | any
 * </pre>
 * A name is one or more characters other than whitespace, {@code . ' ( ) = ! < > & |}; in a string {@code ''} is a
 * quote. Malformed filters throw IllegalArgumentException.
 */
public final class FilterEvaluator {

    private FilterEvaluator() {
    }

    /** Parses the filter's expression without checks; property types are null. */
    public static FilterExpression parse(GraphFilter filter) {
        return new Parser(filter.getExpression(), null, null).parseAll();
    }

    /**
     * Parses the filter's expression, allowing only {@code vertex} in a vertex filter and {@code edge, src, dst, both,
     * any} in an edge filter, {@code label()} only on {@code edge}; property types come from {@code config}.
     *
     * @throws IllegalArgumentException naming the problem
     */
    public static FilterExpression parseAndTypecheck(GraphFilter filter, GraphConfig config) {
        if (filter.getType() == null) {
            throw new IllegalArgumentException("filter type missing");
        }
        return new Parser(filter.getExpression(), filter.getType(), config).parseAll();
    }

    /**
     * Evaluates {@code filter} on the element {@code context} describes. A missing value makes a comparison false;
     * two numbers compare numerically, other values by their texts; BOTH holds when it holds for source and
     * destination, ANY when for either.
     */
    public static boolean evaluate(FilterExpression filter, EvaluationContext context) {
        return test(filter.getBooleanExpression(), context);
    }

    private static boolean test(BooleanTerm term, EvaluationContext context) {
        if (term instanceof BinaryBooleanExpression) {
            BinaryBooleanExpression b = (BinaryBooleanExpression) term;
            boolean left = test(b.getLeftBooleanExpression(), context);
            return b.getLogicalOperator() == LogicalOperator.AND
                ? left && test(b.getRightBooleanExpression(), context)
                : left || test(b.getRightBooleanExpression(), context);
        }
        if (term instanceof UnaryBooleanExpression) {
            UnaryBooleanExpression u = (UnaryBooleanExpression) term;
            return (u.getLogicalOperator() == LogicalOperator.NOT) != test(u.getBooleanTerm(), context);
        }
        if (term instanceof HasCallNode) {
            HasCallNode h = (HasCallNode) term;
            return quantify(h.getRef().getSingletonRefType(), r -> context.getProperty(r, h.getPropertyName()) != null);
        }
        UntypedCompareExpression c = (UntypedCompareExpression) term;
        return quantify(c.getLeft().getSingletonRefType(), l -> quantify(c.getRight().getSingletonRefType(),
            r -> compare(value(c.getLeft(), l, context), c.getOperator(), value(c.getRight(), r, context))));
    }

    /** Tests {@code test} on SRC and DST for BOTH (and) and ANY (or), else on {@code ref} itself. */
    private static boolean quantify(RefType ref, Predicate<RefType> test) {
        if (ref == RefType.BOTH) {
            return test.test(RefType.SRC) && test.test(RefType.DST);
        }
        if (ref == RefType.ANY) {
            return test.test(RefType.SRC) || test.test(RefType.DST);
        }
        return test.test(ref);
    }

    private static Object value(LeafNode leaf, RefType ref, EvaluationContext context) {
        if (leaf instanceof ConstantNode) {
            return ((ConstantNode) leaf).getValue();
        }
        if (leaf instanceof PropertyAccess) {
            return context.getProperty(ref, ((PropertyAccess) leaf).getProperty().getName());
        }
        if (leaf instanceof EdgeLabelAccess) {
            return context.getEdgeLabel();
        }
        return context.getId(ref);
    }

    private static boolean compare(Object left, ComparisonOperator op, Object right) {
        if (left == null || right == null) {
            return false;
        }
        int c = left instanceof Number && right instanceof Number
            ? compareNumbers((Number) left, (Number) right)
            : String.valueOf(left).compareTo(String.valueOf(right));
        switch (op) {
            case EQUAL:
                return c == 0;
            case NOTEQUAL:
                return c != 0;
            case LESS:
                return c < 0;
            case LESSEQUAL:
                return c <= 0;
            case GREATER:
                return c > 0;
            case GREATEREQUAL:
                return c >= 0;
            default:
                throw new IllegalArgumentException(String.valueOf(op));
        }
    }

    private static int compareNumbers(Number a, Number b) {
        if (!Double.isFinite(a.doubleValue()) || !Double.isFinite(b.doubleValue())) {
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
        return decimal(a).compareTo(decimal(b));
    }

    private static BigDecimal decimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            return new BigDecimal(n.toString()); // a float's shortest text: 0.1f equals 0.1
        }
        return BigDecimal.valueOf(n.longValue());
    }

    /** Recursive-descent parser of the grammar above; with a filter type it also checks references. */
    private static final class Parser {
        private static final Pattern NUMBER = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
        private static final String NAME_STOP = ".'()=!<>&|";

        private final String text;
        private final FilterType type;
        private final GraphConfig config;
        private int pos;

        Parser(String text, FilterType type, GraphConfig config) {
            if (text == null) {
                throw new IllegalArgumentException("filter expression missing");
            }
            this.text = text;
            this.type = type;
            this.config = config;
        }

        FilterExpression parseAll() {
            BooleanExpression e = or();
            skip();
            if (pos < text.length()) {
                throw error("unexpected '" + text.charAt(pos) + "'");
            }
            return new FilterExpression(e);
        }

        private BooleanExpression or() {
            BooleanExpression e = and();
            while (eat("||")) {
                e = new BinaryBooleanExpression(e, LogicalOperator.OR, and());
            }
            return e;
        }

        private BooleanExpression and() {
            BooleanExpression e = unary();
            while (eat("&&")) {
                e = new BinaryBooleanExpression(e, LogicalOperator.AND, unary());
            }
            return e;
        }

        private UnaryBooleanExpression unary() {
            if (eat("!")) {
                UnaryBooleanExpression inner = unary();
                return new UnaryBooleanExpression(LogicalOperator.NOT,
                    inner.getLogicalOperator() == null ? inner.getBooleanTerm() : inner);
            }
            if (eat("(")) {
                BooleanExpression e = or();
                expect(")");
                return new UnaryBooleanExpression(null, e);
            }
            return new UnaryBooleanExpression(null, term());
        }

        private BooleanTerm term() {
            FilterNode left = leaf(true);
            if (left instanceof HasCallNode) {
                return (HasCallNode) left;
            }
            ComparisonOperator op = operator();
            return new UntypedCompareExpression((LeafNode) left, op, (LeafNode) leaf(false));
        }

        private ComparisonOperator operator() {
            for (String symbol : new String[] {"<=", ">=", "!=", "=", "<", ">"}) {
                if (eat(symbol)) {
                    for (ComparisonOperator op : ComparisonOperator.values()) {
                        if (op.getSymbol().equals(symbol)) {
                            return op;
                        }
                    }
                }
            }
            throw error("expected a comparison operator (= != < <= > >=)");
        }

        /** A leaf, or (when {@code allowHas}) a has-call. */
        private FilterNode leaf(boolean allowHas) {
            skip();
            if (pos < text.length() && text.charAt(pos) == '\'') {
                return new ConstantNode(string());
            }
            Matcher number = NUMBER.matcher(text).region(pos, text.length());
            if (number.lookingAt()) {
                pos = number.end();
                return new ConstantNode(new BigDecimal(number.group()));
            }
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.equals("true") || word.equals("false")) {
                return new ConstantNode(Boolean.valueOf(word));
            }
            RefType refType = refType(word, start);
            RefNode ref = new RefNode(refType);
            if (!eat(".")) {
                return ref;
            }
            skip();
            start = pos;
            while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
                && NAME_STOP.indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (name.isEmpty()) {
                throw error("expected a property name, label() or has('name')");
            }
            if (name.equals("label") && eat("(")) {
                expect(")");
                if (type != null && refType != RefType.EDGE) {
                    throw error("label() is only allowed on edge, not on " + ref);
                }
                return new EdgeLabelAccess(ref);
            }
            if (name.equals("has") && eat("(")) {
                if (!allowHas) {
                    throw error("has() cannot be compared");
                }
                skip();
                String property = string();
                expect(")");
                return new HasCallNode(ref, property);
            }
            return new PropertyAccess(ref, new GraphPropertyConfig(name, propertyType(refType, name)));
        }

        private RefType refType(String word, int start) {
            RefType refType;
            switch (word) {
                case "vertex": refType = RefType.NODE; break;
                case "edge": refType = RefType.EDGE; break;
                case "src": refType = RefType.SRC; break;
                case "dst": refType = RefType.DST; break;
                case "both": refType = RefType.BOTH; break;
                case "any": refType = RefType.ANY; break;
                default:
                    pos = start;
                    throw error(word.isEmpty() ? "expected a reference (vertex, edge, src, dst, both, any), a number,"
                        + " a 'string', true or false" : "unknown reference '" + word + "'");
            }
            if (type == FilterType.VERTEX && refType != RefType.NODE) {
                pos = start;
                throw error("reference '" + word + "' is not allowed in a vertex filter (only vertex)");
            }
            if (type == FilterType.EDGE && refType == RefType.NODE) {
                pos = start;
                throw error("reference 'vertex' is not allowed in an edge filter (use edge, src, dst, both or any)");
            }
            return refType;
        }

        private PropertyType propertyType(RefType refType, String name) {
            if (config == null) {
                return null;
            }
            return (refType.toEntityType() == EntityType.EDGE ? config.getEdgePropertyTypes()
                : config.getVertexPropertyTypes()).get(name);
        }

        /** A quoted string at pos, {@code ''} standing for a quote. */
        private String string() {
            if (pos >= text.length() || text.charAt(pos) != '\'') {
                throw error("expected a 'string'");
            }
            StringBuilder value = new StringBuilder();
            for (pos++; pos < text.length(); pos++) {
                char c = text.charAt(pos);
                if (c == '\'') {
                    if (pos + 1 < text.length() && text.charAt(pos + 1) == '\'') {
                        pos++;
                    } else {
                        pos++;
                        return value.toString();
                    }
                }
                value.append(c);
            }
            throw error("unterminated string");
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(String token) {
            skip();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!eat(token)) {
                throw error("expected '" + token + "'");
            }
        }

        private IllegalArgumentException error(String problem) {
            return new IllegalArgumentException("invalid filter \"" + text + "\" at position " + pos + ": " + problem);
        }
    }
}
