/*
 * Runs one partition's query built by a DatabaseQueryGenerator and prepares it without binding any
 * parameters; the base task executes it and fills the shared result-set slot.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.db.pg.DatabaseQueryGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadIteratorWithDBFilterTask extends AbstractLoadIteratorTask {

  private static final Logger LOG = LoggerFactory.getLogger(LoadIteratorWithDBFilterTask.class);

  private final String statement;

  public LoadIteratorWithDBFilterTask(
      int resultSetIndex, Connection conn, PgRdbmsGraphConfig cfg, ResultSet[] resultSets,
      int partition, DatabaseQueryGenerator queryGenerator
  ) {
    super(resultSetIndex, conn, cfg, resultSets);
    // The SQL is built once, at construction, and only the first string that createQuery returns
    // for the partition is kept.
    this.statement = queryGenerator.createQuery(partition)[0];
    LOG.trace("Generated statement with for partition {}: {}", partition, statement);
  }

  @Override
  protected PreparedStatement createPreparedStatement() throws SQLException {
    return conn.prepareStatement(statement);
  }

}
