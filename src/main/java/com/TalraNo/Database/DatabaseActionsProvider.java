/*
 * Supplies stored API actions by type name. The constructor parses the actionVertexTypes.xml asset
 * once and records which action types are marked persistent. getActionsOfType returns every row of
 * a persistent type from its ORMLite DAO. Any other type, or one whose class can't be found, gets
 * an empty list.
 */
package com.TalraNo.Database;

import com.TalraNo.NetClient.Actions.ApiAction;
import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.NetClient.Actions.PersistentActionsProviderStub;
import com.TalraNo.TalraNoApplication;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseActionsProvider implements PersistentActionsProviderStub{

    public static final String TAG = "DatabaseActionsProvider(!@#)";

    /**
     * Names of action types whose isPersistent attribute is true; filled only by the constructor.
     */
    private HashSet<String> containsActions = new HashSet<>();

    public DatabaseActionsProvider() {
        loadContainsActions();
    }

    @Override
    public List<ApiActionStub> getActionsOfType(String type){
        List<ApiActionStub> list;
        if (!containsActions.contains(type)) {
            list = new ArrayList<>();
        } else {
            try {
                // The type must be a simple class name in ApiAction's package; e.g. "Foo" loads
                // com.TalraNo.NetClient.Actions.Foo.
                Class apiActionClass = Class.forName(ApiAction.class.getPackage().getName() + "." + type);
                Dao<ApiActionStub, Integer> dao = HelperFactory.getHelper().getApiActionDao(apiActionClass);
                list = dao.queryForAll();
            } catch (IllegalArgumentException | ClassNotFoundException e) {
                list = new ArrayList<>();
            }  catch (SQLException e){
                throw new RuntimeException("SQLException: " + e.getMessage());
            }
        }
        return list;
    }

    private void loadContainsActions(){
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(TalraNoApplication.getInstance().getAssets().open("actionVertexTypes.xml"));

            doc.getDocumentElement().normalize();
            NodeList nodeLst = doc.getElementsByTagName("action");

            for (int s = 0; s < nodeLst.getLength(); s++) {
                Node fstNode = nodeLst.item(s);
                NamedNodeMap attrs = fstNode.getAttributes();
                // A missing name or isPersistent attribute throws here and ends the loop; types
                // added before that stay in the set.
                String apiActionType = attrs.getNamedItem("name").getNodeValue();
                // parseBoolean gives true only for "true" in any letter case, so any other value
                // leaves the type non-persistent.
                boolean isPersistent = Boolean.parseBoolean(attrs.getNamedItem("isPersistent").getNodeValue());
                if (isPersistent){
                    containsActions.add(apiActionType);
                }
            }
        } catch (Exception e){
            // unreadable asset: no action type is treated as persistent
        }
    }
}
