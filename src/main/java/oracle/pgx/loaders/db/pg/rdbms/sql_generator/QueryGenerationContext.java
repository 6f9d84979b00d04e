/*
 * Holds the state that every generator of one query reads: the filter tree, the table names, the
 * property type maps, and the alias map derived from the filter once at construction. The static
 * create picks the vertex or edge subclass from the filter type. Subclasses supply the alias map,
 * the join generator, the id column and the start and end templates. The create and transform
 * methods build a fresh generator on each call, and the generator reads this context back through
 * the getters.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.nodes.FilterExpression;

public abstract class QueryGenerationContext {

  private final FilterExpression filterExpression;
  private final String mainTableName;
  private final String secondaryTableName;
  private final String pivotTableAlias;
  private final TableAliasMap tableAliasMap;
  private final Map<String, PropertyType> vertexPropertyTypes;
  private final Map<String, PropertyType> edgePropertyTypes;

  /**
   * The alias map is derived last because it needs the filter, and the pivot alias is read from
   * it. createTableAliasMap() is abstract and runs inside this constructor, before any subclass
   * field is set.
   */
  public QueryGenerationContext(FilterExpression filterExpression,
      String mainTableName,
      String secondaryTableName,
      Map<String, PropertyType> vertexPropertyTypes,
      Map<String, PropertyType> edgePropertyTypes) {
    this.filterExpression = filterExpression;
    this.mainTableName = mainTableName;
    this.secondaryTableName = secondaryTableName;
    this.vertexPropertyTypes = vertexPropertyTypes;
    this.edgePropertyTypes = edgePropertyTypes;
    this.tableAliasMap = createTableAliasMap(filterExpression);
    this.pivotTableAlias = tableAliasMap.getPivotTableAlias();
  }

  private TableAliasMap createTableAliasMap(FilterExpression filterExpression) {
    TableAliasMap tableAliasMap = createTableAliasMap();
    return TableAliasMapGenerator.generateTableAliases(filterExpression, tableAliasMap);
  }

  public static QueryGenerationContext create(GraphConfig graphConfig,
      FilterExpression filterExpression,
      FilterType filterType) {
    // Table names are the graph name plus a fixed suffix; for a graph named G they are "GVT$" and
    // "GGE$".
    String vertexTableName = graphConfig.getName() + "VT$";
    String edgeTableName = graphConfig.getName() + "GE$";
    Map<String, PropertyType> vertexPropertyTypes = graphConfig.getVertexPropertyTypes();
    Map<String, PropertyType> edgePropertyTypes = graphConfig.getEdgePropertyTypes();
    switch (filterType) {
      case VERTEX:
        return new VertexQueryGenerationContext(
            filterExpression, vertexTableName, vertexPropertyTypes, edgePropertyTypes);
      case EDGE:
        // An edge filter queries the edge table, with the vertex table passed as secondary.
        return new EdgeQueryGenerationContext(
            filterExpression, edgeTableName, vertexTableName, vertexPropertyTypes, edgePropertyTypes);
      default:
        throw IllegalEnumConstantException.create(filterType, FilterType.VERTEX, FilterType.EDGE);
    }
  }

  /**
   * A filter that reads no property needs no aliases, joins or property selections, so only the
   * translated expression is used.
   */
  public boolean isConstantFilter() {
    return !tableAliasMap.hasPropertyAccess();
  }

  public String getMainTableName() {
    ErrorMessages.requireNonNull(mainTableName, "mainTableName");
    return mainTableName;
  }

  public String getSecondaryTableName() {
    ErrorMessages.requireNonNull(secondaryTableName, "secondaryTableName");
    return secondaryTableName;
  }

  public FilterExpression getFilterExpression() {
    return filterExpression;
  }

  public Map<String, PropertyType> getVertexPropertyTypes() {
    return vertexPropertyTypes;
  }

  public Map<String, PropertyType> getEdgePropertyTypes() {
    return edgePropertyTypes;
  }

  public TableAliasMap getTableAliasMap() {
    return tableAliasMap;
  }

  public String getPivotTableAlias() {
    return pivotTableAlias;
  }

  public QueryPart createTableAliasQuery() {
    // These three parts exist only for filters that access properties; the assertions guard that
    // precondition when assertions are enabled.
    assert !isConstantFilter();
    return new TableAliasQueryGenerator(this).generateQueryPart();
  }

  public QueryPart createJoinPart() {
    assert !isConstantFilter();
    return createJoinPartGenerator().generateQueryPart();
  }

  public QueryPart createPropertySelectionPart() {
    assert !isConstantFilter();
    return new PropertySelectionPartGenerator(this).generateQueryPart();
  }

  /**
   * Unlike the parts above, this is used for both constant and property filters.
   */
  public QueryPart transformFilterExpression() {
    return new FilterExpressionTransformer(this).generateQueryPart();
  }

  protected abstract TableAliasMap createTableAliasMap();

  protected abstract QueryPartGenerator createJoinPartGenerator();

  public abstract String getIdColumn();

  /**
   * Fills the subclass's start template with the main table name.
   */
  public QueryPart createQueryStart() {
    return QueryTemplates.substituteTemplate(getQueryStartTemplate(), "tableName", mainTableName);
  }

  public abstract QueryPart createQueryEnd();

  protected abstract String getQueryStartTemplate();
}
