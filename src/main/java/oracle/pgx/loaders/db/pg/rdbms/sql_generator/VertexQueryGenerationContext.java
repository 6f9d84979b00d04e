/*
 * Supplies the vertex-specific pieces of query generation: an alias map keyed by vertex
 * properties, a join generator on the vertex ID column, the vertex SELECT start template and an
 * ordering by vertex ID.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Map;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.nodes.FilterExpression;

final class VertexQueryGenerationContext extends QueryGenerationContext {

  public VertexQueryGenerationContext(FilterExpression filterExpression,
      String tableName,
      Map<String, PropertyType> vertexPropertyTypes,
      Map<String, PropertyType> edgePropertyTypes) {
    super(filterExpression, tableName, null, vertexPropertyTypes,
        edgePropertyTypes);
  }

    @Override
    protected TableAliasMap createTableAliasMap() {
      // This map rejects edge label accesses and any reference that is not a node, so edge filters
      // fail here.
      return new VertexTableAliasMap();
    }

    @Override
    public QueryPartGenerator createJoinPartGenerator() {
      return new VertexJoinPartGenerator(this);
    }

    @Override
    public String getIdColumn() {
      return QueryTemplates.VERTEX_ID_COLUMN;
    }

    @Override
    public QueryPart createQueryEnd() {
      // Appends " ORDER BY vid", so rows come back sorted by vertex ID.
      return new ConstantQueryPart(QueryTemplates.VERTEX_QUERY_END);
    }

    @Override
    protected String getQueryStartTemplate() {
      return QueryTemplates.VERTEX_QUERY_START_TEMPLATE;
    }
}
