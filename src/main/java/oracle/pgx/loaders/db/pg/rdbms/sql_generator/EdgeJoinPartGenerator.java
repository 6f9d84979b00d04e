/*
 * Builds the join parts of an edge query from the aliases collected in the edge alias map.
 * Edge-side aliases get on-demand joins on the edge id column. Source and destination aliases join
 * their table's vertex id column against the edge's source or destination vertex id column.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

/**
 * Creates Join parts for edges.
 */
public class EdgeJoinPartGenerator extends JoinPartGenerator {

  private final EdgeTableAliasMap edgeTableAliasMap;

  public EdgeJoinPartGenerator(QueryGenerationContext queryGenerationContext) {
    super(queryGenerationContext);
    this.edgeTableAliasMap = (EdgeTableAliasMap) queryGenerationContext.getTableAliasMap();
  }

  @Override
  public void generateQueryPartInternal() {
    // build main table alias queries
    buildMainTableAliasQueries((propertyName, tableName) -> {
      // Edge-side aliases must not include the ID entry; the assert checks this only when
      // assertions are enabled.
      assert !propertyName.equals(TableAliasMap.ID_IDENTIFIER);
      return createOnDemandJoinPart(tableName, QueryTemplates.EDGE_ID_COLUMN);
    });
    // build source table alias queries
    buildTableAliasQueries(this.edgeTableAliasMap.getSrcTableAliases(), (propertyName, tableName) -> {
      // Source and destination aliases must not include a label entry, since only edges carry one
      // in this map.
      assert !propertyName.equals(TableAliasMap.LABEL_IDENTIFIER);
      return createJoinPart(tableName, QueryTemplates.SRC_VERTEX_ID_COLUMN, QueryTemplates.VERTEX_ID_COLUMN);
    });
    // build destination table alias queries
    buildTableAliasQueries(this.edgeTableAliasMap.getDstTableAliases(), (propertyName, tableName) -> {
      assert !propertyName.equals(TableAliasMap.LABEL_IDENTIFIER);
      return createJoinPart(tableName, QueryTemplates.DST_VERTEX_ID_COLUMN, QueryTemplates.VERTEX_ID_COLUMN);
    });
  }
}
