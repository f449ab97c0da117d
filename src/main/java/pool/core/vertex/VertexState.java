/*
 * Lifecycle of a vertex: waiting, running, then finished.
 */
package pool.core.vertex;

public enum VertexState {
    STANDBY,
    RUNNING,
    FINISHED
}
