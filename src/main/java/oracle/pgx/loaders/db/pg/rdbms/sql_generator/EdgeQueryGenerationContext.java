/*
 * Specializes the query generation context for edge queries. It supplies an EdgeTableAliasMap for
 * aliases, an EdgeJoinPartGenerator for joins, the edge id column, and the edge templates for the
 * start and end of the query. EdgeJoinPartGenerator casts the context's alias map to
 * EdgeTableAliasMap, so createTableAliasMap must keep returning that type.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Map;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.nodes.FilterExpression;

/**
 * Edges query generation specific initialization of the query generation context
 */
final class EdgeQueryGenerationContext extends QueryGenerationContext {

  public EdgeQueryGenerationContext(FilterExpression filterExpression,
      String edgeTableName, String vertexTableName,
      Map<String, PropertyType> vertexPropertyTypes, Map<String, PropertyType> edgePropertyTypes) {
    super(filterExpression, edgeTableName, vertexTableName, vertexPropertyTypes, edgePropertyTypes);
  }

  @Override
  protected TableAliasMap createTableAliasMap() {
    return new EdgeTableAliasMap();
  }

  @Override
  public QueryPartGenerator createJoinPartGenerator() {
    return new EdgeJoinPartGenerator(this);
  }

  @Override
  public String getIdColumn() {
    return QueryTemplates.EDGE_ID_COLUMN;
  }

  @Override
  public QueryPart createQueryEnd() {
    return new ConstantQueryPart(QueryTemplates.EDGE_QUERY_END);
  }

  @Override
  protected String getQueryStartTemplate() {
    return QueryTemplates.EDGE_QUERY_START_TEMPLATE;
  }
}
