package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;

/**
 * Traverses a filter AST with the goal of finding each reference, property access and edge label
 * access appearing in the filter.
 * <p>Each of them is then associated with an alias which is used to denote the table associated
 * with it.
 * <p>This is necessary for querying the relational DB using the generated SQL query,
 * which will need to define the expected table aliases for each property.
 */
public class TableAliasMapGenerator implements FilterNodeVisitor {

  // table aliases associated with current visitor
  private final TableAliasMap tableAliasMap;

  /**
   * C'tor to create a {@link TableAliasMapGenerator} with a given empty table alias map.
   *
   * @param tableAliasMap the pre-initialized table aliases
   */
  private TableAliasMapGenerator(TableAliasMap tableAliasMap) {
    // The given map is filled in place. The caller gets back this same instance, not a copy.
    this.tableAliasMap = tableAliasMap;
  }

  /**
   * Method to generate a table alias map for a given filter expression operating on edges
   *
   * @param filterExpression the filter expression
   * @return the table alias map to be used for filter evaluation
   */
  public static TableAliasMap generateEdgeTableAliases(FilterExpression filterExpression) {
    // A fresh map is created per call, so aliases from separate filters never mix.
    EdgeTableAliasMap tableAliasMap = new EdgeTableAliasMap();
    return generateTableAliases(filterExpression, tableAliasMap);
  }

  /**
   * Method to generate a table alias map for a given filter expression operating on vertices
   *
   * @param filterExpression the filter expression
   * @return the table alias map to be used for filter evaluation
   */
  public static TableAliasMap generateVertexTableAliases(FilterExpression filterExpression) {
    VertexTableAliasMap tableAliasMap = new VertexTableAliasMap();
    return generateTableAliases(filterExpression, tableAliasMap);
  }

  /**
   * Method to fill the given table aliases with the appropriate aliases from the filter.
   *
   * @param filterExpression the filter expression
   * @param tableAliasMap the table alias map
   * @return the populated table aliases instance
   */
  public static TableAliasMap generateTableAliases(FilterExpression filterExpression, TableAliasMap tableAliasMap) {

    // One visitor is used per call. Entries already in tableAliasMap are kept; a key that is
    // visited again has its value replaced.
    TableAliasMapGenerator tableAliasMapGenerator = new TableAliasMapGenerator(tableAliasMap);
    tableAliasMapGenerator.fillTableAliasesFrom(filterExpression);
    return tableAliasMap;
  }

  /**
   * Method to fill the table aliases with the aliases related to the filter
   *
   * @param node the filter
   */
  public void fillTableAliasesFrom(FilterExpression node) {
    visit(node);
  }

  /**
   * Method to map a variable alias to the filter expression alias
   *
   * The implementation must take the filter expression from the filter node and visit it
   *
   * @param node the filter node
   */
  @Override
  public void visit(FilterExpression node) {
    // Traversal starts only from the top-level boolean expression.
    BooleanExpression expr = node.getBooleanExpression();
    expr.accept(this);
  }

  /**
   * Adds the left and right hand sides of the binary boolean expr into the tuple's tables
   * @param node the binary boolean expression
   */
  @Override
  public void visit(BinaryBooleanExpression node) {
    BooleanExpression leftExpr = node.getLeftBooleanExpression();

    BooleanExpression rightExpr = node.getRightBooleanExpression();
    // Both branches are visited whatever the operator, so aliases on either side of an AND or OR
    // are collected.
    leftExpr.accept(this);
    rightExpr.accept(this);
  }

  /**
   * Adds the boolean term to the appropriate table within the tuple
   *
   * @param node the unary boolean expression
   */
  @Override
  public void visit(UnaryBooleanExpression node) {
    BooleanTerm booleanTerm = node.getBooleanTerm();
    booleanTerm.accept(this);
  }

  /**
   * Checks the untyped compare expression if it needs to be joined with other tables
   *
   * @param node the untyped comparison expression
   */
  @Override
  public void visit(UntypedCompareExpression node) {
    LeafNode left = node.getLeft();
    LeafNode right = node.getRight();
    // Both operands are visited. Constants add nothing, while property, reference and label
    // accesses register aliases.
    left.accept(this);
    right.accept(this);
  }

  /**
   * Ignored since the side has nothing to be translated for SQL
   *
   * @param node the constant node
   */
  @Override
  public void visit(ConstantNode node) {
    // ignored
  }

  /**
   * Adds the allocated variable name to the appropriate table within the tuple
   *
   * @param node the ref node
   */
  @Override
  public void visit(RefNode node) {
    // VertexTableAliasMap throws IllegalArgumentException here for a reference that is not a NODE
    // reference.
    tableAliasMap.putAliasFor(node);
  }

  /**
   * Adds the allocated variable name to the appropriate table within the tuple
   *
   * @param node the property access
   */
  @Override
  public void visit(PropertyAccess node) {
    tableAliasMap.putAliasFor(node);
  }

  /**
   * Adds the allocated variable name to the appropriate table within the tuple
   *
   * @param node the edge label access
   */
  @Override
  public void visit(EdgeLabelAccess node) {
    // VertexTableAliasMap always throws here, so any label access in a vertex filter aborts
    // generation.
    tableAliasMap.putAliasFor(node);
  }

  /**
   * Rejects the call node since it is not supported in DB filters
   *
   * @param node the has node
   */
  @Override
  public void visit(HasCallNode node) {
    // A has-call anywhere in the filter aborts generation. Aliases registered before this point
    // stay in the map.
    throw new UnsupportedOperationException("hasCall is not supported in DB filter");
  }

}
