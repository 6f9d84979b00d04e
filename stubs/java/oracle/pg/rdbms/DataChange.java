// Stand-in for the database's property-graph client: one recorded change of a stored element.
package oracle.pg.rdbms;

/**
 * One row of the change history: an element's property row was added or removed (an update is
 * recorded as the old row removed and the new row added).
 */
public abstract class DataChange {
    /** What happened to the row. */
    public enum ChangeAction { ADD, REMOVE, UPDATE }

    private final ChangeAction action;
    private final Long id;
    private final String key;
    private final Object value;

    protected DataChange(ChangeAction action, Long id, String key, Object value) {
        this.action = action;
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public ChangeAction getChangeAction() {
        return action;
    }

    /** The element's id. */
    public Long getID() {
        return id;
    }

    /** The property key, {@code " "} for the row of an element without properties. */
    public String getKey() {
        return key;
    }

    /** The property value: a Double for numbers, else a String; null when the row has none. */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + action + " id=" + id + " key='" + key + "' value=" + value;
    }
}
