/*
 * Links a point of sale to a card and records whether the card is active there, one row per pair
 * in Pos2CardActivity. The Pos side is an ORMLite foreign reference, while the card is held only
 * by its server id and looked up through the card DAO when asked for. The static helpers work on
 * raw SQLite. deleteRelationsForPos removes every link of one point of sale. makeRelationsForPos
 * inserts links from JSON without checking for existing rows, so calling it twice for the same pos
 * stores each pair twice.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = Pos2CardActivity.TABLE_NAME)
public class Pos2CardActivity {
    public static final String TABLE_NAME = "Pos2CardActivity";
    public static final String ID_COLUMN_NAME = "_id";
    public static final String POS_ID_COLUMN_NAME = "posId";
    public static final String CARD_SERVER_ID_COLUMN_NAME = "cardServerId";
    public static final String ACTIVE_COLUMN_NAME = "active";

    @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true)
    private int id;

    @DatabaseField(columnName = POS_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
    private Pos pos;

    /**
     * The card is referenced by server id rather than by a foreign key, and the index serves
     * lookups by that id such as isActivityExistsForCardServerId.
     */
    @DatabaseField(index = true)
    private int cardServerId;

    @DatabaseField
    private boolean active;

    /**
     * Not persisted; holds the card last loaded by getCard or passed to setCard.
     */
    private Card card;

    public Pos2CardActivity() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Pos getPos() throws java.sql.SQLException {
        return pos;
    }

    public void setPos(Pos pos) {
        this.pos = pos;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Queries the card DAO on every call, so a card passed to setCard is replaced by whatever the
     * database holds for that server id.
     */
    public Card getCard() throws java.sql.SQLException {
        card = HelperFactory.getHelper().getCardDao().findByServerId(cardServerId);
        return card;
    }

    public void setCard(Card card) {
        // Reads the server id from the card first, so a null card throws NullPointerException.
        cardServerId = card.getServerId();
        this.card = card;
    }

    public int getCardServerId() {
        return cardServerId;
    }

    public void setCardServerId(int cardServerId) {
        this.cardServerId = cardServerId;
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst always lands on it. The result is
     * true when at least one point of sale links this card server id.
     */
    public static boolean isActivityExistsForCardServerId(SQLiteDatabase db, long cardServerId) {
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{"COUNT(*)"},
                CARD_SERVER_ID_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(cardServerId)},
                null,
                null,
                null);
        cursor.moveToFirst();
        boolean isExists = cursor.getLong(0) > 0l;
        cursor.close();
        return isExists;
    }

    public static void deleteRelationsForPos(int posId) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        db.delete(
                TABLE_NAME,
                POS_ID_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(posId)});
    }

    /**
     * Each key of activities is a card server id and its value is the active flag. For example,
     * {"12": true, "40": false} with posId 7 inserts (7, 12, true) and (7, 40, false). A null
     * object or one without keys inserts nothing, and a key that is not an integer throws
     * NumberFormatException.
     */
    public static void makeRelationsForPos(int posId, JSONObject activities) throws JSONException {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        if (activities != null) {
            JSONArray keys = activities.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("posId", posId);
                    cv.put("cardServerId", Integer.valueOf(keys.getString(i)));
                    cv.put("active", activities.getBoolean(keys.getString(i)));
                    db.insert(TABLE_NAME, null, cv);
                }
            }
        }

    }
}
