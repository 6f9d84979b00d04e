/*
 * Adds one property-selection condition for every entry in the alias map, each condition naming
 * the table alias and the property it holds.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

public class PropertySelectionPartGenerator extends QueryPartGenerator {

  PropertySelectionPartGenerator(QueryGenerationContext queryGenerationContext) {
    super(queryGenerationContext);
  }

  @Override
  protected void generateQueryPartInternal() {
    // Special property names get an empty part, which QueryBuilder drops when joining, so no empty
    // condition appears between the AND delimiters.
    buildTableAliasQueries(tableAliasMap.getAllAliases(), (propertyName, tableName) -> {
      if (TableAliasMap.isSpecialPropertyName(propertyName)) {
        return QueryPart.EMPTY_QUERY_PART;
      }
      // the property name is placed inside an SQL string literal, so quotes are doubled
      return QueryTemplates.substituteTemplate(
          QueryTemplates.PROPERTY_SELECTION_TEMPLATE,
          QueryTemplates.entry("tableName", tableName),
          QueryTemplates.entry("propertyName", propertyName.replace("'", "''")));
    });
  }
}
