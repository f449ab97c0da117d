/*
 * Keeps pending API actions in a graph under a root vertex, ordered by the relations
 * TransitionMatrix reports. insertVertex and removeVertex first walk the graph with
 * searchVertexPlace. The walk fills a RequestPoolSearchResult with either an EQUAL match or the
 * parents and children the new vertex must sit between. Insertion then merges into the match or
 * links the vertex between them. destroyVertex finishes a vertex and splices its children onto
 * each of its parents. Callbacks added on insert tie the action's success, failure and cancel to
 * caller runnables.
 */
package pool.core.vertex;

import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.NetClient.Actions.CallbackType;

import java.util.Collection;
import java.util.HashSet;

import pool.core.RequestPoolSearchResult;

public class VertexTree {

    private Vertex rootVertex;

    public VertexTree() {
        rootVertex = new RootVertex();
    }

    /**
     * If an EQUAL vertex exists, the new one is merged into it. Otherwise it is linked between the
     * collected parents and children. Callbacks go on the new vertex's action even when it was
     * merged and never entered the tree. Returns the vertex in the tree that holds the action.
     */
    public Vertex insertVertex(Vertex vertex, Runnable cbDestroy, Runnable cbReset) {
        RequestPoolSearchResult result = new RequestPoolSearchResult();
        searchVertexPlace(result, rootVertex, null, vertex);
        Vertex current = result.getCurrent();
        if (current != null) {
            mergeVertices(current, vertex);
        } else {
            HashSet<Vertex> parents = result.getParents();
            HashSet<Vertex> children = result.getChildren();
            insertVertexBetween(parents, vertex, children);
        }
        addVertexCallbacks(vertex, cbDestroy, cbReset);
        // Returns the new vertex when it was linked in or replaced a REPLACEABLE match, and
        // otherwise the existing match.
        return current == null || current.getVertexType() == VertexType.REPLACEABLE ? vertex : current;
    }

    public Vertex removeVertex(Vertex vertex) {
        RequestPoolSearchResult result = new RequestPoolSearchResult();
        searchVertexPlace(result, rootVertex, null, vertex);
        Vertex current = result.getCurrent();
        if (current != null) {
            // Cancelled first: destroyVertex finishes the vertex, and cancelAction acts only while it runs.
            current.cancelAction();
            destroyVertex(current);
        }
        // Null when no EQUAL vertex was found.
        return current;
    }

    public void clear() {
        // The old graph is dropped without finishing its vertices, so their actions are not
        // removed from the database.
        rootVertex = new RootVertex();
    }

    public HashSet<Vertex> getOnlyRootChildren() {
        HashSet<Vertex> onlyRootChildren = new HashSet<>();
        HashSet<Vertex> rootChildren = rootVertex.getChildren();
        for (Vertex child : rootChildren) {
            // Children that also hang under another vertex are left out.
            if (child.getParents().size() == 1)
                onlyRootChildren.add(child);
        }
        return onlyRootChildren;
    }

    public boolean containsAnyNamedVertex(Collection vertexNames) {
        return containsVertex(rootVertex, vertexNames);
    }

    public boolean isEmpty() {
        // Empty once the root has no children, whatever else was detached earlier.
        return rootVertex.getChildrenCount() == 0;
    }

    public void destroyVertex(Vertex vertex) {
        // Finished before unlinking; the loops use snapshots taken here, so each later parent
        // still sees all children. Example: P→V→{C1,C2} becomes P→C1 and P→C2.
        vertex.finish();
        HashSet<Vertex> children = vertex.getChildren();
        HashSet<Vertex> parents = vertex.getParents();
        for (Vertex parent : parents) {
            parent.removeChild(vertex);
            for (Vertex child : children) {
                vertex.removeChild(child);
                parent.addChild(child);
            }
        }
    }

    private boolean containsVertex(Vertex currentVertex, Collection vertexNames) {
        // The root's own name is tested too; shared children may be visited once per parent.
        if (vertexNames.contains(currentVertex.getApiAction().getName())) {
            return true;
        } else {
            for (Vertex vertex : currentVertex.getChildren()) {
                if (containsVertex(vertex, vertexNames))
                    return true;
            }
        }
        return false;
    }

    private void mergeVertices(Vertex mainVertex, Vertex mergedVertex) {
        VertexType vertexType = mainVertex.getVertexType();
        // CUMULATIVE folds the new action into the existing one, REPLACEABLE swaps the vertex, and
        // SINGLE keeps the existing vertex untouched.
        if (vertexType == VertexType.CUMULATIVE) {
            mainVertex.getApiAction().merge(mergedVertex.getApiAction());
        } else if (vertexType == VertexType.REPLACEABLE) {
            // The new vertex takes the old one's links from snapshots before the old vertex is
            // finished and unlinked.
            insertVertexBetween(mainVertex.getParents(), mergedVertex, mainVertex.getChildren());
            destroyVertex(mainVertex);
        }
    }

    private void insertVertexBetween(HashSet<Vertex> parents, Vertex vertex, HashSet<Vertex> children) {
        // Example: root→C with parents {root} and children {C} becomes root→V→C.
        for (Vertex parent : parents) {
            parent.addChild(vertex);
            for (Vertex child : children) {
                parent.removeChild(child);
                vertex.addChild(child);
            }
        }
    }

    private void searchVertexPlace(RequestPoolSearchResult result, Vertex current, Vertex previous, Vertex vertex) {
        // Depth-first walk: EQUAL records the match with its children, CHILD records the current
        // vertex as a child of the new one, and the remaining codes descend.
        int coincidenceDegree = current.compareTo(vertex);
        HashSet<Vertex> children = current.getChildren();
        if (coincidenceDegree == Vertex.EQUAL) {
            result.addParent(previous);
            result.setCurrent(current);
            for (Vertex child : children) {
                result.addChild(child);
            }
        } else if (coincidenceDegree == Vertex.CHILD) {
            result.addParent(previous);
            result.addChild(current);
        } else {
            Vertex parent;
            // SIBLING keeps the incoming parent; PARENT makes the current vertex the candidate
            // parent for its subtree.
            if(coincidenceDegree == Vertex.SIBLING) {
                parent = previous;
            }
            else {
                parent = current;
            }
            if (children.isEmpty()) {
                // At a leaf the candidate parent is recorded as a place for the new vertex.
                result.addParent(parent);
            } else {
                for (Vertex child : children) {
                    searchVertexPlace(result, child, parent, vertex);
                }
            }
        }
    }

    private void addVertexCallbacks(Vertex vertex, Runnable destroyer, Runnable resetter) {
        ApiActionStub apiAction = vertex.getApiAction();
        // The same runnable handles success and failure, while cancel gets the reset runnable.
        apiAction.addCallback(destroyer, CallbackType.ON_SUCCESS);
        apiAction.addCallback(destroyer, CallbackType.ON_FAIL);
        apiAction.addCallback(resetter, CallbackType.ON_CANCEL);
    }
}
