package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A part of an SQL query.
 *
 * There are no strict rules how long or short a {@link QueryPart} should be or which structure
 * it should or shouldn't have. A {@link QueryPart} might contain nested {@link QueryPart}
 * instances and {@link QueryTemplates} may be embedded or not.
 */
public interface QueryPart {
  /**
   * Renders as "". QueryBuilder drops empty parts, so adding this part changes nothing.
   */
  QueryPart EMPTY_QUERY_PART = new ConstantQueryPart("");

  /**
   * @param templateValues values for template substitutions
   * @param <T> type of the template values
   * @return SQL query string with all given T in all {@link QueryTemplate} replaced
   */
  <T> String replaceTemplate(Map<String, T> templateValues);

  /**
   * @return all template keys for all nested {@link QueryTemplate}
   */
  Stream<String> getTemplateKeys();

  /**
   * @return the constant part of this {@link QueryPart}, aka the whole thing without any
   * {@link QueryTemplate}
   */
  @Override
  String toString();

  /**
   * @return true if this {@link QueryPart} only contains constants and doesn't contain any
   * {@link QueryTemplate}
   */
  boolean isConstant();

  /**
   * @return an equivalent version of this {@link QueryPart} and all its nested {@link QueryPart}
   * with minimal (nested) {@link QueryPart} layers. {@link QueryTemplate} and their replacements
   * are not affected.
   */
  default QueryPart flatten() {
    // Leaf parts have no nesting to remove, so they return themselves.
    return this;
  }

  String toDebugString(String indent);
}
