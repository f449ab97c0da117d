package pool.core.vertex;

/**
 * Decides what insertVertex does when an EQUAL vertex is already in the tree.
 */
public enum VertexType {
    CUMULATIVE, /* многократно выполняемый */
    REPLACEABLE, /* заменяемый */
    SINGLE /* однократно выполняемый */
}
