/*
 * Turns grouped edge change records into ChangeSet calls, one edge at a time. DataChangeHandler
 * decides whether a group is an insert, handled by addEntity, or an update. An update sets or
 * resets property values and then calls postProcessUpdate, which applies any edge label change.
 * Each ChangeSet call passes the edge id together with the source and destination vertex ids read
 * from a change record.
 */
package oracle.pgx.loaders.db.pg.rdbms.delta;

import java.util.List;
import java.util.Objects;

import oracle.pg.rdbms.DataChange;
import oracle.pg.rdbms.EdgeChange;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;

final class EdgeChangeHandler extends DataChangeHandler<EdgeChange> {

    public EdgeChangeHandler(ChangeSet changeSet) {
        super(changeSet);
    }

    @Override
    protected void postProcessUpdate(List<EdgeChange> changes) {
        handleEdgeLabelUpdate(changes);
    }

    private void handleEdgeLabelUpdate(List<EdgeChange> changes) {
        // Deal with edge label specially
        // If one tuple indicates that an edge label should be removed
        // and another change set an edge label that doesn't equal the one that should be removed
        // then reflect this change in the change set by setting the new label,
        // or clearing it if the new label is null.
        EdgeChange deleteChange = null;
        EdgeChange otherChange = null;
        // Keeps the first REMOVE record and the first record with any other action, and stops once
        // both are found; later records are ignored.
        for (final EdgeChange change : changes) {
            if (deleteChange == null && change.getChangeAction() == DataChange.ChangeAction.REMOVE) {
                deleteChange = change;
            }
            if (otherChange == null && change.getChangeAction() != DataChange.ChangeAction.REMOVE) {
                otherChange = change;
            }
            if (deleteChange != null && otherChange != null) {
                break;
            }
        }
        // Only a removed record paired with a kept record can express a label change, so a group
        // made only of removes, or only of non-removes, leaves the label alone.
        if (deleteChange == null || otherChange == null) {
            return;
        }
        final String newEdgeLabel = otherChange.getEdgeLabel();
        final String oldEdgeLabel = deleteChange.getEdgeLabel();
        if (!Objects.equals(newEdgeLabel, oldEdgeLabel)) {
            // The endpoints come from the non-remove record, and the assertions require the
            // removed record to describe the same edge.
            final Long svid = otherChange.getSVID();
            final Long dvid = otherChange.getDVID();
            assert Objects.equals(svid, deleteChange.getSVID());
            assert Objects.equals(dvid, deleteChange.getDVID());
            if (newEdgeLabel != null) {
                changeSet.setEdgeLabel(otherChange.getID(), svid, dvid, newEdgeLabel);
            } else {
                changeSet.clearEdgeLabel(otherChange.getID(), svid, dvid);
            }
        }
    }

    @Override
    protected void addEntity(final long id, final List<EdgeChange> changes) {
        // The id, endpoints and label all come from the first record, so every record in an insert
        // group is taken to describe the same edge; the assertion checks the id against the group
        // key.
        assert changes.size() > 0;
        final EdgeChange firstChange = changes.get(0);
        final long edgeId = firstChange.getID();
        assert edgeId == id : edgeId;
        final Long svid = firstChange.getSVID();
        final Long dvid = firstChange.getDVID();
        changeSet.addEdge(edgeId, svid, dvid);
        changeSet.setEdgeLabel(edgeId, svid, dvid, firstChange.getEdgeLabel());
    }

    @Override
    protected void updatePropertyValueWith(final EdgeChange change) {
        changeSet.setEdgePropertyValue(change.getID(), change.getSVID(), change.getDVID(), change.getKey(), change.getValue());
    }

    @Override
    protected void resetPropertyValueOf(final EdgeChange change) {
        // DataChangeHandler.update reaches this for a key whose only record is a REMOVE. The
        // property then receives the default-value marker instead of a value.
        changeSet.setEdgePropertyValue(change.getID(), change.getSVID(), change.getDVID(), change.getKey(), ChangeSetAction.DEFAULT_VALUE_MARKER);
    }
}
