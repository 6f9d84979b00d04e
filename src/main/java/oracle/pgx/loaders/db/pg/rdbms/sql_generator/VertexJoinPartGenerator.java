package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

/**
 * JoinPartGenerator implementation for nodes queries
 */
public class VertexJoinPartGenerator extends JoinPartGenerator {

  /**
   * Constructs a query generator for vertex queries from the given
   * {@link QueryGenerationContext}
   *
   * @param queryGenerationContext the query generation context
   */
  public VertexJoinPartGenerator(QueryGenerationContext queryGenerationContext) {
    super(queryGenerationContext);
  }

  /**
   * Generates the join part for all main tables that are used in the filter expression
   */
  @Override
  protected void generateQueryPartInternal() {
    buildMainTableAliasQueries((propertyName, tableAlias) -> {
      // label accesses are rejected by the vertex table alias map,
      // hence we don't need to handle this
      assert !propertyName.equals(TableAliasMap.LABEL_IDENTIFIER);
      // Every main alias is joined on vid. The assert only runs when assertions are enabled with
      // -ea.
      return createOnDemandJoinPart(tableAlias, QueryTemplates.VERTEX_ID_COLUMN);
    });
  }
}
