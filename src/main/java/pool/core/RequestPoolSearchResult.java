/*
 * Groups one current vertex with sets of parent and child vertices; the getters return the live
 * sets, and duplicates collapse by Vertex equality.
 */
package pool.core;

import java.util.HashSet;

import pool.core.vertex.Vertex;

public class RequestPoolSearchResult {
    private HashSet<Vertex> parents = new HashSet<Vertex>();
    private HashSet<Vertex> children = new HashSet<Vertex>();
    private Vertex current;

    public void addParent(Vertex vertex) {
        this.parents.add(vertex);
    }

    public void setCurrent(Vertex vertex) {
        this.current = vertex;
    }

    public void addChild(Vertex vertex) {
        this.children.add(vertex);
    }

    public HashSet<Vertex> getParents() {
        return parents;
    }

    public Vertex getCurrent() {
        return current;
    }

    public HashSet<Vertex> getChildren() {
        return children;
    }
}
