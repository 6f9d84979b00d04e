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
      assert !propertyName.equals("$ID");
      return createOnDemandJoinPart(tableName, "eid");
    });
    // build source table alias queries
    buildTableAliasQueries(this.edgeTableAliasMap.getSrcTableAliases(), (propertyName, tableName) -> {
      assert !propertyName.equals("$LABEL");
      return createJoinPart(tableName, "svid", "vid");
    });
    // build destination table alias queries
    buildTableAliasQueries(this.edgeTableAliasMap.getDstTableAliases(), (propertyName, tableName) -> {
      assert !propertyName.equals("$LABEL");
      return createJoinPart(tableName, "dvid", "vid");
    });
  }
}
