/*
 * Join table between offers and cards. The offer is an ORMLite foreign field that is loaded
 * automatically, while the card is stored only as its server id and fetched through the card DAO
 * on first request. Static helpers clear an offer's links and bulk-insert new ones from a JSON
 * array of card server ids.
 */
package com.TalraNo.Model;

import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.DatabaseHelper;
import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName = Offer2Card.TABLE_NAME)
public class Offer2Card {

	public static final String TABLE_NAME               = "Offer2Card";
	public static final String ID_COLUMN_NAME           = "_id";
    public static final String OFFER_ID_COLUMN_NAME     = "offerId";
    public static final String CARD_SERVER_ID_COLUMN_NAME     = "cardServerId";

    @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true) private int id;

    @DatabaseField(columnName = OFFER_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true) private Offer offer;

    @DatabaseField(columnName = CARD_SERVER_ID_COLUMN_NAME) private int cardServerId;

    /**
     * Cache for getCard; not a database column.
     */
    private Card card;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Offer getOffer() {
        return offer;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public int getCardServerId() {
        return cardServerId;
    }

    public void setCardServerId(int cardServerId) {
        this.cardServerId = cardServerId;
    }

    /**
     * Looks the card up once and keeps it, and setCardServerId does not reset this cache. When the
     * lookup returns null, the next call queries again.
     */
    public Card getCard() throws SQLException {
        if (card == null)
            this.card = HelperFactory.getHelper().getCardDao().findByServerId(this.cardServerId);

        return card;
    }

    /**
     * Keeps the stored server id and the cached card in step; card must not be null.
     */
    public void setCard(Card card) {
        this.cardServerId = card.getServerId();
        this.card = card;
    }

    /**
     * Removes every link row for the offer id with a raw delete on the writable database.
     */
    public static void deleteRelationsForOffer(int offerId) throws SQLException {
        DatabaseHelper helper = HelperFactory.getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = OFFER_ID_COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] {String.valueOf(offerId)};
        db.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * Passes the table, both column names, the offer id and the card ids to the shared batch
     * insert.
     */
    public static void makeRelationsForOffer(int offerId, JSONArray cardIdsArray) throws JSONException {
        DatabaseHelper.batchRelationsInsert(TABLE_NAME, OFFER_ID_COLUMN_NAME, CARD_SERVER_ID_COLUMN_NAME, offerId, cardIdsArray);
    }
}
