/*
 * Composite QueryPart that keeps an ordered list of child parts, renders each child, drops
 * children that render to an empty string, and joins the rest with a delimiter. The result is
 * optionally wrapped in parentheses. toString renders the constant text, while replaceTemplate
 * renders with template values substituted; both follow the same path. flatten collapses subtrees
 * that contain only constants into a single ConstantQueryPart.
 */
package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class QueryBuilder implements QueryPart {

  private final List<QueryPart> queryParts = new ArrayList<>();
  /**
   * Defaults give plain concatenation with no parentheses; the factory methods and
   * initializeQueryBuilder override them.
   */
  private String joinString = "";
  private boolean includeParenthesis = false;

  public QueryBuilder addQueryPart(String queryPart) {
    ConstantQueryPart constantQueryPart = new ConstantQueryPart(queryPart);
    queryParts.add(constantQueryPart);
    return this;
  }

  public QueryBuilder addTemplatePart(String templateParameter) {
    TemplateQueryPart templateQueryPart = new TemplateQueryPart(templateParameter);
    queryParts.add(templateQueryPart);
    return this;
  }

  public QueryBuilder addNestedQueryPart(QueryPart queryPart) {
    queryParts.add(queryPart);
    return this;
  }

  /**
   * Empty output stays empty rather than becoming "()", so the parent builder can drop it.
   */
  private String addParenthesisIfNeeded(String query) {
    if (query.length() == 0) {
      return query;
    }

    if (includeParenthesis) {
      return "(" + query + ")";
    } else {
      return query;
    }
  }

  @Override
  public String toString() {
    String queryString = toString(Object::toString);
    return addParenthesisIfNeeded(queryString);
  }

  @Override
  public boolean isConstant() {
    return queryParts.stream().allMatch(QueryPart::isConstant);
  }

  @Override
  public <T> String replaceTemplate(final Map<String, T> templateValues) {
    final String queryString = toString(queryPart -> queryPart.replaceTemplate(templateValues));
    return addParenthesisIfNeeded(queryString);
  }

  @Override
  public Stream<String> getTemplateKeys() {
    return queryParts
        .stream()
        .flatMap(QueryPart::getTemplateKeys)
        .distinct();
  }

  /**
   * Empty renderings are removed before joining; for example "a", "" and "b" joined with " AND "
   * give "a AND b" instead of "a AND  AND b".
   */
  private String toString(Function<QueryPart, String> queryReplacer) {
    return queryParts
        .stream()
        .map(queryReplacer)
        .filter(s -> s.length() > 0)
        .collect(Collectors.joining(joinString));
  }

  @Override
  public QueryPart flatten() {
    // A fully constant builder becomes one ConstantQueryPart of its rendered text, with
    // parentheses already applied. Otherwise the delimiter and parenthesis settings are copied,
    // and each child is flattened into a new builder.
    if (isConstant()) {
      return new ConstantQueryPart(toString());
    }

    QueryBuilder queryBuilder = new QueryBuilder();
    queryBuilder.setDelimiter(joinString);
    queryBuilder.setIncludeParenthesis(includeParenthesis);
    for (QueryPart queryPart : this.queryParts) {
      queryBuilder.addNestedQueryPart(queryPart.flatten());
    }
    return queryBuilder;
  }

  @Override
  public String toDebugString(String indent) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("(collection ");
    stringBuilder.append("(joinWith \"").append(joinString).append("\") ");
    stringBuilder.append("(parenthesis ").append(includeParenthesis).append(") ");
    stringBuilder.append("\n");
    for (QueryPart queryPart : this.queryParts) {
      stringBuilder.append(indent).append(" ");
      stringBuilder.append(queryPart.toDebugString(indent + " ")).append("\n");
    }
    stringBuilder.append(indent).append(")").append("\n");
    return stringBuilder.toString();
  }

  /**
   * Called by QueryPartGenerator.generateQueryPart so that each generation starts from an empty
   * list.
   */
  public void clear() {
    queryParts.clear();
  }

  public String getJoinString() {
    return joinString;
  }

  public void setDelimiter(String joinString) {
    this.joinString = joinString;
  }

  public boolean doesIncludeParenthesis() {
    return includeParenthesis;
  }

  public void setIncludeParenthesis(boolean includeParenthesis) {
    this.includeParenthesis = includeParenthesis;
  }

  /**
   * Two parts x and y render as "(x AND y)"; the outer parentheses keep an inner OR from binding
   * to the surrounding conditions.
   */
  public static QueryBuilder createForConjunction() {
    QueryBuilder queryBuilder = new QueryBuilder();
    queryBuilder.setDelimiter(" AND ");
    queryBuilder.setIncludeParenthesis(true);
    return queryBuilder;
  }

  /**
   * Joins with ", " and adds no parentheses, as a list of tables needs.
   */
  public static QueryBuilder createForTableList() {
    QueryBuilder queryBuilder = new QueryBuilder();
    queryBuilder.setDelimiter(", ");
    return queryBuilder;
  }
}
