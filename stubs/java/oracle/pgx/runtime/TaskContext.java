// Stand-in for the graph engine's context of the task a load runs for.
package oracle.pgx.runtime;

/**
 * The task a load runs for; the loader checks it for cancellation.
 */
public class TaskContext {
}
