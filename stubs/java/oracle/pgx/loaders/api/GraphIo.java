// Stand-in for the graph engine's registry of graph sources.
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import oracle.pgx.config.GraphConfig;

/**
 * Finds the facade for a graph config among those named under META-INF/services; they are loaded once and kept.
 */
public final class GraphIo {
    private static final List<LoaderFacade> FACADES = ServiceLoader.load(LoaderFacade.class).stream()
        .map(ServiceLoader.Provider::get).collect(Collectors.toList());

    private GraphIo() {
    }

    /**
     * @throws IllegalArgumentException when no facade matches the config
     */
    public static LoaderFacade findFacade(GraphConfig config) {
        return FACADES.stream().filter(facade -> facade.matches(config)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no loader for graph " + config.getName()));
    }
}
