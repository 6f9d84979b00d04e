// Stand-in for the graph engine's vertex keys found late while loading, used only when vertex merging is deferred.
package oracle.pgx.loaders.api;

public class AdditionalVertexKeyData {
}
