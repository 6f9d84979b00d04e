package oracle.pgx.loaders.db.pg.rdbms;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import oracle.jdbc.OracleConnection;
import oracle.pg.rdbms.Oracle;

/**
 * Task that clones a connection of the source into a slot of a connection array.
 */
public class OpenConnectionTask implements Callable<Void> {

  private final Oracle source;
  private final OracleConnection[] conns;
  private final int index;

  OpenConnectionTask(Oracle source, OracleConnection[] conns, int index) {
    // The index must address a slot of the array. This check runs only with assertions enabled.
    assert index < conns.length;
    this.source = source;
    this.conns = conns;
    this.index = index;
  }

  @Override
  public Void call() throws SQLException {
    // Each task fills only its own slot, so several tasks can share one array.
    conns[index] = source.cloneConnection();
    return null;
  }
}
