/*
 * Covers delta updates end to end. Each test loads a graph, initializes the facade's updater with
 * the source version, changes the tables with SQL, then checks what fetchChanges counts and what
 * deltaUpdate builds. Invalidation cases must give a count of -1, an invalid cache, a refused
 * deltaUpdate and no cached changes. The last two tests build change sets directly with
 * RdbmsChanges from lists of changes, with no database involved. Every updater obtained through
 * updater() is recorded and closed after the test.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import static oracle.pg.rdbms.DataChange.ChangeAction.ADD;
import static oracle.pg.rdbms.DataChange.ChangeAction.REMOVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.EdgeChange;
import oracle.pg.rdbms.VertexChange;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.api.DeltaUpdater;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.LoaderFacade;
import oracle.pgx.loaders.db.pg.rdbms.delta.RdbmsChanges;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction.Kind;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Delta updates as the engine drives them: load, initialize the facade's updater with the loaded version, change the
 * tables, fetch and apply.
 */
class DeltaUpdateTest extends GraphTestSupport {

    private final PgRdbmsGraphConfig config = config();
    private final LoaderFacade facade = GraphIo.findFacade(config);
    /**
     * Recording each updater lets closeUpdaters close it even when an assertion fails partway
     * through a test.
     */
    private final List<DeltaUpdater> updaters = new ArrayList<>();

    @AfterEach
    void closeUpdaters() {
        updaters.forEach(DeltaUpdater::close);
    }

    /** The facade's updater for the config, closed after the test. */
    private DeltaUpdater updater() {
        // While an updater is open, the facade hands back the same instance for an equal config,
        // as closeLeavesTheFacadeHandingOutANewUpdater checks.
        DeltaUpdater updater = facade.getUpdater(config);
        updaters.add(updater);
        return updater;
    }

    /** The source version a loader reports; it is the same before and after loading. */
    private String version() throws Exception {
        // The loader is opened only to read the version; no graph is loaded. It is closed in
        // finally so a failing read does not leave it open.
        Loader loader = facade.getLoader(new TaskContext(), List.of(), config);
        try {
            return loader.getDataSourceVersion();
        } finally {
            loader.close();
        }
    }

    @Test
    void appliesFetchedChangesToTheLoadedGraphThenHasNothingNew() throws Exception {
        insertSampleGraph();
        String version = version();
        GmGraphWithProperties loaded = load(config);
        // The score 2.5 is a baseline, so the 0.0 read after its row is deleted shows the removal
        // took effect.
        assertEquals(2.5, loaded.getVertexProperties().get("score").get(loaded.getGraph().findNode(1)));
        DeltaUpdater updater = updater();
        // Initializing before the SQL below places those changes after the recorded version, so
        // the next fetch sees them.
        updater.initialize(version);

        // These statements add vertex 8 (age 50, name Bob) and edge 16 from 8 to 4. They raise
        // vertex 4's age to 32, drop vertex 1's score row and relabel edge 10. They also remove
        // vertex 7 and edges 12 and 13, which both touch 7.
        sql("INSERT INTO tVT$ (vid, vl, k, t, v, vn) VALUES (8, 'person', 'age', 2, NULL, 50), "
                + "(8, 'person', 'name', 1, 'Bob', NULL)",
            "INSERT INTO tGE$ (eid, svid, dvid, el, k, t, v, vn) VALUES (16, 8, 4, 'knows', 'weight', 4, NULL, 3)",
            "UPDATE tVT$ SET vn = 32 WHERE vid = 4 AND k = 'age'",
            "DELETE FROM tVT$ WHERE vid = 1 AND k = 'score'",
            "UPDATE tGE$ SET el = 'likes' WHERE eid = 10",
            "DELETE FROM tVT$ WHERE vid = 7",
            "DELETE FROM tGE$ WHERE eid IN (12, 13)");
        assertTrue(updater.fetchChanges() > 0);
        GmGraphWithProperties updated = updater.deltaUpdate(loaded);

        // Vertex 7 is gone and vertex 8 is placed by key order after 6.
        assertEquals(List.of(1L, 2L, 3L, 4L, 6L, 8L), vertexKeys(updated));
        // Edge 10 keeps its place under vertex 4 with its new label. Edges 12 and 13 are gone, and
        // edge 16 appears under the new last vertex.
        assertEquals(List.of("11:1->2 livesIn", "15:1->4 knows", "10:4->1 likes", "14:4->6 owns", "16:8->4 knows"),
            edges(updated));
        int bob = updated.getGraph().findNode(8);
        assertEquals(50, updated.getVertexProperties().get("age").get(bob));
        assertEquals("Bob", updated.getVertexProperties().get("name").get(bob));
        // Edge 16 is the last edge because its source, vertex 8, is the last vertex.
        assertEquals(3.0, updated.getEdgeProperties().get("weight").get(updated.getGraph().getNumEdges() - 1));
        assertEquals(32, updated.getVertexProperties().get("age").get(updated.getGraph().findNode(4)));
        // A deleted numeric property reads back as 0.0, not null.
        assertEquals(0.0, updated.getVertexProperties().get("score").get(updated.getGraph().findNode(1)));

        // Once the changes are applied, a new fetch finds nothing. Calling deltaUpdate with
        // nothing fetched throws.
        assertEquals(0, updater.fetchChanges());
        assertThrows(IllegalStateException.class, () -> updater.deltaUpdate(updated));
    }

