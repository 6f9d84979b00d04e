// Stand-in for the graph engine's mutable holder of one value.
package oracle.pgx.common;

/**
 * Holds one value that a callee can set for its caller.
 */
public class ObjectHolder<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
