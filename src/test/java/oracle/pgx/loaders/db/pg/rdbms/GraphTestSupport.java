/*
 * Sets every test up against an empty graph t, rebuilt before each test from the script
 * stubs/graph.sql with its table prefix g renamed to t. config layers key=value overrides on the
 * test properties, and sql runs statements over one connection. load follows the engine's path
 * through the facade that GraphIo finds. vertexKeys and edges render a loaded graph in load order
 * for comparison, and insertSampleGraph adds the rows most tests start from.
 */
package oracle.pgx.loaders.db.pg.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import org.junit.jupiter.api.BeforeEach;

/**
 * Gives each test an empty graph t, made from stubs/graph.sql, and loads it as the engine does: through the facade
 * that GraphIo finds.
 */
abstract class GraphTestSupport {

    /** The settings of test-graph.properties with the given key=value pairs on top. */
    static PgRdbmsGraphConfig config(String... settings) {
        // The properties are reloaded on every call, so overrides from one call never carry into
        // another.
        Properties properties = new Properties();
        try (InputStream in = GraphTestSupport.class.getResourceAsStream("/test-graph.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so config() can be used in field initializers
            // and in methods that declare no exceptions.
            throw new IllegalStateException(e);
        }
        for (String setting : settings) {
            // The limit of 2 keeps any further '=' inside the value. For example,
            // "loading_filter=edge.label() = 'knows'" keeps the whole expression, and
            // "vertex_props=" yields an empty value. A setting without '=' has no second element
            // and throws.
            String[] keyAndValue = setting.split("=", 2);
            properties.setProperty(keyAndValue[0], keyAndValue[1]);
        }
        return new PgRdbmsGraphConfig(properties);
    }

    static void sql(String... statements) throws SQLException {
        PgRdbmsGraphConfig config = config();
        // Each call opens its own connection from the config's URL and credentials and closes it
        // afterwards. Statements run in order, and the first one that fails throws and skips the
        // rest.
        try (Connection connection = DriverManager.getConnection(config.getJdbcUrl(), config.getUsername(), config.getPassword());
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    @BeforeEach
    void createGraph() throws Exception {
        // gVT$, gGE$ and gCHG$ become tVT$, tGE$ and tCHG$. The \b keeps a g that sits inside a
        // longer word from matching, and the escaped $ in the replacement is a literal dollar
        // sign.
        String script = Files.readString(Path.of("stubs/graph.sql")).replaceAll("\\bg(VT|GE|CHG)\\$", "t$1\\$");
        List<String> statements = new ArrayList<>();
        // Comment lines are removed first so they cannot hide a statement. The script is then
        // split at a ';' followed by whitespace up to a line break, and blank pieces are skipped.
        for (String statement : script.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
            if (!statement.isBlank()) {
                statements.add(statement);
            }
        }
        sql(statements.toArray(new String[0]));
    }

    /**
     * The given listeners are passed to the loader. The loader is closed in finally, even when
     * loading throws.
     */
    static GmGraphWithProperties load(PgRdbmsGraphConfig config, GraphBuilderListener... listeners) throws LoaderException {
        Loader loader = GraphIo.findFacade(config).getLoader(new TaskContext(), List.of(listeners), config);
        try {
            PropertyMap vertexProps = new PropertyMap();
            PropertyMap edgeProps = new PropertyMap();
            ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
            ObjectHolder<GmStringProperty> edgeLabels = new ObjectHolder<>();
            GmGraph graph = loader.loadGraphAndProperties(vertexProps, edgeProps, vertexLabels, edgeLabels);
            return new GmGraphWithProperties(graph, vertexProps, edgeProps, vertexLabels.get(), edgeLabels.get());
        } finally {
            loader.close();
        }
    }

    /** The vertex keys in loaded order. */
    static List<Long> vertexKeys(GmGraphWithProperties loaded) {
        List<Long> keys = new ArrayList<>();
        for (int n = 0; n < loaded.getGraph().getNumNodes(); n++) {
            keys.add(loaded.getGraph().getNodeKey(n));
        }
        return keys;
    }

    /** Each edge as "key:source->destination label", in loaded order. */
    static List<String> edges(GmGraphWithProperties loaded) {
        GmGraph graph = loaded.getGraph();
        List<String> edges = new ArrayList<>();
        for (int n = 0; n < graph.getNumNodes(); n++) {
            // The edges of vertex n are the indices from begin(n) to begin(n + 1) - 1. nodeIdx(e)
            // is the destination's index.
            for (long e = graph.begin(n); e < graph.begin(n + 1); e++) {
                edges.add(graph.getEdgeKey(e) + ":" + graph.getNodeKey(n) + "->" + graph.getNodeKey(graph.nodeIdx(e))
                    + (loaded.getEdgeLabels() == null ? "" : " " + loaded.getEdgeLabels().get(e)));
            }
        }
        return edges;
    }

    /** Inserts a sample graph: labelled vertices 1..6 over all four partitions, 6 without properties, and edges. */
    static void insertSampleGraph() throws SQLException {
        // Vertex 6 has a single row with key ' ' and no value, so it exists without properties.
        // Edges 11 and 14 likewise have no weight. The rows are inserted out of key order, so
        // loading must sort them.
        sql("INSERT INTO tVT$ (vid, vl, k, t, v, vn) VALUES (4, 'person', 'age', 2, NULL, 31), "
                + "(4, 'person', 'name', 1, 'Ann', NULL), (1, 'person', 'age', 2, NULL, 17), (1, 'person', 'score', 4, NULL, 2.5), "
                + "(2, 'city', 'name', 1, 'Rome', NULL), (7, 'person', 'age', 2, NULL, 45), (3, 'person', 'age', 2, NULL, 60), "
                + "(6, 'thing', ' ', NULL, NULL, NULL)",
            "INSERT INTO tGE$ (eid, svid, dvid, el, k, t, v, vn) VALUES (10, 4, 1, 'knows', 'weight', 4, NULL, 0.5), "
                + "(11, 1, 2, 'livesIn', ' ', NULL, NULL, NULL), (12, 7, 4, 'knows', 'weight', 4, NULL, 2), "
                + "(13, 3, 7, 'likes', 'weight', 4, NULL, 1), (14, 4, 6, 'owns', ' ', NULL, NULL, NULL), "
                + "(15, 1, 4, 'knows', 'weight', 4, NULL, 1.5)");
    }
}
