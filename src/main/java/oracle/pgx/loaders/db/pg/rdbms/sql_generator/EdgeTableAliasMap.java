/*
 * Records one table alias per referenced property, ID or label, in three maps: edge, source vertex
 * and destination vertex. Filter nodes register aliases through putAliasFor, and getAliasFor looks
 * them up later by the same side and identifier, returning null if nothing was registered. Edge
 * aliases form the main tables; source and then destination aliases form the secondary ones.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;

/**
 * Stores table aliases used for edge queries.
 * Edge aliases are the main tables, source and destination vertex aliases are secondary tables.
 */
public class EdgeTableAliasMap implements TableAliasMap {

  private static final String SRC_PREFIX = "src";
  private static final String DST_PREFIX = "dst";
  private static final String EDGE_PREFIX = "edge";
  /**
   * Fallback pivot alias, used when aliases exist only on the vertex sides.
   */
  private static final String DEFAULT_EDGE_TABLE_ALIAS = "edge";

  private final Map<String, String> srcTableAliases = new HashMap<>();
  private final Map<String, String> dstTableAliases = new HashMap<>();
  private final Map<String, String> edgeTableAliases = new HashMap<>();

  @Override
  public Collection<Map.Entry<String, String>> getMainTableAliases() {
    return edgeTableAliases.entrySet();
  }

  @Override
  public Collection<Map.Entry<String, String>> getSecondaryTableAliases() {
    Stream<Map.Entry<String, String>> srcAliasesStream = srcTableAliases.entrySet().stream();
    Stream<Map.Entry<String, String>> dstAliasesStream = dstTableAliases.entrySet().stream();
    // Collects into a new list with all source entries ahead of all destination entries.
    return Stream.concat(srcAliasesStream, dstAliasesStream).collect(Collectors.toList());
  }

  @Override
  public String getAliasFor(PropertyAccess propertyAccess) {
    Map<String, String> aliasesMap = getAliasesMap(propertyAccess.getSingletonRefType());
    // Looks up by the access's side and property name; a reference type other than edge, source or
    // destination throws IllegalArgumentException.
    return aliasesMap.get(propertyAccess.getProperty().getName());
  }

  @Override
  public String getAliasFor(RefNode refNode) {
    Map<String, String> aliasesMap = getAliasesMap(refNode.getSingletonRefType());
    return aliasesMap.get(TableAliasMap.ID_IDENTIFIER);
  }

  @Override
  public String getAliasFor(EdgeLabelAccess edgeLabelAccess) {
    Map<String, String> aliasesMap = getAliasesMap(edgeLabelAccess.getSingletonRefType());
    return aliasesMap.get(TableAliasMap.LABEL_IDENTIFIER);
  }

  @Override
  public void putAliasFor(PropertyAccess propertyAccess) {
    RefType refType = propertyAccess.getSingletonRefType();
    String propertyName = propertyAccess.getProperty().getName();
    putAlias(refType, propertyName);
  }

  private void putAlias(RefType refType, String identifier) {
    String prefix = getPrefix(refType);
    Map<String, String> aliasesMap = getAliasesMap(refType);
    // Prefix and identifier are joined with no separator, so a source property "age" becomes
    // "srcage". Registering the same identifier on one side again gives the same alias and just
    // overwrites it.
    String tableAlias = prefix + identifier;
    TableAliasMap.checkValidCharacters(tableAlias);
    // maps the property name, $ID or $LABEL to its prefixed table alias
    aliasesMap.put(identifier, tableAlias);
  }

  @Override
  public void putAliasFor(RefNode refNode) {
    putAlias(refNode.getSingletonRefType(), TableAliasMap.ID_IDENTIFIER);
  }

  @Override
  public void putAliasFor(EdgeLabelAccess edgeLabelAccess) {
    putAlias(edgeLabelAccess.getSingletonRefType(), TableAliasMap.LABEL_IDENTIFIER);
  }

  @Override
  public String getPivotTableAlias() {
    if (!hasPropertyAccess()) {
      return null;
    }
    return edgeTableAliases.values().stream().findFirst().orElseGet(() -> DEFAULT_EDGE_TABLE_ALIAS);
  }

  @Override
  public boolean hasPropertyAccess() {
    return !edgeTableAliases.isEmpty() || !srcTableAliases.isEmpty() || !dstTableAliases.isEmpty();
  }

  public Collection<Map.Entry<String, String>> getSrcTableAliases() {
    return srcTableAliases.entrySet();
  }

  public Collection<Map.Entry<String, String>> getDstTableAliases() {
    return dstTableAliases.entrySet();
  }

  private Map<String, String> getAliasesMap(RefType refType) {
    switch (refType) {
    case EDGE:
      return edgeTableAliases;
    case SRC:
      return srcTableAliases;
    case DST:
      return dstTableAliases;
    default:
      throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_REFERENCE_TYPE", refType));
    }
  }

  private static String getPrefix(RefType refType) {
    switch (refType) {
    case EDGE:
      return EDGE_PREFIX;
    case SRC:
      return SRC_PREFIX;
    case DST:
      return DST_PREFIX;
    default:
      throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_REFERENCE_TYPE", refType));
    }
  }

}
