/*
 * Node of a graph of API actions: a vertex wraps an action, keeps parent and child links in both
 * directions, and tracks its run state. compareTo asks TransitionMatrix how two actions relate and
 * returns one of the relation codes. It upgrades SIBLING to EQUAL when names match, and object ids
 * too for id-specific vertices. State moves from STANDBY to RUNNING on executeAction, back on
 * reset, and to FINISHED on finish, which also removes the action from the database.
 */
package pool.core.vertex;

import com.TalraNo.NetClient.Actions.ApiActionStub;

import java.util.HashSet;
import java.util.Set;

import pool.core.TransitionMatrix;

public class Vertex {

    protected ApiActionStub action;

    /**
     * Protected so a subclass can pick the set type in init.
     */
    protected Set<Vertex> children;
    /**
     * Changed only through addChild and removeChild on the parent, so it mirrors the parents'
     * child sets.
     */
    private final HashSet<pool.core.vertex.Vertex> parents;
    private VertexState state;
    private boolean isIdSpecific;
    private VertexType vertexType;

    /**
     * Codes returned by compareTo; as VertexTree reads them, CHILD means this vertex belongs below
     * the argument and PARENT means above it.
     */
    public static final int CHILD = -1;
    public static final int SIBLING = 0;
    public static final int PARENT = 1;
    public static final int EQUAL = 2;
    public static final String TAG = "Vertex(!@#)";

    /*package*/ Vertex() {
        parents = new HashSet<>();
        state = VertexState.STANDBY;
        // Called last so an override can replace the child set; it runs before a subclass
        // constructor body.
        init();
    }

    protected void init() {
        children = new HashSet<>();
    }

    public Vertex(ApiActionStub action, boolean isIdSpecific, VertexType vertexType) {
        // Sets up the parent set, STANDBY state and child set before the action is stored.
        this();
        this.action = action;
        this.isIdSpecific = isIdSpecific;
        this.vertexType = vertexType;
    }

    public boolean isFinished() {
        return state == VertexState.FINISHED;
    }

    @SuppressWarnings("WeakerAccess")
    public ApiActionStub getApiAction() {
        return action;
    }

    public void executeAction() {
        // Only a STANDBY vertex starts its action, so repeated calls while RUNNING or after
        // FINISHED do not run it again.
        if (this.state == VertexState.STANDBY) {
            this.state = VertexState.RUNNING;
            action.execute();
        }
    }

    public void cancelAction() {
        // Leaves the state unchanged; returning to STANDBY is done separately by reset.
        if (this.state == VertexState.RUNNING) {
            action.cancel();
        }
    }

    public int compareTo(pool.core.vertex.Vertex vertex) {
        ApiActionStub currentAction = this.getApiAction();
        ApiActionStub vertexAction = vertex.getApiAction();
        int transitionMatrixValue = TransitionMatrix.getInstance().checkTransition(currentAction, vertexAction);
        if (transitionMatrixValue == SIBLING) {
            // Example: the matrix gives SIBLING (0) and both actions are named the same, so the
            // result is EQUAL (2).
            if (this.equals(vertex)) {
                return EQUAL;
            }
        }
        return transitionMatrixValue;
    }

    /*package*/ HashSet<pool.core.vertex.Vertex> getChildren() {
        // Returns a copy so callers can relink vertices while iterating, as destroyVertex does.
        return new HashSet<>(children);
    }

    /*package*/ HashSet<pool.core.vertex.Vertex> getParents() {
        return new HashSet<>(parents);
    }

    /*package*/ void addChild(pool.core.vertex.Vertex child) {
        // Both link directions are updated together to keep parents and children consistent.
        child.parents.add(this);
        children.add(child);
    }

    /*package*/ void removeChild(pool.core.vertex.Vertex child) {
        child.parents.remove(this);
        children.remove(child);
    }

    public int getChildrenCount() {
        return children.size();
    }

    /*package*/ VertexType getVertexType() {
        return vertexType;
    }

    /*package*/ void finish() {
        // Guarded so removeFromDb runs at most once per vertex.
        if (state != VertexState.FINISHED) {
            this.state = VertexState.FINISHED;
            this.action.removeFromDb();
        }
    }

    public void reset() {
        // A FINISHED vertex stays finished.
        if (this.state == VertexState.RUNNING) {
            this.state = VertexState.STANDBY;
        }
    }

    public boolean isIdSpecific() {
        return isIdSpecific;
    }

    /**
     * A private overload, not Object.equals, so hash sets still hold vertices by identity.
     */
    private boolean equals(pool.core.vertex.Vertex vertex) {
        boolean result = true;
        ApiActionStub vertexAction = vertex.getApiAction();
        ApiActionStub currentAction = this.getApiAction();
        if(!vertexAction.getName().equals(currentAction.getName())) {
            result = false;
        }
        else {
            // Only this vertex's flag is checked: names equal with ids 5 and 7 give false when
            // id-specific and true otherwise.
            if (isIdSpecific && vertexAction.getObjectId() != currentAction.getObjectId()) {
                result = false;
            }
        }
        return result;
    }
}
