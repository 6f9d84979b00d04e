/*
 * A table alias map that holds nothing: both alias collections are empty, the pivot alias is null
 * and hasPropertyAccess is false.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;

import org.apache.commons.lang3.NotImplementedException;

public class EmptyTableAliasMap implements TableAliasMap {

  @Override
  public Collection<Map.Entry<String, String>> getMainTableAliases() {
    return Collections.emptyList();
  }

  @Override
  public Collection<Map.Entry<String, String>> getSecondaryTableAliases() {
    return Collections.emptyList();
  }

  /**
   * Every lookup and registration throws NotImplementedException, so no property, ID or label
   * reference may be resolved through this map; callers that check hasPropertyAccess first see
   * false.
   */
  @Override
  public String getAliasFor(PropertyAccess propertyAccess) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public String getAliasFor(RefNode refNode) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public String getAliasFor(EdgeLabelAccess edgeLabelAccess) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public void putAliasFor(PropertyAccess propertyAccess) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public void putAliasFor(RefNode refNode) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public void putAliasFor(EdgeLabelAccess edgeLabelAccess) {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public String getPivotTableAlias() {
    return null;
  }

  @Override
  public boolean hasPropertyAccess() {
    return false;
  }
}
