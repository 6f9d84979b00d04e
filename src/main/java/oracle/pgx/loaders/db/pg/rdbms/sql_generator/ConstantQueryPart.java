/*
 * A query fragment with fixed text: substitution returns the text unchanged whatever values are
 * passed, it exposes no template keys, and it reports itself as constant. Its debug form wraps the
 * text as (const "text").
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Map;
import java.util.stream.Stream;

public class ConstantQueryPart implements QueryPart {
  private final String queryPart;

  public ConstantQueryPart(String queryPart) {
    this.queryPart = queryPart;
  }

  @Override
  public <T> String replaceTemplate(Map<String, T> templateValues) {
    return queryPart;
  }

  @Override
  public Stream<String> getTemplateKeys() {
    return Stream.empty();
  }

  @Override
  public String toString() {
    return queryPart;
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public String toDebugString(String indent) {
    return "(const \"" + queryPart + "\")";
  }
}
