package oracle.pgx.loaders.db.pg.rdbms.sql_generator;

import java.util.Map;
import java.util.stream.Stream;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Class for substituting one variable from the template system. These variables are inserted into a
 * string using the percent notation "%VARIABLE_NAME%".
 */
public class TemplateQueryPart implements QueryPart {
  private final String templateParameter;

  /**
   * C'tor to construct a template with the given name parameter
   *
   * @param templateParameter the name of the template parameter
   */
  public TemplateQueryPart(String templateParameter) {
    this.templateParameter = templateParameter;
  }

  /**
   * Returns a string representation of the template query part in the percent notation
   *
   * @return the string representation of this part
   */
  @Override
  public String toString() {
    // Reproduces the %name% form that compileQueryPart parsed.
    return "%" + this.templateParameter + "%";
  }

  /**
   * Returns false because template parts are unmergeable with other parts
   *
   * @return false
   */
  @Override
  public boolean isConstant() {
    return false;
  }

  /**
   * Returns the debug string for the given indentation
   *
   * @param indentation the indentation for the generated string
   * @return the debug string
   */
  @Override
  public String toDebugString(String indentation) {
    return "(template " + "(par " + "\"" + templateParameter + "\"" + ")" + ")";
  }

  /**
   * retrieves the template variable from the replacement map and returns
   * the string from <code>value.toString()</code>
   *
   * @param replacementMap the replacement map
   * @param <T> the type of the template parameter
   * @return the string created from looking up the template in the replacement
   */
  @Override
  public <T> String replaceTemplate(Map<String, T> replacementMap) {
    // A missing key and a key mapped to null are handled the same way and fail in requireNonNull,
    // which is given the parameter name. Extra keys in the map are ignored.
    T result = replacementMap.get(this.templateParameter);
    ErrorMessages.requireNonNull(result, templateParameter);
    return result.toString();
  }

  @Override
  public Stream<String> getTemplateKeys() {
    // Each template part contributes exactly one key.
    return Stream.of(templateParameter);
  }
}
