// Stand-in for the graph engine's detector of a stored graph's format.
package oracle.pgx.loaders.api;

import oracle.pgx.loaders.location.GraphLocation;

public interface FormatDetector<L extends GraphLocation> {
}
