// The program's start: plays the graph engine, the host that loads this plug-in, for one stored graph.

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.loaders.api.DeltaUpdater;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.LoaderFacade;
import oracle.pgx.loaders.db.pg.PgLoader;
import oracle.pgx.loaders.db.pg.rdbms.PgLoaderListener;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Loads the graph that a properties file describes, prints it, then, for each line read from standard input, fetches
 * the changes made in the database since and prints the updated graph.
 */
public class LoadGraph {

    /**
     * Reads the settings from the path in the first argument, or from example/graph.properties
     * when there is none. It loads and prints the graph once. When the facade supports delta
     * updates, it keeps the loaded graph and replaces it with each updated graph, so every later
     * update builds on the last one.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "example/graph.properties")) {
            properties.load(reader);
        }
        PgRdbmsGraphConfig config = new PgRdbmsGraphConfig(properties);
        LoaderFacade facade = GraphIo.findFacade(config);
        // Only onPhaseEntered is overridden, so the listener just prints each loading phase as the
        // loader enters it.
        PgLoaderListener listener = new PgLoaderListener(0, 0, 0) {
            @Override
            public void onPhaseEntered(PgLoader.Phase phase) {
                System.out.println("phase " + phase);
            }
        };
        Loader loader = facade.getLoader(new TaskContext(), List.of(listener), config);
        System.out.println("version before loading: " + loader.getDataSourceVersion());
        PropertyMap vertexProps = new PropertyMap();
        PropertyMap edgeProps = new PropertyMap();
        // The loader fills these holders and the two property maps in place. A holder can stay
        // empty when labels are not loaded, which is why print checks for null labels.
        ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
        ObjectHolder<GmStringProperty> edgeLabels = new ObjectHolder<>();
        GmGraph graph = loader.loadGraphAndProperties(vertexProps, edgeProps, vertexLabels, edgeLabels);
        // This is the version read after loading, and it is what the updater is initialized with.
        // Later fetches therefore return only the changes made after the loaded state.
        String version = loader.getDataSourceVersion();
        System.out.println("version after loading: " + version);
        loader.close();
        GmGraphWithProperties loaded = new GmGraphWithProperties(graph, vertexProps, edgeProps, vertexLabels.get(),
            edgeLabels.get());
        print(loaded);
        // The tests show the facade refuses delta updates when vertex keys or edge keys are not
        // loaded. In that case the program stops after the single load.
        if (!facade.supportsDeltaUpdate(config)) {
            return;
        }
        DeltaUpdater updater = facade.getUpdater(config);
        updater.initialize(version);
        System.out.println("press enter to fetch the changes made since, end of input to stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Any line, including an empty one, triggers a fetch. Only end of input (null) leaves the
        // loop.
        while (in.readLine() != null) {
            // The updater reports -1 when its cache has become invalid. Because only a positive
            // count leads to deltaUpdate, -1 and 0 just print the count. This also matters because
            // deltaUpdate throws IllegalStateException when nothing was fetched.
            long changes = updater.fetchChanges();
            System.out.println("changes: " + changes);
            if (changes > 0) {
                loaded = updater.deltaUpdate(loaded);
                print(loaded);
            }
        }
        updater.close();
    }

    /**
     * Vertices are printed in index order, each with its label set if labels were loaded and its
     * property values. Edges are printed grouped by their source vertex, with the key only when
     * the graph has edge keys.
     */
    private static void print(GmGraphWithProperties loaded) {
        GmGraph graph = loaded.getGraph();
        System.out.println(graph.getNumNodes() + " vertices, " + graph.getNumEdges() + " edges");
        for (int n = 0; n < graph.getNumNodes(); n++) {
            System.out.println("vertex " + graph.getNodeKey(n)
                + (loaded.getVertexLabels() == null ? "" : " " + loaded.getVertexLabels().get(n))
                + values(loaded.getVertexProperties(), n));
        }
        for (int n = 0; n < graph.getNumNodes(); n++) {
            // The edges of vertex n take the indices from begin(n) up to, but not including,
            // begin(n + 1). nodeIdx(e) gives the destination's index. For example, in the sample
            // graph the first vertex (key 1) owns edges 0 and 1, which lead to 2 and 4.
            for (long e = graph.begin(n); e < graph.begin(n + 1); e++) {
                System.out.println("edge " + (graph.hasEdgeKeys() ? graph.getEdgeKey(e) : "") + " "
                    + graph.getNodeKey(n) + " -> " + graph.getNodeKey(graph.nodeIdx(e))
                    + (loaded.getEdgeLabels() == null ? "" : " " + loaded.getEdgeLabels().get(e))
                    + values(loaded.getEdgeProperties(), e));
            }
        }
    }

    /**
     * Appends " key=value" for every property in the map at the given index. It serves vertices
     * (an int index widened to long) and edges alike.
     */
    private static String values(PropertyMap properties, long index) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, GmProperty<?>> property : properties.entrySet()) {
            text.append(' ').append(property.getKey()).append('=').append(property.getValue().get(index));
        }
        return text.toString();
    }
}
