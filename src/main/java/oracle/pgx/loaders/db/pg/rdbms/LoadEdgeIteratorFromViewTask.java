/*
 * Queries one partition of the configured edge view. The base task's call then stores the result
 * set in the shared array slot. The view name and the parallel hint are checked against patterns
 * before they are joined into the SQL text. The partition count and the partition number are bound
 * as parameters.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.db.pg.rdbms.sql_generator.QueryTemplates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load edge iterator task using view.
 *
 */
public class LoadEdgeIteratorFromViewTask extends AbstractLoadIteratorFromViewTask {

  private static final Logger LOG = LoggerFactory.getLogger(LoadEdgeIteratorFromViewTask.class);

  private final int targetPartition;
  private final int totalNumPartition;

  public LoadEdgeIteratorFromViewTask(
      int resultSetIndex, int targetPartition, int totalNumPartition, Connection connection,
      PgRdbmsGraphConfig cfg, ResultSet[] resultSets
  ) {
    super(resultSetIndex, connection, cfg, resultSets);
    this.targetPartition = targetPartition;
    this.totalNumPartition = totalNumPartition;
  }

  @Override
  protected PreparedStatement createPreparedStatement() throws SQLException {
    final String parallelHint = getParallelHint();
    final String viewName = cfg.getEdgesViewName();

    // Only the view name and the hint are pasted into the SQL text, so each must match its
    // pattern; otherwise an IllegalArgumentException is thrown before anything is prepared.
    if (!Constants.STRING_SANITIZATION_REGEX_PATTERN.matcher(viewName).matches()) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_NAME_OF_EDGE_VIEW", viewName));
    }

    if (!Constants.PARALLEL_HINT_SANITIZATION_REGEX_PATTERN.matcher(parallelHint).matches()) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_PARALLEL_HINT_USED", parallelHint));
    }

    // Rows are split by eid. With totalNumPartition 4 and targetPartition 1, eids 5, -9 and 13 all
    // fall here, since abs turns -9 into 9 and 9 mod 4 is 1. Rows come back sorted by svid, then
    // eid.
    final String query = "select " + parallelHint + " " + QueryTemplates.EDGE_PROJECTION_TEMPLATE + " from "
        + viewName + " where mod(abs(eid), ?) = ? order by svid, eid";

    final PreparedStatement preparedStatement = conn.prepareStatement(query);
    // Parameter 1 is the divisor and parameter 2 the remainder, matching the order of the two
    // placeholders.
    preparedStatement.setInt(1, totalNumPartition);
    preparedStatement.setInt(2, targetPartition);
    LOG.debug(
        "Query: {}, partition: {}, totalPartitions: {}", query, targetPartition,
        totalNumPartition
    );
    return preparedStatement;
  }

}
