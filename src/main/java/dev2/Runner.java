/*
 * Stress-tests the RequestPool. The pool is first given its vertex types, a transition matrix and
 * a persistent-action provider that returns empty lists. The action names are then read from the
 * same XML file. Ten executor and remover thread pairs are started over random action lists, and
 * finally the main thread runs the pool. preparePool runs first so that ActionThread gets the
 * pool's id-specific name set, and loadVertexTypes must come before createApiActionsPool, which
 * picks names from vertexNames.
 */
package dev2;

import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.NetClient.Actions.PersistentActionsProviderStub;

import dev.async.ActionThread;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pool.RequestPool;
import pool.core.TransitionMatrix;

public class Runner {
	private static String vertexTypesFilePath = "res/actionVertexTypes.xml";
	private static String transitionMatrixFilePath = "res/actionTransitions.xml";
	private static FileInputStream vertexTypesInputStream;
	private static FileInputStream transitionsInputStream;
	private static Vector<String> vertexNames;
	/**
	 * Filled by loadVertexTypes; this is a separate set from the one handed to ActionThread.
	 */
	private static HashSet<String> idSpecificActions;
	
	public static void main(String[] args) throws Exception {
		preparePool();
		loadVertexTypes();
		
		for (int i = 0; i < 10; i++) {
			// Each executor and its remover share one list, so removals overlap in time with the
			// executor's additions to the pool.
			Vector<ApiActionStub> apiActionsPool = createApiActionsPool();
			new ActionExecutor(apiActionsPool).start();
			new ActionRemover(apiActionsPool).start();
		}
		
		RequestPool.getInstance().executePool();
	}

	private static Vector<ApiActionStub> createApiActionsPool() {
		int poolSize = 30;
		int objectIdsCount = 30;
		Vector<ApiActionStub> apiActionsPool = new Vector<>();
		int vertexNamesCount = vertexNames.size();

		int[] objectIds = new int[objectIdsCount];
		int i;
		
		for(i = 0; i < objectIdsCount; i++) {
			objectIds[i] = getRandomFrom(1000);
		}
		
		for(i = 0; i < poolSize; i++) {
			String vertexType = vertexNames.get(getRandomFrom(vertexNamesCount));
			// Id-specific actions take one of 30 random ids in 0 to 999, so ids repeat across
			// actions; other actions get 10000 to 10099, which never overlaps that range.
			if(idSpecificActions.contains(vertexType)) {
				int objectId = objectIds[Math.round(getRandomFrom(objectIdsCount))];
				apiActionsPool.add(new ApiAction(vertexType, objectId));
			}
			else {
				apiActionsPool.add(new ApiAction(vertexType, (int)(10000 + 100 * Math.random())));
			}
		}
		
		return apiActionsPool;
	}
	
	private static void loadVertexTypes() throws NoSuchFieldException, IllegalAccessException {
		idSpecificActions = new HashSet<>();
		vertexNames = new Vector<>();
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(vertexTypesFilePath);
			doc.getDocumentElement().normalize();

			NodeList nodeLst = doc.getElementsByTagName("action");

			for (int i = 0; i < nodeLst.getLength(); i++) {

				Node transition = nodeLst.item(i);
				NamedNodeMap attrs = transition.getAttributes();

				// Each action element needs name and isIdSpecific attributes; if one is missing
				// the call throws, and the outer catch ends parsing there while keeping the names
				// already read.
				String apiActionType = attrs.getNamedItem("name").getNodeValue();
				vertexNames.add(attrs.getNamedItem("name").getNodeValue());
				if(Boolean.parseBoolean(attrs.getNamedItem("isIdSpecific").getNodeValue())) {
					idSpecificActions.add(apiActionType);
				}
			}
		} catch (Exception ei) {
			ei.printStackTrace();
		}
	}

	private static void preparePool() throws NoSuchFieldException, IllegalAccessException {

		try {
			vertexTypesInputStream = new FileInputStream(vertexTypesFilePath);
			transitionsInputStream = new FileInputStream(transitionMatrixFilePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		RequestPool.setPersistentActionsProvider(new PersistentActionsProviderStub() {
			@Override
			public List<ApiActionStub> getActionsOfType(String actionType) {
				return new Vector<>();

			}
		});
		RequestPool.setVertexTypes(vertexTypesInputStream);
		TransitionMatrix.setTransitions(transitionsInputStream);

		// Called for its side effect only; the returned instance is discarded.
		TransitionMatrix.getInstance();
		// Share the pool's private set of id-specific action names with ActionThread
		Field field = RequestPool.class.getDeclaredField("idSpecificActions");    //NoSuchFieldException
		field.setAccessible(true);
		
		// The field is read from the pool singleton itself, so ActionThread holds a reference to
		// the very set the pool uses.
		ActionThread.idSpecificActions = (HashSet) field.get(RequestPool.getInstance());
	}
	
	private static int getRandomFrom(int max) {
		// Returns an int from 0 to max-1, because Math.random() is below 1 and the cast truncates;
		// for example, max 30 gives 0 to 29.
		return (int) (max * Math.random());
	}
}
