/*
 * Tests loading filters under the auto, db, post and stream strategies by loading the sample graph
 * and comparing the vertex keys and edges that remain. It also compares the SQL that
 * QueryGenerator builds for vertex filters and for edge filters on endpoints against exact
 * strings. The last test covers filters that extraction or the generator refuses.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.loaders.db.pg.PgGraphFilters;
import oracle.pgx.loaders.db.pg.rdbms.sql_generator.QueryGenerator;
import oracle.pgx.runtime.GmGraphWithProperties;

import org.junit.jupiter.api.Test;

class FilterTest extends GraphTestSupport {

    /**
     * These are all six sample vertices in load order; edge filters keep every vertex.
     */
    private static final List<Long> ALL_VERTICES = List.of(1L, 2L, 3L, 4L, 6L, 7L);

    @Test
    void autoPushesTheComparisonIntoSqlAndStreamsTheHasCall() throws Exception {
        insertSampleGraph();
        // Adds vertex 5 with age 50 and name Bob, and edge 16 from 4 to 5.
        sql("INSERT INTO tVT$ (vid, vl, k, t, v, vn) VALUES (5, 'person', 'age', 2, NULL, 50), (5, 'person', 'name', 1, 'Bob', NULL)",
            "INSERT INTO tGE$ (eid, svid, dvid, el, k) VALUES (16, 4, 5, 'knows', ' ')");
        // age > 20 drops 1, 2 and 6; has('name') drops 3 and 7
        String[] settings = {"loading_filter=vertex.age > 20 && vertex.has('name')", "loading_filter_type=vertex",
            "filter_strategy=auto"};
        // With auto, the filter is split: the comparison goes into the database query, and the
        // has() call becomes a stream filter. Both parts must exist.
        PgGraphFilters split = new RdbmsFilterExtractor().extractFilters(config(settings));
        assertNotNull(split.getStreamFilter());
        assertNotNull(split.getDatabaseQueryGenerator());

        GmGraphWithProperties loaded = load(config(settings));
        // Only vertices 4 (31, Ann) and 5 (50, Bob) pass. Edge 16 is the only edge whose two
        // endpoints both remain.
        assertEquals(List.of(4L, 5L), vertexKeys(loaded));
        assertEquals(List.of("16:4->5 knows"), edges(loaded));
    }

    @Test
    void dbKeepsAnAnyDisjunctionWithTheLabelInsideTheJoin() throws Exception {
        insertSampleGraph();
        // 11 (1->2 livesIn) and 14 (4->6 owns) match neither side; an OR that escaped the join would load them
        GmGraphWithProperties loaded = load(config("loading_filter=edge.label() = 'knows' || any.age > 40",
            "loading_filter_type=edge", "filter_strategy=db"));
        assertEquals(ALL_VERTICES, vertexKeys(loaded));
        // Edges 15, 10 and 12 are kept for their knows label. Edge 13 is kept because vertex 3 is
        // 60 and vertex 7 is 45. Edges 11 (17 to no age) and 14 (31 to no age) fail both sides.
        assertEquals(List.of("15:1->4 knows", "13:3->7 likes", "10:4->1 knows", "12:7->4 knows"), edges(loaded));
    }

    @Test
    void postDropsVerticesAndTheirEdges() throws Exception {
        insertSampleGraph();
        // a has-call cannot go to SQL, so this also fails if POST were sent to the database
        GmGraphWithProperties loaded = load(config("loading_filter=vertex.has('score') || vertex.name = 'Rome'",
            "loading_filter_type=vertex", "filter_strategy=post"));
        // has('score') keeps vertex 1 and the name Rome keeps vertex 2. Edge 11 from 1 to 2 is the
        // only edge whose two endpoints survive.
        assertEquals(List.of(1L, 2L), vertexKeys(loaded));
        assertEquals(List.of("11:1->2 livesIn"), edges(loaded));
    }

    @Test
    void streamFiltersEdgesOnEndpointProperties() throws Exception {
        insertSampleGraph();
        // Edge 10 passes (31 > 17), as do 12 (45 > 31) and 13 (60 > 45). Edge 15 fails (17 < 31),
        // and edges 11 and 14 have no weight.
        GmGraphWithProperties loaded = load(config("loading_filter=edge.has('weight') && src.age > dst.age",
            "loading_filter_type=edge", "filter_strategy=stream"));
        assertEquals(ALL_VERTICES, vertexKeys(loaded));
        assertEquals(List.of("13:3->7 likes", "10:4->1 knows", "12:7->4 knows"), edges(loaded));
    }

    @Test
    void generatesSqlForVertexFilters() {
        // replaceTemplate with partition 1 turns the partition placeholder into "partition (p1)"
        // in each expected string.
        String select = "SELECT vid,vl,k,t,v,vn,vt,vts,vte FROM tVT$ partition (p1) WHERE vid IN (SELECT ";
        // Each property gets its own alias of the vertex table, named vertex plus the key. The
        // aliases are joined on vid and each is restricted to its key. Numbers are compared on VN
        // and strings on V, and the doubled quote in 'O''Neil' is passed through as SQL escaping.
        assertEquals(select + "vertexname.vid FROM tVT$ partition (p1) vertexname, tVT$ partition (p1) vertexage "
                + "WHERE ((vertexname.vid = vertexage.vid) AND (vertexname.K = 'name' AND vertexage.K = 'age') "
                + "AND (((vertexage.VN>20)) AND ((vertexname.V='O''Neil'))))) ORDER BY vid",
            sqlFor(FilterType.VERTEX, "vertex.age > 20 && vertex.name = 'O''Neil'"));
        // Comparing the vertex itself tests vid through the alias vertex$ID, with no key
        // restriction.
        assertEquals(select + "vertex$ID.vid FROM tVT$ partition (p1) vertex$ID WHERE (((vertex$ID.vid=4)))) ORDER BY vid",
            sqlFor(FilterType.VERTEX, "vertex = 4"));
        assertEquals(select + "vertexage.vid FROM tVT$ partition (p1) vertexage WHERE ((vertexage.K = 'age') "
                + "AND (((NOT ((vertexage.VN<40)))) OR ((vertexage.VN=17))))) ORDER BY vid",
            sqlFor(FilterType.VERTEX, "!(vertex.age < 40) || vertex.age = 17"));
        // not a configured property: NULL, which matches nothing
        assertEquals(select + "vertexrank.vid FROM tVT$ partition (p1) vertexrank WHERE ((vertexrank.K = 'rank') "
                + "AND ((NULL>3)))) ORDER BY vid",
            sqlFor(FilterType.VERTEX, "vertex.rank > 3"));
    }

    @Test
    void generatesSqlForEdgeFiltersOnEndpoints() {
        // Each endpoint property joins a vertex-table alias named src or dst plus the key. The
        // edge rows are ordered by svid, dvid and eid.
        String select = "SELECT eid,svid,dvid,el,k,t,v,vn,vt,vts,vte FROM tGE$ partition (p1) WHERE eid IN (SELECT edge.eid "
            + "FROM tGE$ partition (p1) edge, tVT$ srcage, tVT$ dstage WHERE ((edge.svid = srcage.vid AND edge.dvid = dstage.vid) "
            + "AND (srcage.K = 'age' AND dstage.K = 'age') AND ";
        assertEquals(select + "((srcage.VN>dstage.VN)))) ORDER BY svid, dvid, eid", sqlFor(FilterType.EDGE, "src.age > dst.age"));
        // both. becomes the source and the destination comparison joined by AND
        String both = new RdbmsFilterExtractor().extractFilters(config("loading_filter=both.age > 30", "loading_filter_type=edge",
            "filter_strategy=db")).getDatabaseQueryGenerator().createQuery(0)[0];
        assertEquals(select + "(((srcage.VN>30)) AND ((dstage.VN>30))))) ORDER BY svid, dvid, eid", both);
    }

    @Test
    void rejectsWhatSqlCannotExpress() {
        RdbmsFilterExtractor extractor = new RdbmsFilterExtractor();
        // A has() call cannot become SQL, so the db strategy throws here, whereas auto splits it
        // into a stream filter.
        assertThrows(UnsupportedOperationException.class, () -> extractor.extractFilters(config(
            "loading_filter=vertex.age > 20 && vertex.has('name')", "loading_filter_type=vertex", "filter_strategy=db")));

        // A property name containing ';' is refused with an IllegalArgumentException whose message
        // starts with its error code.
        IllegalArgumentException alias = assertThrows(IllegalArgumentException.class, () -> extractor.extractFilters(config(
            "loading_filter=vertex.a;b > 1", "loading_filter_type=vertex", "filter_strategy=db")));
        assertTrue(alias.getMessage().startsWith("INVALID_STRING_FOR_SUBGRAPH_LOADING"), alias.getMessage());

        // parsed without the type check, so the generator's own check is the one that refuses it
        PgRdbmsGraphConfig config = config();
        IllegalArgumentException ref = assertThrows(IllegalArgumentException.class, () -> QueryGenerator.createForGraphFilter(
            config, FilterType.VERTEX, FilterEvaluator.parse(new GraphFilter(FilterType.VERTEX, "edge.weight > 1"))));
        assertTrue(ref.getMessage().startsWith("UNSUPPORTED_REFERENCE_TYPE"), ref.getMessage());
    }

    /**
     * Parses and type-checks the expression against the default config, generates the query and
     * fills in partition 1.
     */
    private static String sqlFor(FilterType type, String expression) {
        PgRdbmsGraphConfig config = config();
        return QueryGenerator.createForGraphFilter(config, type,
                FilterEvaluator.parseAndTypecheck(new GraphFilter(type, expression), config))
            .generateQuery().replaceTemplate(Map.of("partition", 1));
    }
}
