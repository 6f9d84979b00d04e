package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;

/**
 * TableAliasMap maps a filter property, reference or label type to an alias in the
 * associated SQL query.
 * <p>There might be several tables, e.g. in a vertex
 * context, for each vertex, there can be several properties, each in a different table.
 * Because of this, those tables have to be joined on their IDs, to access all the needed
 * properties within one query.
 * <p>When a filtered query then needs a specific property, the SQL query needs
 * to include the proper join condition on the ID, and to select the property column
 * from the proper joined table. To do so, each table is given an alias derived from the
 * name of the property it is used for.
 * <p>Each implementation will provide ways to get the appropriate alias given a filter
 * property.
 * <p>Implementations will be relevant to vertex or edge queries, as the tables used
 * for their ID are different.
 */
public interface TableAliasMap {

  /**
   * Aliases are inserted verbatim into SQL text through the templates. matches() requires the
   * whole toString() value to fit the pattern, not just a substring. A null value is rejected
   * first.
   */
  static void checkValidCharacters(Object value) {
    ErrorMessages.requireNonNull(value, "value");
    String stringValue = value.toString();
    if (!Constants.ID_SANITIZATION_REGEX_PATTERN.matcher(stringValue).matches()) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("INVALID_STRING_FOR_SUBGRAPH_LOADING", stringValue));
    }
  }

  /**
   * <p>Key used for table alias related to the ID of an entity (vertex or edge).
   *
   * <p>Querying this alias returns the raw table matching the entity.
   */
  String ID_IDENTIFIER = "$ID";

  /**
   * <p>Key used for table alias related to the label of an edge.
   *
   * <p>Querying this alias returns the raw edge table.
   */
  String LABEL_IDENTIFIER = "$LABEL";

  /**
   * True only for the two reserved keys. The comparison is exact and case-sensitive. A null name
   * throws.
   */
  static boolean isSpecialPropertyName(String propertyName) {
    return propertyName.equals(ID_IDENTIFIER) || propertyName.equals(LABEL_IDENTIFIER);
  }

  /**
   * Method to access the main table aliases
   *
   * @return all entries <property, alias> pairs for main table queries
   */
  Collection<Map.Entry<String, String>> getMainTableAliases();

  /**
   * Method to access the secondary table aliases
   *
   * @return all entries <property, alias> pairs for secondary table queries
   */
  Collection<Map.Entry<String, String>> getSecondaryTableAliases();

  /**
   * Method to access all table aliases
   *
   * @return all entries <property, alias> pairs for any table queries
   */
  default Collection<Map.Entry<String, String>> getAllAliases() {
    // Main aliases come first, then secondary ones. The result is a new list, and an entry that
    // appears in both sources is kept twice.
    Stream<Map.Entry<String, String>> mainTablePropertiesStream = this.getMainTableAliases().stream();
    Stream<Map.Entry<String, String>> secondaryTablePropertiesStream = this.getSecondaryTableAliases()
        .stream();
    return Stream.concat(mainTablePropertiesStream, secondaryTablePropertiesStream)
        .collect(Collectors.toList());
  }

  // RETRIEVING/FILLING

  /**
   * Method to return the table that holds the information for the specified property
   *
   * @param propertyAccess the filter property
   * @return the table alias as string (table names are returned only in the table alias queries)
   */
  String getAliasFor(PropertyAccess propertyAccess);

  /**
   * Method to return the table that the specified ref node is bound to
   *
   * @param refNode the filter node
   * @return the table alias as string (table names are returned only in the table alias queries)
   */
  String getAliasFor(RefNode refNode);

  /**
   * Method to return the table that holds the information about the given edge label
   *
   * @param labelAccess the edge label
   * @return the table alias as string (table names are returned only in the table alias queries)
   */
  String getAliasFor(EdgeLabelAccess labelAccess);

  /**
   * Fill alias map using properties from given property access
   *
   * @param propertyAccess the property access node
   */
  void putAliasFor(PropertyAccess propertyAccess);

  /**
   * Fill alias map using properties from given reference node
   *
   * @param refNode the reference node
   */
  void putAliasFor(RefNode refNode);

  /**
   * Fill alias map using properties from given label access
   *
   * @param edgeLabelAccess the edge label access node
   */
  void putAliasFor(EdgeLabelAccess edgeLabelAccess);

  /**
   * Returns the pivot table alias
   *
   * @return a string representation of the pivot table alias
   */
  String getPivotTableAlias();

  /**
   * Returns whether property access exists
   *
   * @return true if at least one property access exists in the filter expression, false otherwise
   */
  boolean hasPropertyAccess();
}
