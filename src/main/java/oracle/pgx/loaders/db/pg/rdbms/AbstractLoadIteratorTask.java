package oracle.pgx.loaders.db.pg.rdbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.runtime.LoaderException;

/**
 * Abstract base class for running load iterator tasks.
 *
 */
abstract class AbstractLoadIteratorTask implements Callable<Void> {

  protected final Connection conn;
  protected final int resultSetIndex;
  protected final PgRdbmsGraphConfig cfg;
  private ResultSet[] resultSets;

  public AbstractLoadIteratorTask(
      int resultSetIndex, Connection conn, PgRdbmsGraphConfig cfg, ResultSet[] resultSets
  ) {
    this.resultSetIndex = resultSetIndex;
    this.conn = conn;
    this.cfg = cfg;
    this.resultSets = resultSets;
  }

  @Override
  public Void call() throws LoaderException {
    try {
      final PreparedStatement preparedStatement = createPreparedStatement();
      // Each task writes only its own slot of the shared array, so tasks with different indices
      // can run concurrently without overwriting each other. The result set is left open for the
      // caller to read.
      try {
        resultSets[resultSetIndex] = preparedStatement.executeQuery();
      } catch (SQLException e) {
        // A failed query's statement is closed here; a good one stays open with its result set.
        try {
          preparedStatement.close();
        } catch (SQLException closeException) {
          e.addSuppressed(closeException);
        }
        throw e;
      }
    } catch (SQLException e) {
      // SQL errors are wrapped, so callers of call() only ever see LoaderException.
      throw new LoaderException(e);
    }
    return null;
  }

  /**
   * Create the prepared statement.
   *
   * @return the prepared statement
   * @throws SQLException thrown if any db error occurred
   */
  protected abstract PreparedStatement createPreparedStatement() throws SQLException;

}
