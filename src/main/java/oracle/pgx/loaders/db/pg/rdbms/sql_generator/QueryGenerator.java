/*
 * Assembles the complete SQL for a graph filter from a start part, a body and an end part, and
 * flattens the result. The body depends on whether the filter reads properties. A constant filter
 * only wraps the translated expression in CONSTANT_FILTER_QUERY_TEMPLATE. A filter that reads
 * properties fills PROPERTY_FILTER_QUERY_TEMPLATE with the id column, the pivot alias, the alias
 * query and a WHERE conjunction of joins, property selections and the translated filter.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.nodes.FilterExpression;

public final class QueryGenerator {
  private final QueryGenerationContext queryGenerationContext;

  private QueryGenerator(QueryGenerationContext queryGenerationContext) {
    this.queryGenerationContext = queryGenerationContext;
  }

  /**
   * Parses the filter's expression into a tree before delegating, so both factories build the same
   * context.
   */
  static QueryGenerator createForGraphFilter(AbstractPgGraphConfig config, GraphFilter graphFilter) {
    FilterExpression filterExpression = FilterEvaluator.parse(graphFilter.asGraphFilterWithExpression());
    return createForGraphFilter(config, graphFilter.getType(), filterExpression);
  }

  public static QueryGenerator createForGraphFilter(
      AbstractPgGraphConfig config,
      FilterType filterType,
      FilterExpression filterExpression) {
    QueryGenerationContext queryGenerationContext =
        QueryGenerationContext.create(config, filterExpression, filterType);
    return new QueryGenerator(queryGenerationContext);
  }

  public QueryPart generateQuery() {
    QueryBuilder query = new QueryBuilder();
    query.addNestedQueryPart(queryGenerationContext.createQueryStart());
    query.addNestedQueryPart(getQueryBody());
    query.addNestedQueryPart(queryGenerationContext.createQueryEnd());
    // Flattening merges fully constant subtrees into single strings, while parts that still hold
    // templates keep their structure.
    return query.flatten();
  }

  private QueryPart getQueryBody() {
    if (!queryGenerationContext.isConstantFilter()) {
      return createPropertyQueryPart();
    } else {
      return createConstantQueryPart();
    }
  }

  private QueryPart createConstantQueryPart() {
    QueryPart transformedExpression = queryGenerationContext.transformFilterExpression();
    return QueryTemplates.substituteTemplate(
        QueryTemplates.CONSTANT_FILTER_QUERY_TEMPLATE,
        "whereQuery", transformedExpression);
  }

  private QueryPart createPropertyQueryPart() {
    QueryPart tableAliasesPart = queryGenerationContext.createTableAliasQuery();
    QueryPart whereQueryPart = getPropertyQueryWherePart();
    return QueryTemplates.substituteTemplate(
        QueryTemplates.PROPERTY_FILTER_QUERY_TEMPLATE,
        QueryTemplates.entry("idColumn", queryGenerationContext.getIdColumn()),
        QueryTemplates.entry("pivotTable", queryGenerationContext.getPivotTableAlias()),
        QueryTemplates.entry("tableAliasQuery", tableAliasesPart),
        QueryTemplates.entry("whereQuery", whereQueryPart));
  }

  /**
   * The order is join conditions, then property selections, then the filter. Empty pieces drop
   * out, so the result renders like "(J AND P AND F)" with only the non-empty pieces.
   */
  private QueryPart getPropertyQueryWherePart() {
    QueryBuilder whereQueryPart = QueryBuilder.createForConjunction();
    QueryPart joinQueryPart = queryGenerationContext.createJoinPart();
    whereQueryPart.addNestedQueryPart(joinQueryPart);
    QueryPart propertySelectionPart = queryGenerationContext.createPropertySelectionPart();
    whereQueryPart.addNestedQueryPart(propertySelectionPart);
    QueryPart transformedExpression = queryGenerationContext.transformFilterExpression();
    whereQueryPart.addNestedQueryPart(transformedExpression);
    return whereQueryPart;
  }
}
