// Stand-in for the graph engine's filter language: a number, string or boolean constant.
package oracle.pgx.filter.nodes;

import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * A constant: a {@link Number} (the parser gives {@link java.math.BigDecimal}s), a String or a Boolean.
 */
public class ConstantNode extends LeafNode {
    private final Object value;

    public ConstantNode(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** @return the constant as SQL: a number as written, a string or boolean as a quoted literal */
    public String toSQLString() {
        return value instanceof Number ? value.toString() : quote(String.valueOf(value));
    }

    static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ConstantNode clone() {
        return withTags(new ConstantNode(value));
    }

    @Override
    public String toString() {
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }
}
