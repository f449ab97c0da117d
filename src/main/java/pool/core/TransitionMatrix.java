/*
 * Builds a one-time table of ancestor relations between action types from an XML list of from/to
 * transitions. Direct edges are collected and the names are sorted, so that binary search gives
 * each type a row and column index. A depth-first walk from "Root" sets cell [a][b] to 1 when a
 * lies above b on a path and to -1 for the reverse pair. checkTransition reads one cell for two
 * actions.
 */
package pool.core;

import com.TalraNo.NetClient.Actions.ApiActionStub;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransitionMatrix {

    /**
     * Must be set before the first getInstance(); the stream is read once, when the singleton is
     * built.
     */
    private static InputStream transitions;

    private static TransitionMatrix matrix;

    private HashMap<String, HashSet<String>> basicTransitions;
    /**
     * Indexed [from][to] by position in actionTypesIndex: 1 means from is an ancestor of to, -1
     * means it is a descendant, and 0 means the walk never linked them.
     */
    private int[][] allTransitions;
    /**
     * Kept sorted so that Collections.binarySearch can give each name its index.
     */
    private Vector<String> actionTypesIndex;

    private TransitionMatrix() {
        fillBasicTransitions();
        fillAllTransitions();
    }

    public static void setTransitions(InputStream transitions) {
        TransitionMatrix.transitions = transitions;
    }

    public static TransitionMatrix getInstance() {
        if (transitions == null)
            throw new IllegalStateException("Transitions input stream wasn't set");

        if (matrix == null)
            matrix = new TransitionMatrix();

        // An empty parse still leaves the instance cached, so every later call throws.
        if (matrix.actionTypesIndex.size() == 0)
            throw new IllegalStateException("Transitions matrix is empty");

        return matrix;
    }

    // TRANSITIONS CONDITIONS //////////////////////////////////////////////////////

    public int checkTransition(ApiActionStub from, ApiActionStub to) {
        String srcActionName = from.getName();
        int fromIndex = Collections.binarySearch(this.actionTypesIndex, srcActionName);
        if (fromIndex < 0) {
            throw new RuntimeException("Transition from action " + srcActionName + " not found");
        }

        String dstActionName = to.getName();
        int toIndex = Collections.binarySearch(this.actionTypesIndex, dstActionName);
        if (toIndex < 0) {
            throw new RuntimeException("Transition to action " + dstActionName + " not found");
        }

        return this.allTransitions[fromIndex][toIndex];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String actionType : this.actionTypesIndex) {
            builder.append("\t" + actionType);
        }
        builder.append("\n");

        int size = this.actionTypesIndex.size();
        // Transposed view: each row is a child type and each column a parent, so a 1 at row B,
        // column A means A lies above B.
        for (int childIndex = 0; childIndex < size; childIndex++) {
            builder.append(this.actionTypesIndex.get(childIndex) + "\t");

            for (int parentIndex = 0; parentIndex < size; parentIndex++) {
                builder.append(Integer.toString(this.allTransitions[parentIndex][childIndex]) + "\t");
            }

            builder.append("\n");
        }

        return builder.toString();
    }

    // INITIALISATION //////////////////////////////////////////////////////////////

    private void fillBasicTransitions() {
        this.basicTransitions = new HashMap<String, HashSet<String>>();

        HashSet<String> actionTypes = new HashSet<String>();

        // Any parse failure is rethrown, so no partial matrix is built.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // parser doesn't support these features
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(transitions);
            doc.getDocumentElement().normalize();
            NodeList nodeLst = doc.getElementsByTagName("transition");

            for (int i = 0; i < nodeLst.getLength(); i++) {
                Node transition = nodeLst.item(i);
                NamedNodeMap attrs = transition.getAttributes();

                String from = attrs.getNamedItem("from").getNodeValue();
                String to = attrs.getNamedItem("to").getNodeValue();

                actionTypes.add(from);
                actionTypes.add(to);

                HashSet<String> set;
                // Edges with the same from share one set, so a repeated to is stored once.
                if (this.basicTransitions.containsKey(from)) {
                    set = this.basicTransitions.get(from);
                } else {
                    set = new HashSet<String>();
                }

                set.add(to);
                this.basicTransitions.put(from, set);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read transitions", e);
        }

        this.actionTypesIndex = new Vector<String>(actionTypes);
        Collections.sort(this.actionTypesIndex);
    }

    private void fillAllTransitions() {
        this.allTransitions = new int[this.actionTypesIndex.size()][this.actionTypesIndex.size()];
        // The walk starts at "Root" with no ancestors; if no transition names "Root", nothing is
        // marked and every cell stays 0.
        this.handleChildren(new Vector<String>(), "Root");
    }

    private void handleChildren(Vector<String> parents, String currentType) {
        int currentTypeIndex = Collections.binarySearch(this.actionTypesIndex, currentType);

        // Mark the current type as a descendant of every ancestor on the path
        for (String parent : parents) {
            int parentIndex = Collections.binarySearch(this.actionTypesIndex, parent);
            this.allTransitions[parentIndex][currentTypeIndex] = 1;
            this.allTransitions[currentTypeIndex][parentIndex] = -1;
        }

        HashSet<String> children = this.basicTransitions.get(currentType);
        if (children != null) {
            for (String child : children) {
                // Each child gets its own copy of the path, so sibling branches do not see each
                // other's ancestors.
                Vector<String> newParents = new Vector<String>(parents);
                newParents.add(currentType);
                this.handleChildren(newParents, child);
            }
        }
    }
}
