// Stand-in for the graph engine's filter language: the set of targets a filter has parts for.
package oracle.pgx.filter.evaluation;

import java.util.EnumSet;
import java.util.Set;

public class FilterTargetContainer {
    private final Set<FilterTarget> targets;

    public FilterTargetContainer(Set<FilterTarget> targets) {
        this.targets = targets.isEmpty() ? EnumSet.noneOf(FilterTarget.class) : EnumSet.copyOf(targets);
    }

    public boolean contains(FilterTarget target) {
        return targets.contains(target);
    }

    @Override
    public String toString() {
        return targets.toString();
    }
}
