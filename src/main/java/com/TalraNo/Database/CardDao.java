/*
 * DAO for Card rows that adds a lookup by temporary card id and runs a Debug check before each
 * update(Card).
 */
package com.TalraNo.Database;

import com.TalraNo.Common.Debug;
import com.TalraNo.Model.Card;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CardDao extends ServerIdDaoImpl<Card, Integer> {

    public static final String TAG = "CardDao(!@#)";

    protected CardDao(ConnectionSource connectionSource, Class<Card> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns the first card whose tmpCardId equals the argument, or null when none matches.
     */
    public Card findByTmpId(int tmpId) throws SQLException{
        List<Card> records = queryBuilder().where().eq("tmpCardId", tmpId).query();
        if(records == null || records.size() == 0)
            return null;
        return records.get(0);
    }

    /**
     * Passes the readable database, the card's id and its tmpCardId to the Debug check before the
     * normal update runs.
     */
    @Override
    public int update(Card data) throws SQLException{
        Debug.sendLogicErrorIfChangingTmpCardIdToZero(HelperFactory.getHelper().getReadableDatabase(),
                data.getId(), data.getTmpCardId());
        return super.update(data);
    }


}
