/*
 * Queues network actions in a shared tree of vertices and runs them in batches on one background
 * thread. Public calls such as executeAction, removeAction and the pool controls only post tasks
 * to the executor, so all work on the tree happens in the order it was submitted. The lock guards
 * the tree and runningVertices. An added action becomes a vertex, is stored and saved, and then
 * execute() starts the next batch. A destroyer passed with the vertex posts its removal and
 * another execute. Callbacks report only changes between empty and not empty.
 */
package pool;

import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.NetClient.Actions.PersistentActionsProviderStub;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pool.core.vertex.Vertex;
import pool.core.vertex.VertexTree;
import pool.core.vertex.VertexType;

public class RequestPool {
    private final static String TAG = "RequestPool(!@#)";

    /**
     * Guards vertexTree, runningVertices and the name set during each multi-step change; it is
     * reentrant because execute() holds it while calling removeFinishedVertices(), which takes it
     * again.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private static RequestPool instance;
    private static PersistentActionsProviderStub persistentActionsProvider;

    /**
     * Read only by the constructor, so it is parsed once, when getInstance() first builds the
     * pool.
     */
    private static InputStream vertexTypes;

    /**
     * Filled by loadVertexTypes from the action elements: action name to vertex type name.
     */
    private HashMap<String, String> api2vertexType;
    private HashSet<String> idSpecificActions;
    private HashSet<String> changingActions;

    private LinkedBlockingQueue<Runnable> executorTasks = new LinkedBlockingQueue<Runnable>();

    /**
     * Core size 0, maximum 1 and an unbounded queue give at most one worker thread, so tasks run
     * one at a time in submission order; an idle worker stops after 120000 ms and a new one starts
     * on the next submit.
     */
    private ExecutorService executor = new ThreadPoolExecutor(0,
            1,
            120000L,
            TimeUnit.MILLISECONDS,
            executorTasks);

    private VertexTree vertexTree;

    /**
     * Vertices whose actions the last execute() started; while any of them is unfinished, no new
     * batch begins.
     */
    private Set<Vertex> runningVertices;

    /**
     * Names of actions added and not yet destroyed or removed; synchronized because
     * hasActionWithName and hasChangingActions read it from caller threads without the lock.
     */
    private Set<String> hasActionWithNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * While false, execute() only reports emptiness and starts nothing; cancelPool sets it false,
     * and executePool or clearPool set it true again.
     */
    private volatile boolean ready;

    private enum EmptyStatus {EMPTY, NOT_EMPTY};
    /**
     * Starts as null, so whichever callback runs first always fires.
     */
    private EmptyStatus emptyStatus;

    private Runnable onPoolEmptyCallback;
    private Runnable onPoolNotEmptyCallback;

    private Runnable taskExecutePool  = new Runnable() {
        @Override
        public void run() {
            ready = true;
            execute();
        }
    };

    Runnable  taskCancelPool = new Runnable() {
        @Override
        public void run() {
            lock.lock();
            try {
                ready = false;
                // Copied before clearing so that the loop still reaches each vertex that was
                // running.
                HashSet<Vertex> vertices = new HashSet<Vertex>(runningVertices);
                runningVertices.clear();
                for (Vertex vertex : vertices) {
                    vertex.cancelAction();
                }
            } finally {
                lock.unlock();
            }

        }
    };

    Runnable taskClearPool = new Runnable() {
        @Override
        public void run() {
            lock.lock();
            try {
                vertexTree.clear();
                ready = true;
            } finally {
                lock.unlock();
            }
        }
    };

    public RequestPool() {
        this.vertexTree = new VertexTree();
        this.runningVertices = Collections.newSetFromMap(new HashMap<Vertex, Boolean>());

        loadVertexTypes();
        loadFromDb();
    }

    /**
     * Both setters must be called first. The first call builds the pool, and the persisted actions
     * it loads are only queued, not run, during the constructor.
     */
    public static RequestPool getInstance() {
        if (vertexTypes == null)
            throw new IllegalStateException("Vertex types input stream wasn't set");

        if (persistentActionsProvider == null)
            throw new IllegalStateException("Database actions provider wasn't set");

        if (instance == null) {
            instance = new RequestPool();
        }

        return instance;
    }

    public static void setVertexTypes(InputStream vertexTypes) {
        RequestPool.vertexTypes = vertexTypes;
    }

