/*
 * Loads a single Card by id on a background thread and caches it for redelivery when the loader
 * restarts. Reset clears the cache, and SQL errors are rethrown unchecked.
 */
package com.TalraNo.Views.CardScreen;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;

import java.sql.SQLException;

public class CardLoader extends AsyncTaskLoader<Card> {
    private int cardId;
    private Card result;

    public CardLoader(Context context, int cardId) {
        super(context);
        this.cardId = cardId;
    }

    @Override
    public Card loadInBackground() {
        try {
            CardDao cardDao = HelperFactory.getHelper().getCardDao();
            // queryForId yields null when no row has this id; the cache then stays empty, so every
            // start queries again.
            result = cardDao.queryForId(cardId);
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("SQLException:" + e);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached card is delivered at once; otherwise a background load is forced.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        result = null;
    }
}