    @Test
    void versionAboveTheCurrentScnInvalidatesTheCache() throws Exception {
        insertSampleGraph();
        String version = version();
        GmGraphWithProperties loaded = load(config);
        DeltaUpdater updater = updater();
        // A version 100 above the current one is ahead of the database. The inserted row gives the
        // updater something to fetch, yet the cache must still be declared invalid.
        updater.initialize(String.valueOf(Long.parseLong(version) + 100));
        sql("INSERT INTO tVT$ (vid, vl, k) VALUES (8, 'person', ' ')");

        assertInvalidated(updater, loaded);
    }

    @Test
    void missingTablesInvalidateTheCache() throws Exception {
        insertSampleGraph();
        String version = version();
        GmGraphWithProperties loaded = load(config);
        DeltaUpdater updater = updater();
        updater.initialize(version);
        sql("INSERT INTO tVT$ (vid, vl, k) VALUES (8, 'person', ' ')");
        // One inserted row counts as one change. That change sits in the cache when the tables are
        // dropped, and assertInvalidated then checks that it was discarded.
        assertEquals(1, updater.fetchChanges());
        sql("DROP TABLE tVT$, tGE$, tCHG$");

        assertInvalidated(updater, loaded);
    }

    /** Fetching stops, cached changes are dropped and deltaUpdate refuses for the invalid cache (named in the message). */
    private static void assertInvalidated(DeltaUpdater updater, GmGraphWithProperties loaded) {
        // A count of -1 is how fetchChanges signals an invalid cache.
        assertEquals(-1, updater.fetchChanges());
        assertFalse(updater.isCacheValid());
        assertTrue(assertThrows(IllegalStateException.class, () -> updater.deltaUpdate(loaded)).getMessage()
            .contains("INVALID_CACHE"));
        assertEquals(0, updater.getChangesCount());
    }

    @Test
    void closeLeavesTheFacadeHandingOutANewUpdater() throws Exception {
        insertSampleGraph();
        String version = version();
        DeltaUpdater first = updater();
        // config() builds a new config object on each call, yet the open updater is returned
        // again.
        assertSame(first, facade.getUpdater(config()));
        first.initialize(version);
        first.close();
        // A closed updater fetches nothing and reports -1.
        assertEquals(-1, first.fetchChanges());

        // After close, the facade hands out a new updater that works on its own.
        DeltaUpdater second = updater();
        assertNotSame(first, second);
        second.initialize(version);
        sql("INSERT INTO tVT$ (vid, vl, k) VALUES (8, 'person', ' ')");
        assertEquals(1, second.fetchChanges());
    }

    @Test
    void supportsDeltaUpdateOnlyWithVertexAndEdgeKeys() {
        assertTrue(facade.supportsDeltaUpdate(config));
        assertFalse(facade.supportsDeltaUpdate(config("load_vertex_keys=false")));
        assertFalse(facade.supportsDeltaUpdate(config("load_edge_keys=false")));
    }

    @Test
    void addAndRemoveOfTheSameValueCancelOut() {
        // Removing age 31.0 and adding it back cancels out. Replacing name Ann with Bo leaves one
        // SET_VERTEX_PROPERTY action. Null is passed for the iterators this case does not use.
        List<VertexChange> changes = List.of(new VertexChange(REMOVE, 4L, "age", 31.0),
            new VertexChange(REMOVE, 4L, "name", "Ann"), new VertexChange(ADD, 4L, "age", 31.0),
            new VertexChange(ADD, 4L, "name", "Bo"));

        // The action's arguments are kind, element id, source, destination, key and value; the
        // second test shows the two middle ones as edge endpoints.
        assertEquals(List.of(new ChangeSetAction(Kind.SET_VERTEX_PROPERTY, 4, 0, 0, "name", "Bo")),
            new RdbmsChanges(null, null, changes.iterator(), null).createChangeSet().getActions());
    }

    @Test
    void removedElementsTakeNoFurtherChangesAndAnEdgeItsFirstEndpoints() {
        List<VertexChange> vertexChanges = List.of(new VertexChange(REMOVE, 7L, "age", 45.0));
        // After vertex 7 and edge 12 are removed, the later add and remove of edge 12 with
        // endpoints 1 and 2 are ignored. The removal keeps the endpoints of the first change, 7
        // and 4.
        List<EdgeChange> edgeChanges = List.of(new EdgeChange(REMOVE, 12L, 7L, 4L, "knows", "weight", 2.0),
            new EdgeChange(ADD, 12L, 1L, 2L, "livesIn", " ", null),
            new EdgeChange(REMOVE, 12L, 1L, 2L, "livesIn", " ", null));

        assertEquals(List.of(new ChangeSetAction(Kind.REMOVE_VERTEX, 7, 0, 0, null, null),
                new ChangeSetAction(Kind.REMOVE_EDGE, 12, 7, 4, null, null)),
            new RdbmsChanges(List.of(7L).iterator(), List.of(12L).iterator(), vertexChanges.iterator(),
                edgeChanges.iterator()).createChangeSet().getActions());
    }
}
