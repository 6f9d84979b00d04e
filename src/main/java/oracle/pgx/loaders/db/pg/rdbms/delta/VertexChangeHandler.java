/*
 * Turns vertex change records into change-set entries. An added vertex records only its id, a
 * property update writes the new value, and a property reset writes the default-value marker in
 * place of a value.
 */
package oracle.pgx.loaders.db.pg.rdbms.delta;

import java.util.List;

import oracle.pg.rdbms.VertexChange;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;

final class VertexChangeHandler extends DataChangeHandler<VertexChange> {

  public VertexChangeHandler(ChangeSet changeSet) {
    super(changeSet);
  }

  @Override
  protected void addEntity(long id, List<VertexChange> changes) {
    this.changeSet.addVertex(id);
  }

  @Override
  protected void updatePropertyValueWith(VertexChange change) {
    this.changeSet.setVertexPropertyValue(change.getID(), change.getKey(), change.getValue());
  }

  @Override
  protected void resetPropertyValueOf(VertexChange change) {
    this.changeSet.setVertexPropertyValue(change.getID(), change.getKey(), ChangeSetAction.DEFAULT_VALUE_MARKER);
  }

}
