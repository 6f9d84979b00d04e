package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;

/**
 * An implementation of the TableAliasMap interface, used to contain the
 * information about aliases of tables for a vertex query.
 *
 * For vertices, the ID needs to be available, as well as the properties.
 *
 * This implementation does not support edge label access, since there
 * is no edge table involved in the query.
 *
 * There can be several vertex IDs in a filter expression, but they will
 * all be aliased the same.
 *
 */
public class VertexTableAliasMap implements TableAliasMap {
  /**
   * Aliases are this prefix plus the key, for example property "age" gives "vertexage" and vertex
   * IDs give "vertex$ID".
   */
  public static final String VERTEX_PREFIX = "vertex";
  // property name and its corresponding table alias
  private final Map<String, String> vertexTableAliases;

  public VertexTableAliasMap() {
    // Keyed by property name or ID_IDENTIFIER, so repeated accesses to one property share one
    // alias.
    this.vertexTableAliases = new HashMap<>();
  }

  private static void checkRefType(LeafNode leafNode) {
    checkRefType(leafNode.getSingletonRefType());
  }

  private static void checkRefType(RefType refType) {
    // Only NODE references are accepted. Any other type, including null, throws
    // IllegalArgumentException.
    if (refType != RefType.NODE) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_REFERENCE_TYPE", refType));
    }
  }

  /**
   * Method to access all table aliases for main table access
   *
   * @return the table aliases and property names for main table aliases
   */
  @Override
  public Collection<Map.Entry<String, String>> getMainTableAliases() {
    // This is a live view of the map, not a snapshot.
    return vertexTableAliases.entrySet();
  }

  /**
   * Method to access all table aliases for secondary table access
   *
   * @return the table aliases and property names for secondary table aliases
   */
  @Override
  public Collection<Map.Entry<String, String>> getSecondaryTableAliases() {
    // Vertex table queries do not use secondary tables
    return Collections.emptyList();
  }

  /**
   * Returns the table alias associated
   * with the vertex property that is accessed
   * with the given property access.
   *
   * @param propertyAccess the property access for which
   *        to return the associated table alias.
   *
   * @return  the table alias associated with
   *          the property being accessed
   */
  @Override
  public String getAliasFor(PropertyAccess propertyAccess) {
    checkRefType(propertyAccess);
    String propertyName = propertyAccess.getProperty().getName();
    // Returns null if this property was never registered through putAliasFor.
    return vertexTableAliases.get(propertyName);
  }

  /**
   * Fetch table alias of the vertex ID
   *
   * @param refNode the variable
   * @return the table alias
   */
  @Override
  public String getAliasFor(RefNode refNode) {
    checkRefType(refNode);
    // All vertex references share the ID_IDENTIFIER key, so they all map to "vertex$ID".
    return vertexTableAliases.get(TableAliasMap.ID_IDENTIFIER);
  }

  /**
   * Not supported for vertex queries; always throws.
   *
   * @param labelAccess the label access
   * @return never returns
   */
  @Override
  public String getAliasFor(EdgeLabelAccess labelAccess) {
    throw new UnsupportedOperationException("this method should only be called for edge table aliases");
  }

  /**
   * Creates the table alias for the property being accessed
   *
   * If the propertyAccess' REF_TYPE is not NODE, an exception is thrown.
   *
   * @param propertyAccess the property access
   */
  @Override
  public void putAliasFor(PropertyAccess propertyAccess) {
    RefType refType = propertyAccess.getSingletonRefType();
    String propertyName = propertyAccess.getProperty().getName();
    putAlias(refType, propertyName);
  }

  /**
   * Creates the table alias for the ref node
   *
   * If the refNode's REF_TYPE is not NODE, an exception is thrown.
   *
   * @param refNode the ref node
   */
  @Override
  public void putAliasFor(RefNode refNode) {
    putAlias(refNode.getSingletonRefType(), TableAliasMap.ID_IDENTIFIER);
  }

  private void putAlias(RefType refType, String identifier) {
    checkRefType(refType);
    // The alias is validated before it is stored, so an invalid name leaves the map unchanged.
    String tableAlias = VERTEX_PREFIX + identifier;
    TableAliasMap.checkValidCharacters(tableAlias);

    // A repeated put writes the same value again, so duplicate accesses have no effect.
    vertexTableAliases.put(identifier, tableAlias);
  }


  /**
   * Table alias generation for label accesses is not supported for vertex queries.
   *
   * This method always throws.
   *
   * @param labelAccess the label access
   */
  @Override
  public void putAliasFor(EdgeLabelAccess labelAccess) {
    throw new UnsupportedOperationException("this method should only be called for edge table aliases");
  }

  /**
   * The pivot table is used as the main table all the joins in the query are based on
   *
   * @return  the vertex pivot/base table alias, or null if there is no property access.
   */
  @Override
  public String getPivotTableAlias() {
    if (!this.hasPropertyAccess()) {
      return null;
    }
    // findFirst on HashMap values: which alias becomes the pivot follows hash order, not filter
    // order. orElseThrow cannot fire because the map was checked to be non-empty above.
    return vertexTableAliases.values().stream().findFirst().orElseThrow(IllegalStateException::new);
  }

  @Override
  public boolean hasPropertyAccess() {
    // Also true when only vertex IDs are referenced, since ID_IDENTIFIER is stored in the same
    // map.
    return !vertexTableAliases.isEmpty();
  }
}
