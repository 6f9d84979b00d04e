/*
 * Tracks changes to a graph stored in the database between two system change numbers (SCNs),
 * gathers them in a cached change set, and applies that set to an in-memory graph on request.
 * initialize sets the starting SCN and an empty cache. Each fetchChanges call pulls changes from
 * the last seen SCN up to the current one and merges them into the cache. deltaUpdate applies the
 * cache and then clears it. Certain database errors mark the cache invalid until initialize runs
 * again; while invalid, fetching returns -1 and deltaUpdate throws.
 */
package oracle.pgx.loaders.db.pg.rdbms.delta;

import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Set;

import oracle.pg.rdbms.OracleChangeTracker;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.api.DeltaUpdater;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.LoaderFacade;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.DeltaUpdateException;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.update.ChangeSetUpdateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RdbmsDeltaUpdater implements DeltaUpdater {

  private static final Logger LOG = LoggerFactory.getLogger(RdbmsDeltaUpdater.class);

  private static final int ORA_ERROR_CODE_TABLE_DOES_NOT_EXIST = 942;
  private static final int ORA_ERROR_CODE_INVALID_SCN = 8181;

  private final OracleChangeTracker changeTracker;
  private final PgRdbmsGraphConfig graphConfig;

  /**
   * Only the table-does-not-exist and invalid-SCN error codes invalidate the cache; any other
   * SQLException is logged and counted as no changes.
   */
  private final Set<Integer> invalidatingOraCodes = Sets.newHashSet(ORA_ERROR_CODE_TABLE_DOES_NOT_EXIST, ORA_ERROR_CODE_INVALID_SCN);

  private ChangeSet changeSetCache;
  /**
   * Only initialize sets this to true; once it is false, fetchChanges stops querying and
   * deltaUpdate refuses to run.
   */
  private boolean changeSetIsValid;

  private long latestScn;
  /**
   * True when this updater created the graph instance itself, so close must restore its timestamp
   * setting and close it.
   */
  private boolean opgInternalInstance;
  /**
   * Holds the instance's earlier timestamp-with-time-zone setting, which is forced to true while
   * this updater owns the instance.
   */
  private boolean treatTimestampTzAsStr;

  public RdbmsDeltaUpdater(PgRdbmsGraphConfig graphConfig) {
    this.graphConfig = graphConfig;
    this.changeTracker = getOraclePropertyGraph();
  }

  /**
   * A graph instance supplied by the config is reused as is and is never closed here. Otherwise a
   * new instance is created and its setting is saved, then overridden. A SQLException during
   * creation is wrapped in DeltaUpdateException.
   */
  private OraclePropertyGraph getOraclePropertyGraph() {
    if (this.graphConfig.getOraclePropertyGraph() instanceof OraclePropertyGraph) {
      this.opgInternalInstance = false;
      return (OraclePropertyGraph) this.graphConfig.getOraclePropertyGraph();
    } else {
      try {
        this.opgInternalInstance = true;
        OraclePropertyGraph opg = OraclePropertyGraph.getInstance(this.graphConfig);
        this.treatTimestampTzAsStr = opg.getTreatTimestampTzAsStr();
        opg.treatTimestampTzAsStr(true);
        return opg;
      } catch (SQLException e) {
        throw new DeltaUpdateException(e);
      }
    }
  }

  @Override
  public void initialize(String version) {
    // The version must be a decimal SCN string; anything else makes Long.parseLong throw
    // NumberFormatException.
    this.latestScn = Long.parseLong(version);
    this.changeSetCache = new ChangeSet();
    this.changeSetIsValid = true;
    LOG.debug("Initialized change collector with version {}", version);
  }

  @Override
  public long fetchChanges() {
    if (!isCacheValid()) {
      LOG.debug("cached changes invalid - not fetching further changes");
      return -1;
    }

    try {
      final long currentScn = changeTracker.getCurrentSCN();
      if (currentScn == this.latestScn) {
        LOG.debug("No changes since {}", this.latestScn);
        return 0;
      }

      final RdbmsChanges currentChanges = RdbmsChanges
          .createFromOracleChangeTracker(changeTracker, latestScn, currentScn);
      LOG.trace("Received changes: {}", currentChanges);
      final ChangeSet changeSet = currentChanges.createChangeSet();
      LOG.trace("Transformed changes: {}", changeSet);

      // The latest SCN still advances here, so the same empty range is not queried again on the
      // next call.
      if (changeSet.getTotalChanges() == 0) {
        LOG.info("SCN was updated from {} to {} without any visible changes", this.latestScn, currentScn);
        this.latestScn = currentScn;
        return 0;
      }
      // Changes accumulate in the cache across calls until clearCache or deltaUpdate replaces it;
      // the SCN moves only after a successful merge.
      this.changeSetCache.apply(changeSet);
      LOG.debug("Adding new changes {} -> {}", this.latestScn, currentScn);
      this.latestScn = currentScn;
      return changeSet.getTotalChanges();
    } catch (SQLException sqlException) {
      return verifySqlException(sqlException);
    }
  }

  /**
   * Decides between invalidating (-1) and ignoring (0) using the driver's vendor error code; an
   * ignored error leaves the latest SCN unchanged, so the next fetch retries the same range.
   */
  private long verifySqlException(SQLException sqlException) {
    final int oraCode = sqlException.getErrorCode();
    if (this.invalidatingOraCodes.contains(oraCode)) {
      LOG.info("Server hit a SQL Exception. Invalidating cached changes", sqlException);
      invalidateCachedChanges();
      return -1;
    } else {
      LOG.debug("Server hit a SQL Exception, ignoring changes", sqlException);
      return 0;
    }
  }

  @Override
  public long getChangesCount() {
    return changeSetCache.getTotalChanges();
  }

  @Override
  public ChangeSet getCachedChanges() {
    return changeSetCache;
  }

  @Override
  public String getVersion() {
    return String.valueOf(latestScn);
  }

  @Override
  public GmGraphWithProperties deltaUpdate(GmGraphWithProperties graph) {
    if (!isCacheValid()) {
      throw new IllegalStateException(ErrorMessages.getMessage("NO_DELTA_UPDATE_WITH_INVALID_CACHE"));
    }
    if (getChangesCount() == 0) {
      throw new IllegalStateException(ErrorMessages.getMessage("NO_DELTA_UPDATE_WITH_NO_CHANGES"));
    }

    final GmGraphWithProperties updatedGraph = ChangeSetUpdateFactory
        .applyChangeSet(graph, this.graphConfig, this.changeSetCache, !this.graphConfig.getLoading().isUpdatePropertiesInPlace(), true);

    // Clearing keeps the same changes from being applied twice, while the latest SCN is kept so
    // the next fetch continues from there.
    clearCache();
    return updatedGraph;
  }

  private void invalidateCachedChanges() {
    changeSetIsValid = false;
    clearCache();
  }

  /**
   * Only a facade that supports delta update for this config is asked to clear its cache.
   */
  private void clearFacadeCache() {
    LoaderFacade loaderFacade = GraphIo.findFacade(graphConfig);
    if (loaderFacade.supportsDeltaUpdate(graphConfig)) {
      loaderFacade.clearCache(graphConfig);
    }
  }

  /**
   * The saved setting is restored, and the instance closed, only when this updater created it.
   */
  private void closeOpgInstance(OraclePropertyGraph opg) {
    if (this.opgInternalInstance) {
      opg.treatTimestampTzAsStr(this.treatTimestampTzAsStr);
      AutoCloseableHelper.closeAll(opg);
    }
  }

  @Override
  public void clearCache() {
    // Assigns a new change set rather than emptying the old one, so a set already returned by
    // getCachedChanges keeps its contents.
    changeSetCache = new ChangeSet();
  }

  @Override
  public boolean isCacheValid() {
    return changeSetIsValid;
  }

  @Override
  public void close() {
    assert changeTracker instanceof OraclePropertyGraph;
    // Invalidation runs first, so any fetchChanges after close returns -1.
    invalidateCachedChanges();
    clearFacadeCache();
    if (changeTracker != null) {
      closeOpgInstance((OraclePropertyGraph) changeTracker);
    }
  }

}
