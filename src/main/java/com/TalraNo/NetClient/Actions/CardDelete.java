/*
 * Asks the server to delete a card and, once it confirms, deletes the local card row. The server
 * is given the card's server id, looked up from the local id when the request is built. The
 * success callback removes the row from the "card" table by its local _id, so a failed request
 * leaves the local card in place.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;

@DatabaseTable(tableName = CardDelete.TABLE_NAME)
public class CardDelete extends CommandApiAction {

    private static final String TAG = LogUtils.makeLogTag(CardDelete.class);

    public final static String TABLE_NAME = "ApiAction_CardDelete";
    private static final String CARD_ID_FIELD_NAME = "cardId";
    @DatabaseField
    private int cardId;

    public CardDelete() {

        addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                // The raw delete matches the local id in cardId against _id, not the server id
                // that was sent.
                HelperFactory.getHelper().getWritableDatabase().delete("card", "_id = ?", new String[]{String.valueOf(cardId)});
            }
        }, CallbackType.ON_SUCCESS);
    }

    public int getCardId() {
        return cardId;
    }

    /**
     * Also copies the id into the inherited objectId.
     */
    public void setCardId(int cardId) {
        this.cardId = cardId;
        objectId = cardId;
    }

    @Override
    public String getPath() {
        return "/card/delete";
    }

    @Override
    public void collectData() {
        AuthorizedDataProvider dataProvider = AuthorizedDataProvider.getInstance();
        execParams.putAll(dataProvider.getData());
        // The server id is read from the database each time collectData runs, not when the action
        // is created.
        execParams.put(CARD_ID_FIELD_NAME, Integer.toString(Card.getServerIdFromDb(cardId)));

        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }
}
