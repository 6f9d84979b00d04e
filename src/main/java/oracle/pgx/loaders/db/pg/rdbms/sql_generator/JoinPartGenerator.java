/*
 * Base for generators that write join conditions linking a table alias to the pivot table through
 * JOIN_PART_TEMPLATE.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

public abstract class JoinPartGenerator extends QueryPartGenerator {

  public JoinPartGenerator(QueryGenerationContext queryGenerationContext) {
    super(queryGenerationContext);
  }

  /**
   * When tableName is the pivot alias itself no join is needed, and the empty part is later
   * dropped by QueryBuilder. tableName must not be null.
   */
  protected QueryPart createOnDemandJoinPart(String tableName, String idColumn) {
    if (!tableName.equals(this.pivotTableName)) {
      return createJoinPart(tableName, idColumn, idColumn);
    } else {
      return QueryPart.EMPTY_QUERY_PART;
    }
  }

  /**
   * Fills all four template keys; the pivot side uses srcIdColumn and the joined table uses
   * dstIdColumn.
   */
  protected QueryPart createJoinPart(String tableName, String srcIdColumn, String dstIdColumn) {
    return QueryTemplates.substituteTemplate(
        QueryTemplates.JOIN_PART_TEMPLATE,
        QueryTemplates.entry("pivotTable", this.pivotTableName),
        QueryTemplates.entry("srcIdColumn", srcIdColumn),
        QueryTemplates.entry("tableName", tableName),
        QueryTemplates.entry("dstIdColumn", dstIdColumn));
  }
}