    public static void setPersistentActionsProvider(PersistentActionsProviderStub provider) {
        RequestPool.persistentActionsProvider = provider;
    }

    public void executeAction(final ApiActionStub action) {
        if (action == null)
            return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, so an unknown or invalid action throws there and
                // never reaches the caller.
                addAction(action);
            }
        });
    }

    private void addAction(final ApiActionStub action) {
        final Vertex vertex = this.createVertex(action);

        // Given to the tree with the vertex. Rather than changing the tree at once, it posts the
        // removal as a task and follows it with executePool, so the next batch can start once this
        // vertex is gone.
        final Runnable destroyer = new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        lock.lock();
                        try {
                            vertexTree.destroyVertex(vertex);

                            String actionName = vertex.getApiAction().getName();
                            if (actionName != null)
                                hasActionWithNames.remove(actionName);
                        } finally {
                            lock.unlock();
                        }

                        executePool();
                    }
                });
            }
        };

        final Runnable resetter = new Runnable() {
            @Override
            public void run() {
                vertex.reset();
            }
        };

        // Runs before the insert, while runningVertices still holds the current batch.
        this.cancelRunningChildren(vertex);

        Vertex stored;
        lock.lock();
        try {
            // The vertex the tree returns may not be the one passed in, so the save below uses
            // stored.
            stored = vertexTree.insertVertex(vertex, destroyer, resetter);

            // With the running set emptied, the next execute() takes a new batch from the tree at
            // once instead of waiting for the old batch to finish.
            runningVertices.clear();

            String actionName = action.getName();
            if (actionName != null)
                hasActionWithNames.add(actionName);
        } finally {
            lock.unlock();
        }

        // Runs outside the lock, on the executor thread.
        runOnNotEmptyCallback();

        stored.getApiAction().saveToDb();

        this.execute();
    }

    public void removeAction(final ApiActionStub action) {
        if (action == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                delAction(action);
            }
        });
    }

    private void delAction(final ApiActionStub action) {
        // A probe vertex built from the action. removeVertex cancels the stored vertex's running
        // action and takes the vertex out.
        Vertex vertex = this.createVertex(action);

        lock.lock();
        try {
            this.vertexTree.removeVertex(vertex);

            String actionName = action.getName();
            if (actionName != null)
                hasActionWithNames.remove(actionName);
        } finally {
            lock.unlock();
        }
    }

    public void executePool() {
        executor.execute(taskExecutePool);
    }

    public void cancelPool() {
        executor.execute(taskCancelPool);
    }

    public void clearPool() {
        // Drops queued tasks that have not started, including pending adds and removes; cancel and
        // then clear follow in that order. Nothing is started afterwards until another add or
        // executePool.
        this.executorTasks.clear();
        this.cancelPool();
        this.executor.execute(taskClearPool);
    }

    public boolean hasChangingActions() {
        // True as soon as any name marked isChanging in the vertex types is currently present.
        for (String actionName : changingActions) {
            if (hasActionWithNames.contains(actionName)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasActionWithName(String vertexName) {
        return hasActionWithNames.contains(vertexName);
    }

    public boolean isEmpty() {
        // Reads the tree without the lock.
        return vertexTree.isEmpty();
    }

    public void setOnPoolEmptyCallback(Runnable onPoolEmptyCallback) {
        this.onPoolEmptyCallback = onPoolEmptyCallback;
    }

    public void setOnPoolNotEmptyCallback(Runnable onPoolNotEmptyCallback) {
        this.onPoolNotEmptyCallback = onPoolNotEmptyCallback;
    }

    // VERTEX TREE CONDITIONS //////////////////////////////////////////////////////////////////////////

    private void cancelRunningChildren(Vertex vertex) {
        lock.lock();
        try {
            Iterator<Vertex> iterator = runningVertices.iterator();
            while (iterator.hasNext()) {
                Vertex executingVertex = iterator.next();
                // Only the results 1 and 2, which the names below label as the two parent/child
                // relations, cancel the running vertex; any other result leaves it running.
                int comparison = vertex.compareTo(executingVertex);

                int RELATION_PARENT_CHILD = 1;
                int RELATION_CHILD_PARENT = 2;

                if (comparison == RELATION_CHILD_PARENT
                        || comparison == RELATION_PARENT_CHILD) {
                    executingVertex.cancelAction();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void removeFinishedVertices() {
        lock.lock();
        try {
            Iterator<Vertex> iterator = runningVertices.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().isFinished()) {
                    iterator.remove();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    // LOAD ////////////////////////////////////////////////////////////////////

    private Vertex createVertex(ApiActionStub action) {
        String actionName = action.getName();

        // An action listed as id specific must carry a non-zero object id, so id 0 throws.
        boolean isIdSpecific = idSpecificActions.contains(actionName);
        if (isIdSpecific && action.getObjectId() == 0) {
            throw new RuntimeException("Action " + actionName + "  defined as id specific but id not supplied");
        }

        // Get the vertex type and instantiate the object
        if (!this.api2vertexType.containsKey(actionName)) {
            throw new RuntimeException("Unknown action: " + actionName);
        }
        // The type text is upper-cased before the enum lookup: the text "abc" looks up the
        // constant ABC. A name with no matching constant makes valueOf throw.
        VertexType vertexType = VertexType.valueOf(this.api2vertexType.get(actionName).toUpperCase());

        return new Vertex(action, isIdSpecific, vertexType);
    }

    private void loadFromDb() {
        // Re-queue the persisted actions of every known action type
        for (String actionType : api2vertexType.keySet()) {
            for (ApiActionStub action : persistentActionsProvider.getActionsOfType(actionType)) {
                executeAction(action);
            }
        }
    }

    private void loadVertexTypes() {
        this.api2vertexType = new HashMap<String, String>();
        this.idSpecificActions = new HashSet<String>();
        this.changingActions = new HashSet<String>();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off external entity resolution where the parser supports it.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // parser doesn't support these features
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(vertexTypes);
            doc.getDocumentElement().normalize();
            NodeList nodeLst = doc.getElementsByTagName("action");

            // Each action element needs the name, vertexType, isIdSpecific and isChanging
            // attributes. parseBoolean gives true only for "true", in any letter case.
            for (int i = 0; i < nodeLst.getLength(); i++) {
                Node transition = nodeLst.item(i);
                NamedNodeMap attrs = transition.getAttributes();
                String apiActionType = attrs.getNamedItem("name").getNodeValue();
                String vertexType = attrs.getNamedItem("vertexType").getNodeValue();
                this.api2vertexType.put(apiActionType, vertexType);

                if (Boolean.parseBoolean(attrs.getNamedItem("isIdSpecific").getNodeValue())) {
                    this.idSpecificActions.add(apiActionType);
                }

                if (Boolean.parseBoolean(attrs.getNamedItem("isChanging").getNodeValue())) {
                    this.changingActions.add(apiActionType);
                }
            }
        } catch (Exception e) {
        }
    }

    // EXECUTION ////////////////////////////////////////////////////////////////////

    private void execute() {
        lock.lock();
        try {
            // Checked before the ready flag, so even a cancelled pool reports that it has become
            // empty.
            if (vertexTree.isEmpty()) {
                runOnEmptyCallback();
            }

            if (!this.ready) {
                return;
            }

            this.removeFinishedVertices();

            // A batch runs to completion: while any started vertex is unfinished, nothing new
            // starts.
            if (!runningVertices.isEmpty()) {
                return;
            }

            runningVertices.addAll(vertexTree.getOnlyRootChildren());

            if (runningVertices.isEmpty()) {
                return;
            }

            System.out.println("\nRequest stack execution (" + runningVertices.size() + "): ");

            // Iterates over a copy so that the loop does not depend on the running set staying
            // unchanged while each action starts.
            HashSet<Vertex> concurrentSet = new HashSet<Vertex>(runningVertices);
            for (Vertex vertex : concurrentSet) {
                vertex.executeAction();
            }
        } finally {
            lock.unlock();
        }
    }

    private void runOnEmptyCallback() {
        // The callback fires only on a change of state. For example, two empty checks in a row run
        // it once, and a not-empty notice in between lets it run again.
        if (emptyStatus != EmptyStatus.EMPTY) {
            if (onPoolEmptyCallback != null) {
                onPoolEmptyCallback.run();
            }

            emptyStatus = EmptyStatus.EMPTY;
        }
    }

    private void runOnNotEmptyCallback() {
        if (emptyStatus != EmptyStatus.NOT_EMPTY) {
            if (onPoolNotEmptyCallback != null) {
                onPoolNotEmptyCallback.run();
            }

            emptyStatus = EmptyStatus.NOT_EMPTY;
        }
    }
}
