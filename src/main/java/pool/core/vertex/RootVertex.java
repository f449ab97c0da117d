/*
 * Sentinel vertex at the top of each VertexTree, holding an action named "Root" with object id 0
 * whose execute, merge and database methods do nothing.
 */
package pool.core.vertex;

import com.TalraNo.NetClient.Actions.ApiActionStub;

import java.util.Collections;
import java.util.HashSet;

public class RootVertex extends pool.core.vertex.Vertex {

    RootVertex() {
        action = new ApiActionStub() {
            @Override
            public int getObjectId() {
                return 0;
            }

            @Override
            public String getName() {
                return "Root";
            }

            @Override
            public void execute() {

            }

            @Override
            public void merge(ApiActionStub apiAction) {

            }

            @Override
            public void saveToDb() {

            }

            @Override
            public void removeFromDb() {

            }
        };
    }

    @Override
    protected void init() {
        // Runs from the base constructor, so the root's child set is a synchronized wrapper before
        // any child is added.
        children = Collections.synchronizedSet(new HashSet<pool.core.vertex.Vertex>());
    }

}
