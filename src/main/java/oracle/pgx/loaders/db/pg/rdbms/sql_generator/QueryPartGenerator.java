/*
 * Base for the classes that produce one query fragment each. Every instance owns a QueryBuilder,
 * configured once by the overridable initializeQueryBuilder during construction. generateQueryPart
 * clears the builder, lets the subclass append parts through generateQueryPartInternal, and
 * returns the builder. The pivot alias and alias map are copied from the context for subclasses to
 * use.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Map;
import java.util.function.BiFunction;

public abstract class QueryPartGenerator {

  protected final String pivotTableName;
  protected final TableAliasMap tableAliasMap;
  protected final QueryGenerationContext queryGenerationContext;
  protected final QueryBuilder queryBuilder = new QueryBuilder();

  public QueryPartGenerator(QueryGenerationContext queryGenerationContext) {
    this.queryGenerationContext = queryGenerationContext;
    this.pivotTableName = queryGenerationContext.getPivotTableAlias();

    this.tableAliasMap = queryGenerationContext.getTableAliasMap();

    // This runs before subclass constructors, so an override may rely only on the builder and on
    // fields set above.
    initializeQueryBuilder(queryBuilder);
  }

  protected void initializeQueryBuilder(QueryBuilder queryBuilder) {
    queryBuilder.setDelimiter(" AND ");
    queryBuilder.setIncludeParenthesis(true);
  }

  protected abstract void generateQueryPartInternal();

  /**
   * The returned part is the generator's own builder, so a second call clears and refills the
   * object that the first call returned.
   */
  public final QueryPart generateQueryPart() {
    queryBuilder.clear();
    generateQueryPartInternal();
    return queryBuilder;
  }

  protected void buildMainTableAliasQueries(BiFunction<String, String, QueryPart> queryBuilder) {
    buildTableAliasQueries(this.tableAliasMap.getMainTableAliases(), queryBuilder);
  }

  protected void buildSecondaryTablePropertyQueries(BiFunction<String, String, QueryPart> queryBuilder) {
    buildTableAliasQueries(this.tableAliasMap.getSecondaryTableAliases(), queryBuilder);
  }

  /**
   * Each entry maps a property name (key) to a table name (value). The parameter shadows the
   * field, hence this.queryBuilder when nesting each result.
   */
  protected void buildTableAliasQueries(
      Iterable<Map.Entry<String, String>> properties,
      BiFunction<String, String, QueryPart> queryBuilder) {
    for (Map.Entry<String, String> property : properties) {
      String propertyName = property.getKey();
      String tableName = property.getValue();
      QueryPart innerQuery = queryBuilder.apply(propertyName, tableName);
      this.queryBuilder.addNestedQueryPart(innerQuery);
    }
  }
}
