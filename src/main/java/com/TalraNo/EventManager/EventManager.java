/*
 * Keeps one lazily created registry that maps each event type to a single shared Event, so code
 * that listens and code that fires meet on the same object. Its private constructor reads the
 * eventTree.xml asset once; obtain then only looks events up. Parent links from the file let a
 * fired event also fire its ancestors.
 */
package com.TalraNo.EventManager;

import android.content.Context;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.TalraNoApplication;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This event manager is intended to globally register events
 * fired on particular data updates.
 */
public class EventManager {
    private static final String TAG = LogUtils.makeLogTag(EventManager.class);
    private static EventManager instance;

    private HashMap<EventType, Event> events = new HashMap<>();

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Parse failures surface from getInstance as unchecked exceptions that keep only the original
     * message.
     */
    private EventManager() {
        try {
            loadTreeConfig();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("ParserConfigurationException: " + e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e.getMessage());
        } catch (SAXException e) {
            throw new RuntimeException("SAXException: " + e.getMessage());
        }
    }

    /**
     * Returns null for any type the XML does not declare.
     */
    public Event obtain(EventType type) {
        LogUtils.LOGD(TAG, "obtain: " + type);
        return events.get(type);
    }

    private void loadTreeConfig() throws ParserConfigurationException, IOException, SAXException {
        Context context = TalraNoApplication.getInstance();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(context.getAssets().open("eventTree.xml"));

        doc.getDocumentElement().normalize();
        // Elements come back in document order at any depth, so a parent written as an enclosing
        // element is already registered.
        final NodeList nodeLst = doc.getElementsByTagName("event");

        for (int i = 0; i < nodeLst.getLength(); i++) {
            Node eventNode = nodeLst.item(i);
            NamedNodeMap attrs = eventNode.getAttributes();
            Node nameNode = attrs.getNamedItem("name");
            Node parentNode = attrs.getNamedItem("parent");
            // An unknown name makes valueOf throw, and the constructor lets that propagate.
            EventType type = EventType.valueOf(nameNode.getNodeValue());
            Event event = new Event(type);
            // A repeated name replaces the earlier Event, and children linked before that keep the
            // replaced one.
            events.put(type, event);

            if (parentNode != null) {
                // The parent must appear earlier in the file, or get returns null and no parent is
                // linked.
                event.setParent(events.get(EventType.valueOf(parentNode.getNodeValue())));
            }
        }
    }
}
