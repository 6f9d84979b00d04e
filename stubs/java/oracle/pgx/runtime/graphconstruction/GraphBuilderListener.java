// Stand-in for the graph engine's listener to graph construction.
package oracle.pgx.runtime.graphconstruction;

/**
 * Told when graph construction enters a phase.
 */
public abstract class GraphBuilderListener {
    /**
     * The callback frequencies are not used: this stand-in reports phases only.
     */
    public GraphBuilderListener(long nodeCallbackFrequency, long edgeCallbackFrequency, long rowCallbackFrequency) {
    }

    public abstract void onPhaseEntered(String phase);
}
