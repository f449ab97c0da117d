/*
 * Asks the server to return a card, identified by its server id, which is looked up from the local
 * card id when the request is built. The action stores only the card id and reports itself
 * persistent. It registers no response callback of its own.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CardReturn.TABLE_NAME)
public class CardReturn extends CommandApiAction {
    private static final String TAG = "CardReturn(!@#)";
    public final static String TABLE_NAME = "ApiAction_CardReturn";
    private static final String CARD_ID_FIELD_NAME = "cardId";

    @DatabaseField
    private int cardId;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
        // Also copies the id into the inherited objectId.
        objectId = cardId;
    }

    @Override
    public String getPath() {
        return "/card/return";
    }

    @Override
    public void collectData() {
        AuthorizedDataProvider dataProvider = AuthorizedDataProvider.getInstance();
        execParams.putAll(dataProvider.getData());
        // The server id is read from the database at send time and sent as a decimal string.
        execParams.put(CARD_ID_FIELD_NAME, Integer.toString(Card.getServerIdFromDb(cardId)));

        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

}
