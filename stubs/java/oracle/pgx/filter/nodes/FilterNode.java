// Stand-in for the graph engine's filter language: the common base of filter nodes.
package oracle.pgx.filter.nodes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.TagKey;

/**
 * A node of a parsed filter. Analyses attach tags to nodes.
 */
public abstract class FilterNode {
    private final Map<TagKey, Object> tags = new EnumMap<>(TagKey.class);

    public void putTag(TagKey key, Object value) {
        tags.put(key, value);
    }

    /** @return the tag's value, null when not set */
    public Object getTag(TagKey key) {
        return tags.get(key);
    }

    /** @return a read-only view of this node's tags */
    public Map<TagKey, Object> getTags() {
        return Collections.unmodifiableMap(tags);
    }

    public abstract void accept(FilterNodeVisitor visitor);

    /** @return a deep copy, tags included */
    @Override
    public abstract FilterNode clone();

    /** Copies this node's tags onto {@code copy}. */
    <T extends FilterNode> T withTags(T copy) {
        ((FilterNode) copy).tags.putAll(tags);
        return copy;
    }
}
