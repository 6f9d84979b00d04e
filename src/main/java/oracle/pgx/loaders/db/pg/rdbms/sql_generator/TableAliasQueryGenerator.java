package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

/**
 * Query part generator that handles the table aliases.
 * <p>
 * Table aliases are required for joining and accessing table columns.
 * </p>
 */
public class TableAliasQueryGenerator extends QueryPartGenerator {

  /**
   * Constructs a query generator for table aliases from the given
   * {@link QueryGenerationContext}
   *
   * @param queryGenerationContext the query generation context
   */
  public TableAliasQueryGenerator(QueryGenerationContext queryGenerationContext) {
    super(queryGenerationContext);
  }

  @Override
  protected void initializeQueryBuilder(QueryBuilder queryBuilder) {
    // Produces a plain FROM list, for example "t partition (p%partition%) vertexage, t partition
    // (p%partition%) vertex$ID".
    queryBuilder.setDelimiter(", ");
    queryBuilder.setIncludeParenthesis(false);
  }

  @Override
  protected void generateQueryPartInternal() {

    // The pivot is always listed first. The main-alias callback then skips the pivot so it is not
    // listed a second time.
    queryBuilder.addNestedQueryPart(buildPivotTableAlias());
    buildMainTableAliasQueries(this::createMainTableAlias);
    buildSecondaryTablePropertyQueries(this::createSecondaryTableAlias);
  }

  private QueryPart buildPivotTableAlias() {
    return createMainTableAlias(tableAliasMap.getPivotTableAlias());
  }

  private QueryPart createMainTableAlias(String propertyName, String mainTableAlias) {
    // exclude pivot table, as it's already included in query
    if (mainTableAlias.equals(tableAliasMap.getPivotTableAlias())) {
      return QueryPart.EMPTY_QUERY_PART;
    }

    return createMainTableAlias(mainTableAlias);
  }

  private QueryPart createMainTableAlias(String mainTableAlias) {
    // Main tables use the partitioned form, so %partition% stays a runtime hole.
    return createTableAlias(QueryTemplates.MAIN_TABLE_ALIAS_PREFIX_TEMPLATE, mainTableAlias,
        queryGenerationContext.getMainTableName());
  }

  private QueryPart createSecondaryTableAlias(String propertyName, String secondaryTableAlias) {
    // Secondary tables are never restricted to a partition.
    return createTableAlias(QueryTemplates.SECONDARY_TABLE_ALIAS_TEMPLATE, secondaryTableAlias,
        queryGenerationContext.getSecondaryTableName());
  }

  private static QueryPart createTableAlias(String template, String tableAlias, String tableName) {
    return QueryTemplates.substituteTemplate(template,
        QueryTemplates.entry("tableName", tableName),
        QueryTemplates.entry("tableAlias", tableAlias));
  }
}
