package oracle.pgx.loaders.db.pg.rdbms;

import java.sql.Connection;
import java.sql.ResultSet;

import oracle.pgx.config.PgRdbmsGraphConfig;

/**
 * Abstract base class for running load iterator tasks on a view. Uses the configured view parallel hint degree to
 * determine if a parallel hint should be appended to the query sent.
 *
 */
abstract class AbstractLoadIteratorFromViewTask extends AbstractLoadIteratorTask {

  /**
   * Read once at construction, so later changes to the config do not affect this task.
   */
  private final int dop;

  public AbstractLoadIteratorFromViewTask(
      int resultSetIndex, Connection conn, PgRdbmsGraphConfig cfg, ResultSet[] resultSets
  ) {
    super(resultSetIndex, conn, cfg, resultSets);
    this.dop = cfg.getViewParallelHintDegree();
  }

  /**
   * If a non-negative parallel hint degree was specified, returns the parallel hint to put into the query.
   *
   * @return the parallel hint string, empty if no hint is to be used
   */
  protected String getParallelHint() {
    String parallelHint = "";
    if (dop < 0) {
      return parallelHint;
    }

    if (dop == 0) {
      parallelHint = "/*+ parallel */";
    } else {
      parallelHint = "/*+ parallel(" + dop + ") */";
    }

    return parallelHint;
  }
}
