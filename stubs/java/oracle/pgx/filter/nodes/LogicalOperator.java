// Stand-in for the graph engine's filter language: logical operators.
package oracle.pgx.filter.nodes;

public enum LogicalOperator {
    AND, OR, NOT
}
