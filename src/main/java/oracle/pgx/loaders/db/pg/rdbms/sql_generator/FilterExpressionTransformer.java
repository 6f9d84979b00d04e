/*
 * Translates a parsed filter expression tree into an SQL boolean condition by walking it as a
 * visitor and appending text fragments to the inherited queryBuilder. generateQueryPartInternal
 * starts at the root, and each inner node writes its own parentheses and operator around its
 * children. Leaves render constants as SQL literals, or render vertex ids, edge labels and
 * property columns through templates keyed by the table alias that the shared TableAliasMap
 * assigned to that node. The property column is chosen from the vertex or edge property type map
 * held by the context.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Map;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.ComparisonOperator;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;

public class FilterExpressionTransformer extends QueryPartGenerator implements FilterNodeVisitor {

  /**
   * Property name to type maps taken from the context; a name missing from the map yields null,
   * which visit(PropertyAccess) renders as SQL NULL.
   */
  private final Map<String, PropertyType> vertexPropertyTypes;
  private final Map<String, PropertyType> edgePropertyTypes;

  public FilterExpressionTransformer(QueryGenerationContext queryGenerationContext) {
    super(queryGenerationContext);
    this.vertexPropertyTypes = queryGenerationContext.getVertexPropertyTypes();
    this.edgePropertyTypes = queryGenerationContext.getEdgePropertyTypes();
  }

  /**
   * Maps each of the six comparison operators to its SQL symbol; any other constant throws
   * IllegalArgumentException.
   */
  private static String transformComparisonOperator(ComparisonOperator comparisonOperator) {
    switch (comparisonOperator) {
      case EQUAL:
        return "=";
      case NOTEQUAL:
        return "!=";
      case LESS:
        return "<";
      case LESSEQUAL:
        return "<=";
      case GREATER:
        return ">";
      case GREATEREQUAL:
        return ">=";
      default:
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("UNSUPPORTED_LOGICAL_OPERATOR", comparisonOperator));
    }
  }

  /**
   * Numeric types share the number column and BOOLEAN and STRING share the string column; a null
   * type returns null so the caller can emit NULL, and other types throw.
   */
  private static String getPropertyColumn(PropertyType propertyType) {
    if (propertyType == null) {
      return null;
    }
    switch (propertyType) {
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
        return QueryTemplates.NUMBER_COLUMN_NAME;
      case BOOLEAN:
      case STRING:
        return QueryTemplates.STRING_COLUMN_NAME;
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", propertyType));
    }
  }

  /**
   * AND and OR are emitted through their enum name, so the enum's toString text ends up in the
   * SQL.
   */
  private static String transformBinaryLogicalOperator(LogicalOperator logicalOperator) {
    switch (logicalOperator) {
      case AND:
      case OR:
        return logicalOperator.toString();
      default:
        throw new IllegalArgumentException(logicalOperator.toString());
    }
  }

  private static String transformUnaryLogicalOperator(LogicalOperator logicalOperator) {
    switch (logicalOperator) {
      case NOT:
        return logicalOperator.toString();
      default:
        throw new IllegalArgumentException(logicalOperator.toString());
    }
  }

  /**
   * The visitor writes its own spaces and parentheses, so parts are joined with no delimiter.
   * Otherwise " AND " would be inserted between every fragment. The whole condition is wrapped, so
   * a top-level OR stays inside the conjunction it is added to.
   */
  @Override
  protected void initializeQueryBuilder(QueryBuilder queryBuilder) {
    // The builder is configured here because the superclass constructor calls this hook before
    // this class's fields are assigned, so it must only touch the builder.
    queryBuilder.setDelimiter("");
    queryBuilder.setIncludeParenthesis(true);
  }

  @Override
  protected void generateQueryPartInternal() {
    visit(this.queryGenerationContext.getFilterExpression());
  }

  @Override
  public void visit(FilterExpression node) {
    BooleanExpression expr = node.getBooleanExpression();
    expr.accept(this);
  }

  @Override
  public void visit(BinaryBooleanExpression node) {
    BooleanExpression leftExpr = node.getLeftBooleanExpression();
    BooleanExpression rightExpr = node.getRightBooleanExpression();
    queryBuilder.addQueryPart("(");
    leftExpr.accept(this);
    queryBuilder.addQueryPart(") ");
    LogicalOperator operator = node.getLogicalOperator();
    queryBuilder.addQueryPart(transformBinaryLogicalOperator(operator));
    queryBuilder.addQueryPart(" (");
    rightExpr.accept(this);
    queryBuilder.addQueryPart(")");
  }

  @Override
  public void visit(UnaryBooleanExpression node) {
    LogicalOperator operator = node.getLogicalOperator();
    BooleanTerm booleanTerm = node.getBooleanTerm();
    if (operator == LogicalOperator.NOT) {
      queryBuilder.addQueryPart("(");
      queryBuilder.addQueryPart(transformUnaryLogicalOperator(operator));
      queryBuilder.addQueryPart(" (");
      booleanTerm.accept(this);
      queryBuilder.addQueryPart("))");
    } else {
      booleanTerm.accept(this);
    }
  }

  @Override
  public void visit(UntypedCompareExpression node) {
    LeafNode left = node.getLeft();
    LeafNode right = node.getRight();
    queryBuilder.addQueryPart("(");
    left.accept(this);
    ComparisonOperator comparisonOperator = node.getOperator();
    String transformedComparisonOperator = transformComparisonOperator(comparisonOperator);
    queryBuilder.addQueryPart(transformedComparisonOperator);
    right.accept(this);
    queryBuilder.addQueryPart(")");
  }

  @Override
  public void visit(ConstantNode node) {
    queryBuilder.addQueryPart(node.toSQLString());
  }

  @Override
  public void visit(PropertyAccess node) {
    String tableAlias = this.tableAliasMap.getAliasFor(node);
    String propertyColumn = getPropertyColumn(getPropertyType(node));
    if (propertyColumn != null) {
      QueryPart propertyAccessPart = QueryTemplates
          .substituteTemplate(
              QueryTemplates.PROPERTY_ACCESS_TEMPLATE,
              QueryTemplates.entry("tableAlias", tableAlias),
              QueryTemplates.entry("propertyColumn", propertyColumn));
      queryBuilder.addNestedQueryPart(propertyAccessPart);
    } else {
      queryBuilder.addQueryPart("NULL");
    }
  }

  /**
   * The reference type decides which map is consulted; any entity type other than VERTEX or EDGE
   * throws.
   */
  private PropertyType getPropertyType(PropertyAccess propertyAccess) {
    EntityType entityType = propertyAccess.getSingletonRefType().toEntityType();
    String propertyName = propertyAccess.getProperty().getName();
    switch (entityType) {
      case VERTEX:
        return this.vertexPropertyTypes.get(propertyName);
      case EDGE:
        return this.edgePropertyTypes.get(propertyName);
      default:
        throw new IllegalArgumentException(entityType.toString());
    }
  }

  @Override
  public void visit(RefNode node) {
    RefType refType = node.getSingletonRefType();
    if (refType != RefType.NODE && refType != RefType.SRC && refType != RefType.DST) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("UNSUPPORTED_REFERENCE_TYPE", refType));
    }
    String tableAlias = this.tableAliasMap.getAliasFor(node);
    QueryPart vertexIdAccess = QueryTemplates.substituteTemplate(
        QueryTemplates.VERTEX_ID_ACCESS_TEMPLATE,
        "tableAlias", tableAlias);
    queryBuilder.addNestedQueryPart(vertexIdAccess);
  }

  @Override
  public void visit(EdgeLabelAccess node) {
    RefType refType = node.getSingletonRefType();
    if (refType != RefType.EDGE) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_REFERENCE_TYPE", refType));
    }
    String tableAlias = this.tableAliasMap.getAliasFor(node);
    QueryPart edgeLabelAccess = QueryTemplates.substituteTemplate(QueryTemplates.EDGE_LABEL_ACCESS_TEMPLATE, "tableAlias", tableAlias);
    queryBuilder.addNestedQueryPart(edgeLabelAccess);
  }

  @Override
  public void visit(HasCallNode node) {
    queryBuilder.addQueryPart("(1 = 1)");
  }
}
