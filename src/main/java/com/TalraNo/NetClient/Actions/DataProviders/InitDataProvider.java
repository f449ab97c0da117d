/*
 * Builds the parameters of the initial request: a fixed config version, the number of locally
 * created cards still waiting to reach the server, and the request sending time from its parent.
 * Each getData call runs a fresh count query against the card table.
 */
package com.TalraNo.NetClient.Actions.DataProviders;

import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class InitDataProvider extends AuthorizedDataProvider {

    private static final String CONFIG_VERSION = "configVersion";
    private static String TMP_CARDS_COUNT = "tmpCardsCount";
    private static InitDataProvider instance = null;

    private InitDataProvider() {
    }

    /**
     * Separate from AuthorizedDataProvider.getInstance, which holds its own instance of the parent
     * class.
     */
    public static InitDataProvider getInstance() {
        if (instance == null) {
            instance = new InitDataProvider();
        }
        return instance;
    }

    @Override
    public Map<String, String> getData() {
        HashMap<String, String> result = new HashMap<String, String>();
        long count;
        try {
            // Counts rows with serverId 0 that are flagged readyToCreate, so three such cards give
            // tmpCardsCount "3".
            CardDao dao = HelperFactory.getHelper().getCardDao();
            // cards created locally that are waiting to be sent to the server
            count = dao.countOf(dao.queryBuilder().setCountOf(true).where()
                    .eq("serverId", 0).and().eq("readyToCreate", true).prepare());
        } catch (SQLException e) {
            // A database failure becomes an unchecked exception, so getData has no checked
            // exception and no map is returned.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        // The config version is always sent as "0".
        result.put(CONFIG_VERSION, "0");
        result.put(TMP_CARDS_COUNT, Long.toString(count));
        // Parent entries are added last, so on a shared key the parent's value would replace this
        // class's value.
        result.putAll(super.getData());
        return result;
    }
}
