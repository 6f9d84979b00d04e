package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This class contains all the templates used for SQL query generation
 * <p>
 * Templates are essentially query strings in which 'holes' are left. Holes filled in right away
 * are indicated using the dollar sign notation, e.g. ${variableName}. Holes filled in at runtime
 * are indicated using the percent notation, e.g. %variableName%.
 * <p>
 * A query template is used via the method {@link #substituteTemplate(String, Consumer)}, where a
 * map is supplied which contains the values for the dollar sign variables. In the
 * {@link QueryPart} returned by the method, each runtime template parameter is represented in a
 * {@link TemplateQueryPart}, using the template variable's name.
 * <p>
 * When the method {@link QueryPart#replaceTemplate(Map)} is called on the resulting
 * {@link QueryPart}, one can map these runtime parameters to actual values. The returned string
 * is then a SQL query that can be executed against the database.
 */
public class QueryTemplates {

  /**
   * Matches a runtime hole: a percent sign, one or more word characters, then a percent sign. Any
   * such %word% text in the final template becomes a runtime parameter, including text that came
   * from a ${...} value.
   */
  private static final Pattern RUNTIME_TEMPLATE_PATTERN = Pattern.compile("%\\w+%");

  // column holding the numerical property values
  static final String NUMBER_COLUMN_NAME;
  // column holding the varchar property values
  static final String STRING_COLUMN_NAME;
  // column holding the vertex IDs
  static final String VERTEX_ID_COLUMN;
  // column holding the edge IDs
  static final String EDGE_ID_COLUMN;
  // column holding the source vertex IDs
  static final String SRC_VERTEX_ID_COLUMN;
  // column holding the destination vertex IDs
  static final String DST_VERTEX_ID_COLUMN;
  // column holding the vertex labels
  static final String VERTEX_LABEL_COLUMN;
  // column holding the edge labels
  static final String EDGE_LABEL_COLUMN;

  /**
   * Appended after the entity-specific columns in both projections, so both projections end with
   * these same columns in this order.
   */
  private static final String COMMON_COLUMN = "k,t,v,vn,vt,vts,vte";

  /**
   * Example: "vid,vl,k,t,v,vn,vt,vts,vte".
   */
  public static final String VERTEX_PROJECTION_TEMPLATE;
  /**
   * Example: "eid,svid,dvid,el,k,t,v,vn,vt,vts,vte".
   */
  public static final String EDGE_PROJECTION_TEMPLATE;

  static {
    // These blank finals must be assigned before the projection and query templates below read
    // them, because static initializers run in textual order.
    NUMBER_COLUMN_NAME = "VN";
    STRING_COLUMN_NAME = "V";
    VERTEX_ID_COLUMN = "vid";
    EDGE_ID_COLUMN = "eid";
    SRC_VERTEX_ID_COLUMN = "svid";
    DST_VERTEX_ID_COLUMN = "dvid";
    VERTEX_LABEL_COLUMN = "vl";
    EDGE_LABEL_COLUMN = "el";

    VERTEX_PROJECTION_TEMPLATE = String.join(",", VERTEX_ID_COLUMN, VERTEX_LABEL_COLUMN,
        COMMON_COLUMN);

    EDGE_PROJECTION_TEMPLATE = String.join(",", EDGE_ID_COLUMN, SRC_VERTEX_ID_COLUMN,
        DST_VERTEX_ID_COLUMN, EDGE_LABEL_COLUMN, COMMON_COLUMN);
  }

  // VERTEX QUERY TEMPLATES

  static final String VERTEX_QUERY_START_TEMPLATE;
  static final String VERTEX_QUERY_END;

  static {
    // ${tableName} is filled in by substituteTemplate, while %partition% is kept as a runtime
    // hole. For example, partition 3 gives "partition (p3)". The trailing space lets a WHERE part
    // be appended directly.
    VERTEX_QUERY_START_TEMPLATE =
        "SELECT " + VERTEX_PROJECTION_TEMPLATE + " FROM ${tableName} partition (p%partition%) ";

    // Gives " ORDER BY vid". The leading space lets it follow the filter part directly.
    VERTEX_QUERY_END = " ORDER BY " + VERTEX_ID_COLUMN;
  }

  // EDGE QUERY TEMPLATES

  static final String EDGE_QUERY_START_TEMPLATE =
      "SELECT " + EDGE_PROJECTION_TEMPLATE + " FROM ${tableName} partition (p%partition%) ";

  /**
   * Gives " ORDER BY svid, dvid, eid".
   */
  static final String EDGE_QUERY_END = " ORDER BY " + SRC_VERTEX_ID_COLUMN + ", "
      + DST_VERTEX_ID_COLUMN + ", " + EDGE_ID_COLUMN;

  // Substitution template to access the main table:
  // "${tableName} partition (p%partition%) ${tableAlias}"
  // Required to associate a table with a table alias.
  static final String MAIN_TABLE_ALIAS_PREFIX_TEMPLATE =
      "${tableName} partition (p%partition%) ${tableAlias}";

  // Substitution template to access a secondary table: "${tableName} ${tableAlias}"
  // Required to associate a table with a table alias.
  // Must not be used for main tables, use MAIN_TABLE_ALIAS_PREFIX_TEMPLATE instead.
  static final String SECONDARY_TABLE_ALIAS_TEMPLATE = "${tableName} ${tableAlias}";

  // Join clause: ${pivotTable}.${srcIdColumn} = ${tableName}.${dstIdColumn}
  static final String JOIN_PART_TEMPLATE =
      "${pivotTable}.${srcIdColumn} = ${tableName}.${dstIdColumn}";

  // Selection template to compare tables propertyName with a value:
  // "${tableName}.K = '${propertyName}'"
  static final String PROPERTY_SELECTION_TEMPLATE = "${tableName}.K = '${propertyName}'";

  // Table column access template: "${tableAlias}.${propertyColumn}"
  static final String PROPERTY_ACCESS_TEMPLATE = "${tableAlias}.${propertyColumn}";

  /**
   * The "vid" literal must stay equal to VERTEX_ID_COLUMN.
   */
  static final String VERTEX_ID_ACCESS_TEMPLATE = "${tableAlias}.vid";

  /**
   * The "el" literal must stay equal to EDGE_LABEL_COLUMN.
   */
  static final String EDGE_LABEL_ACCESS_TEMPLATE = "${tableAlias}.el";

  // Filter template which uses the id column and a join of multiple table aliases to compute the
  // filter:
  // "WHERE ${idColumn} IN
  // (SELECT ${pivotTable}.${idColumn} FROM ${tableAliasQuery} WHERE ${whereQuery})"
  static final String PROPERTY_FILTER_QUERY_TEMPLATE = "WHERE ${idColumn} IN (SELECT "
      + "${pivotTable}.${idColumn} FROM ${tableAliasQuery} WHERE ${whereQuery})";

  // Replacing template query filters having no table alias `WHERE (${whereQuery})`
  static final String CONSTANT_FILTER_QUERY_TEMPLATE = "WHERE (${whereQuery})";

  /**
   * Method to substitute runtime template parameters and variable definitions into a template
   *
   * @param template the template
   * @param replacementVars the template parameter values
   * @return the compiled query part with the template variables replaced by the given values
   */
  @SafeVarargs
  static QueryPart substituteTemplate(String template, Map.Entry<String, Object>... replacementVars) {
    // Collectors.toMap throws IllegalStateException on a duplicate key and NullPointerException on
    // a null value. Each key may appear only once, and no value may be null.
    Map<String, Object> values = Stream.of(replacementVars).collect(
        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)
    );
    return substituteTemplate(template, values);
  }

  /**
   * Method to substitute runtime template parameters and variable definitions into a template
   *
   * @param template the template
   * @param replacementVars the template parameter values
   * @return the compiled query part with the template variables replaced by values of the map
   */
  static QueryPart substituteTemplate(String template, Map<String, Object> replacementVars) {
    // Only ${...} variables are replaced here. %name% holes pass through unchanged to
    // compileQueryPart.
    String replacedString = StrSubstitutor.replace(
        template, replacementVars
    );
    return compileQueryPart(replacedString);
  }

  /**
   * Method to compile templates from the template language into a
   * {@link oracle.pgx.loaders.db.pg.rdbms.sql_generator.QueryPart}
   *
   * @param template the template
   * @return the {@link oracle.pgx.loaders.db.pg.rdbms.sql_generator.QueryPart} which can be used to
   *    substitute its template parameters with values
   */
  private static QueryPart compileQueryPart(String template) {
    QueryBuilder queryBuilder = new QueryBuilder();

    // The template string is normally constructed as a sequence of query strings and runtime
    // template parameters. These are scanned over and the corresponding templates parts
    // i.e. string literal parts of the template and template references are added to the query
    // builder

    // the matcher which scans through the template and finds each occurrence of one of the
    // template parameter substitution blocks
    Matcher matcher = RUNTIME_TEMPLATE_PATTERN.matcher(template);

    // the position where we last encountered a substitution block
    int currentPosInSource = 0;

    // Splits the text into literal and hole parts. Example: "a %x% b" yields the literal "a ", the
    // template part x and the literal " b". Text with no holes yields a single literal part.
    // Adjacent holes produce no empty literal between them.
    while (matcher.find()) {
      int startOfMatch = matcher.start();
      int endOfMatch = matcher.end();
      // the string literal part we see from the end of the last template match to the beginning
      // of the current template match
      String constantPart = template.substring(currentPosInSource, startOfMatch);

      // only non-empty string literal parts are added to the query builder
      if (constantPart.length() > 0) {
        queryBuilder.addQueryPart(constantPart);
      }
      String match = matcher.group(); // %name%
      String templateVar = match.substring(1, match.length() - 1); // remove %
      queryBuilder.addTemplatePart(templateVar);
      // Move past the closing percent so the next literal starts after the hole.
      currentPosInSource = endOfMatch;
    }
    String constantPart = template.substring(currentPosInSource);
    // again, if the string literal part contains no string, we skip the last part
    if (constantPart.length() > 0) {
      queryBuilder.addQueryPart(constantPart);
    }
    return queryBuilder.flatten();
  }


  /**
   * Method to substitute runtime template parameters and variable definitions into a template
   *
   * @param template the template
   * @param replacementMapBuilder a consumer of a {@link java.util.HashMap} which must be filled
   *       with the template parameters. The template parameter names act as keys
   * @return the compiled query part with the template variables replaced by values of the map
   */
  static QueryPart substituteTemplate(
      String template,
      Consumer<Map<String, Object>> replacementMapBuilder
  ) {
    // The consumer fills a fresh mutable map. Putting the same key twice simply overwrites the
    // value, whereas the varargs overload rejects duplicate keys.
    Map<String, Object> values = new HashMap<>();
    replacementMapBuilder.accept(values);
    return substituteTemplate(
        template,
        values
    );
  }

  /**
   * Method to substitute runtime template parameters and variable definitions into a template
   *
   * @param template the template
   * @param key the key for the parameter value
   * @param value the template value
   * @return the compiled query part with the template variable replaced by the given value
   */
  static QueryPart substituteTemplate(String template, String key, Object value) {
    return substituteTemplate(
        template,
        entry(key, value)
    );
  }

  static Map.Entry<String, Object> entry(String key, Object value) {
    // Pair.of gives an immutable entry. The entry is only read when the map is built.
    return Pair.of(key, value);
  }
}
