// Stand-in for the graph engine's loading filter: a filter type and its expression.
package oracle.pgx.api.filter;

public class GraphFilter {
    private final FilterType type;
    private final String expression;

    public GraphFilter(FilterType type, String expression) {
        this.type = type;
        this.expression = expression;
    }

    public FilterType getType() {
        return type;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * @return this filter, which always carries its expression
     */
    public GraphFilter asGraphFilterWithExpression() {
        return this;
    }
}
