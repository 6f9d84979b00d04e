/*
 * Graph-builder listener that accepts load phases either as enum values or by name, converting a
 * name into the matching PgLoader.Phase.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import oracle.pgx.loaders.db.pg.PgLoader;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public abstract class PgLoaderListener extends GraphBuilderListener {

  public PgLoaderListener(long nodeCallbackFrequency, long edgeCallbackFrequency, long rowCallbackFrequency) {
    super(nodeCallbackFrequency, edgeCallbackFrequency, rowCallbackFrequency);
  }

  /**
   * Enum.valueOf needs the exact constant name; any other string throws IllegalArgumentException
   * before the subclass is reached.
   */
  public final void onPhaseEntered(String phase) {
    onPhaseEntered(PgLoader.Phase.valueOf(phase));
  }

  public abstract void onPhaseEntered(PgLoader.Phase phase);

}
