// Stand-in for the graph engine's filter language: comparison operators.
package oracle.pgx.filter.nodes;

public enum ComparisonOperator {
    EQUAL("="), NOTEQUAL("!="), LESS("<"), LESSEQUAL("<="), GREATER(">"), GREATEREQUAL(">=");

    private final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    /** @return the operator as written in a filter */
    public String getSymbol() {
        return symbol;
    }
}
