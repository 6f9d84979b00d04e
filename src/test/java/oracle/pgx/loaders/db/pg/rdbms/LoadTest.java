/*
 * Tests plain loading of the sample graph. It checks key order, property values, labels and edges,
 * and that views give the same result as tables for several parallel hint degrees. It also checks
 * that a bad view name is refused, how the source version is reported, the phases a listener sees,
 * and a load of the structure alone without copy phases.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.db.pg.PgLoader;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;

import org.junit.jupiter.api.Test;

class LoadTest extends GraphTestSupport {

    @Test
    void loadsVerticesAndEdgesMergedInKeyOrder() throws Exception {
        insertSampleGraph();
        GmGraphWithProperties loaded = load(config());

        // The rows were inserted as 4, 1, 2, 7, 3, 6 but load in key order.
        assertEquals(List.of(1L, 2L, 3L, 4L, 6L, 7L), vertexKeys(loaded));
        int ann = loaded.getGraph().findNode(4);
        assertEquals(31, loaded.getVertexProperties().get("age").get(ann));
        assertEquals("Ann", loaded.getVertexProperties().get("name").get(ann));
        assertEquals(2.5, loaded.getVertexProperties().get("score").get(loaded.getGraph().findNode(1)));
        assertEquals(Set.of("city"), loaded.getVertexLabels().get(loaded.getGraph().findNode(2)));
        int thing = loaded.getGraph().findNode(6);
        assertEquals(Set.of("thing"), loaded.getVertexLabels().get(thing));
        // Vertex 6 has no name, and a missing string property reads as null.
        assertNull(loaded.getVertexProperties().get("name").get(thing));

        // Edges come grouped by source key.
        assertEquals(List.of("11:1->2 livesIn", "15:1->4 knows", "13:3->7 likes", "10:4->1 knows", "14:4->6 owns",
            "12:7->4 knows"), edges(loaded));
        // Edges 11 and 14 have no weight and read 0.0; the other weights follow edge index order.
        assertEquals(List.of(0.0, 1.5, 1.0, 0.5, 0.0, 2.0), edgeValues(loaded));
    }

    @Test
    void loadsTheSameGraphFromViewsWithOrWithoutParallelHint() throws Exception {
        insertSampleGraph();
        sql("CREATE OR REPLACE VIEW tv AS SELECT * FROM tVT$", "CREATE OR REPLACE VIEW te AS SELECT * FROM tGE$");
        GmGraphWithProperties tables = load(config());
        // Each of the three hint degrees must give exactly the same keys, edges and weights as
        // loading the tables directly.
        for (String degree : new String[]{"-1", "0", "2"}) {
            GmGraphWithProperties views = load(config("vertices_view_name=tv", "edges_view_name=te",
                "view_parallel_hint_degree=" + degree));
            assertEquals(vertexKeys(tables), vertexKeys(views));
            assertEquals(edges(tables), edges(views));
            assertEquals(edgeValues(tables), edgeValues(views));
        }
    }

    @Test
    void refusesUnsafeViewNameBeforeAnySqlRuns() throws Exception {
        insertSampleGraph();
        // A view name containing ';' fails the load with an IllegalArgumentException as cause. The
        // next load still finds six vertices, which shows that tVT$ was not dropped.
        LoaderException error = assertThrows(LoaderException.class,
            () -> load(config("vertices_view_name=tv; DROP TABLE tVT$")));
        assertInstanceOf(IllegalArgumentException.class, error.getCause());
        assertEquals(6, load(config()).getGraph().getNumNodes());
    }

    @Test
    void reportsTheVersionBeforeAndAfterLoading() throws Exception {
        insertSampleGraph();
        PgRdbmsGraphConfig config = config();
        Loader loader = GraphIo.findFacade(config).getLoader(new TaskContext(), List.of(), config);
        String before = loader.getDataSourceVersion();
        load(config);
        // A separate load does not change the version that this loader reports.
        assertEquals(before, loader.getDataSourceVersion());
        loader.close();

        sql("INSERT INTO tVT$ (vid, vl, k) VALUES (8, 'person', ' ')");
        Loader next = GraphIo.findFacade(config).getLoader(new TaskContext(), List.of(), config);
        // After an insert, a new loader reports a different version.
        assertNotEquals(before, next.getDataSourceVersion());
        next.close();
    }

    @Test
    void reportsMergePhasesInOrder() throws Exception {
        insertSampleGraph();
        List<PgLoader.Phase> phases = new ArrayList<>();
        load(config(), recordInto(phases));
        // A full load enters every phase, in declaration order.
        assertEquals(List.of(PgLoader.Phase.values()), phases);
    }

    @Test
    void loadsTheStructureAloneWithoutCopyPhases() throws Exception {
        insertSampleGraph();
        List<PgLoader.Phase> phases = new ArrayList<>();
        // With no properties, labels or edge keys, only the two first-phase merges run. edges()
        // reads edge keys, so the edges are listed here by endpoints alone.
        GmGraphWithProperties loaded = load(config("vertex_props=", "edge_props=", "load_vertex_labels=false",
            "load_edge_label=false", "load_edge_keys=false"), recordInto(phases));
        assertEquals(List.of(PgLoader.Phase.MERGE_NODES_PHASE1, PgLoader.Phase.MERGE_EDGES_PHASE1), phases);
        assertEquals(List.of(1L, 2L, 3L, 4L, 6L, 7L), vertexKeys(loaded));
        List<String> edges = new ArrayList<>();
        for (int n = 0; n < loaded.getGraph().getNumNodes(); n++) {
            for (long e = loaded.getGraph().begin(n); e < loaded.getGraph().begin(n + 1); e++) {
                edges.add(loaded.getGraph().getNodeKey(n) + "->" + loaded.getGraph().getNodeKey(loaded.getGraph().nodeIdx(e)));
            }
        }
        assertEquals(List.of("1->2", "1->4", "3->7", "4->1", "4->6", "7->4"), edges);
        // When vertex labels are not loaded, their holder stays empty and the getter returns null.
        assertNull(loaded.getVertexLabels());
    }

    /**
     * The three constructor arguments are passed as 0; only onPhaseEntered is overridden, to
     * record each phase.
     */
    private static PgLoaderListener recordInto(List<PgLoader.Phase> phases) {
        return new PgLoaderListener(0, 0, 0) {
            @Override
            public void onPhaseEntered(PgLoader.Phase phase) {
                phases.add(phase);
            }
        };
    }

    /**
     * Reads weight by edge index from 0 to getNumEdges() - 1.
     */
    private static List<Object> edgeValues(GmGraphWithProperties loaded) {
        List<Object> values = new ArrayList<>();
        for (long e = 0; e < loaded.getGraph().getNumEdges(); e++) {
            values.add(loaded.getEdgeProperties().get("weight").get(e));
        }
        return values;
    }
}
