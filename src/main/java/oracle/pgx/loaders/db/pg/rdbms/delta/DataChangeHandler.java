package oracle.pgx.loaders.db.pg.rdbms.delta;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.pg.rdbms.DataChange;
import oracle.pg.rdbms.EdgeChange;
import oracle.pg.rdbms.VertexChange;
import oracle.pgx.runtime.delta.changeset.ChangeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the grouped row changes of one entity type into ChangeSet operations. Subclasses supply
 * how an entity is added and how a property is set or reset.
 */
public abstract class DataChangeHandler<T extends DataChange> {
    protected static final Logger LOG = LoggerFactory.getLogger(DataChangeHandler.class);
    /**
     * Key value of a change that carries no property. Such changes are skipped when setting
     * property values.
     */
    public static final String NO_KEY = " ";
    protected final ChangeSet changeSet;

    public DataChangeHandler(ChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    /**
     * Of two changes to the same key, the ADD one carries the new value. One of them must be an
     * ADD. If the first is an ADD, the second is not checked.
     */
    private static <T extends DataChange> T getUpdateChange(T firstChange, T secondChange) {
        if (firstChange.getChangeAction() == DataChange.ChangeAction.ADD) {
            return firstChange;
        }
        assert secondChange.getChangeAction() == DataChange.ChangeAction.ADD;
        return secondChange;
    }

    /**
     * Whether the changes represent the insert of a new entity in the changeSet.
     *
     * @param changes list of changes for one entity
     * @return whether the change collection represents an entity insertion
     */
    private static <T extends DataChange> boolean isInsert(final List<T> changes) {
        // An entity is considered an insert if all changes are insertion operations
        for (final T change : changes) {
            if (change.getChangeAction() != DataChange.ChangeAction.ADD) {
                return false;
            }
        }
        // An empty list also counts as an insert.
        return true;
    }

    /**
     * Get the change handler for vertex changes.
     *
     * @param changeSet the change set
     *
     * @return the vertex change handler
     */
    public static DataChangeHandler<VertexChange> getVertexChangeHandler(final ChangeSet changeSet) {
        return new VertexChangeHandler(changeSet);
    }

    /**
     * Get the change handler for edge changes.
     *
     * @param changeSet the change set
     *
     * @return the edge change handler
     */
    public static DataChangeHandler<EdgeChange> getEdgeChangeHandler(final ChangeSet changeSet) {
        return new EdgeChangeHandler(changeSet);
    }

    public final void handleUpdates(
            final Set<Long2ObjectMap.Entry<List<T>>> updates,
            final LongSet removedEntities) {
        for (final Long2ObjectMap.Entry<List<T>> changesEntry : updates) {
            final long id = changesEntry.getLongKey();
            // if an entity has been removed, avoid updating it
            if (removedEntities.contains(id)) {
                continue;
            }
            final List<T> changes = changesEntry.getValue();
            this.handleUpdate(id, changes);
        }
    }

    private void handleUpdate(final long id, final List<T> changes) {
        if (isInsert(changes)) {
            add(id, changes);
        } else {
            // A mix of actions is treated as an update of an existing entity, so addEntity is not
            // called.
            update(changes);
        }
    }

    /**
     * Add an entity to the changeSet.
     * @param id the id of the entity to add
     * @param changes the DataChange describing the entity changes
     */
    public final void add(final long id, final List<T> changes) {
        addEntity(id, changes);
        for (final T change : changes) {
            // The first change may also carry a property, so every keyed change is applied after
            // the entity is added.
            if (!Objects.equals(change.getKey(), NO_KEY)) {
                updatePropertyValueWith(change);
            }
        }
    }

    /**
     * Update an entity in the changeSet.
     *
     * @param changes the DataChange describing the entity changes
     */
    public final void update(final List<T> changes) {
        // Changes are paired by key. A pair with equal values cancels out; otherwise the ADD in
        // the pair supplies the value. A change left unpaired is an ADD or UPDATE, which sets the
        // value; any other action resets it to the default.
        final Map<String, T> changeMap = new HashMap<>();
        for (final T change : changes) {
            if (changeMap.containsKey(change.getKey())) {
                final T otherChange = changeMap.get(change.getKey());
                if (!Objects.equals(change.getValue(), otherChange.getValue())) {
                    final T updateChange = getUpdateChange(change, otherChange);
                    updatePropertyValueWith(updateChange);
                }
                // Removing the key lets a third change to the same key start a new pair.
                changeMap.remove(change.getKey());
            } else {
                changeMap.put(change.getKey(), change);
            }
        }
        for (final T change : changeMap.values()) {
            // changes without a property key carry no property value
            if (Objects.equals(change.getKey(), NO_KEY)) {
                continue;
            }
            if (change.getChangeAction() == DataChange.ChangeAction.ADD
                    || change.getChangeAction() == DataChange.ChangeAction.UPDATE) {
                updatePropertyValueWith(change);
            } else {
                resetPropertyValueOf(change);
            }
        }
        // Runs after all property values are handled.
        postProcessUpdate(changes);
    }

    protected void postProcessUpdate(List<T> changes) {
        // default do nothing
    }

    protected abstract void addEntity(long id, List<T> changes);

    protected abstract void updatePropertyValueWith(final T change);

    protected abstract void resetPropertyValueOf(final T change);
}
