/*
 * Stores card coupons locally. A timestamp of 0 marks a coupon as unused, and a positive timestamp
 * is the time it was used, in seconds. Server coupons enter through
 * createOrUpdateMultipleFromJson, loadCoupones lists a card's unused coupons, and useCoupone marks
 * one as used. toJsonData reports used coupons, and deleteUsedCoupones removes used coupons older
 * than a cutoff. getCardsNeedCoupons joins with the Card table to find cards that hold fewer than
 * 10 coupon rows.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@DatabaseTable(tableName = CardCoupone.TABLE_NAME)
public class CardCoupone {
    public static final String TABLE_NAME = "CardCoupone";
    public static final String ID_COLUMN_NAME = "_id";

    /**
     * This is the local key. Updates and lookups match on idServer instead.
     */
    @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true)
    private int id;
    @DatabaseField()
    private int idCard;
    @DatabaseField()
    private int idServer;
    @DatabaseField()
    private String couponNumber;
    /**
     * 0 means unused, and any positive value is the use time in seconds set by useCoupone.
     */
    @DatabaseField()
    private long timestamp;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdServer() {
        return idServer;
    }

    public void setIdServer(int id) {
        this.idServer = id;
    }

    public String getCouponNumber() {
        return couponNumber;
    }

    public void setCouponNumber(String s) {
        this.couponNumber = s;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getIdCard() {
        return idCard;
    }

    public void setIdCard(int id) {
        this.idCard = id;
    }

    /**
     * @return json data with information about what coupones are used
     */
    public static String toJsonData() {
        // Builds the JSON text by hand from rows with a positive timestamp. Each row appends " {
        // ... }, ", for example [ { "idCoupon": 3, "timeStamp": 12345 } ].
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        String sql = "select * from CardCoupone where  timestamp>0 ";
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        Cursor cur = db.rawQuery(sql, null);
        if (cur != null) {
            int colServerId = cur.getColumnIndex("idServer");
            int colTimestamp = cur.getColumnIndex("timestamp");
            while (cur.moveToNext()) {
                sb.append(" { ");
                sb.append("\"idCoupon\": ").append(cur.getInt(colServerId)).append(", ");
                sb.append("\"timeStamp\": ").append(cur.getLong(colTimestamp));
                sb.append(" }, ");
            }
            // With no rows the buffer holds only "[" (length 1), so nothing is trimmed and the
            // result is "[]". Otherwise the trailing ", " is removed.
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 2);
            }
            sb.append("]");
            cur.close();
        }
        String ret = sb.toString();
        return ret;
    }

    /**
     * Deletes only used coupons whose timestamp is below the cutoff, so the cutoff must be in
     * seconds like the stored values. Unused rows are never touched.
     */
    public static void deleteUsedCoupones(long timestamp) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        db.delete(CardCoupone.TABLE_NAME, " timestamp>0 and timestamp < ?", new String[]{String.valueOf(timestamp)});
    }

    /**
     * For each coupon, updates the number and card of the row with the same idServer. If no row
     * matches, inserts one with timestamp 0. An existing row keeps its timestamp, so a coupon that
     * is already used stays used.
     */
    public static void createOrUpdateMultipleFromJson(JSONObject jObj) throws JSONException {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        JSONArray coupons = jObj.getJSONArray("coupons");
        CardCoupone cardCoupone = new CardCoupone();

        int cnt = coupons.length();
        ContentValues cv = new ContentValues();
        String[] idServer = new String[1];

        for (int i = 0; i < cnt; i++) {
            JSONObject jCoupon = coupons.getJSONObject(i);
            // The ContentValues object is reused, and clearing it stops idServer and timestamp
            // from a previous insert from leaking into the next update.
            cv.clear();
            cv.put("couponNumber", jCoupon.getString("number"));
            cv.put("idCard", "" + jCoupon.getInt("idCard"));
            idServer[0] = "" + jCoupon.getInt("idCoupon");
            int updated = db.update(CardCoupone.TABLE_NAME, cv, " idServer = ?", idServer);
            if (updated == 0) {
                System.out.println("CardCouponesLoader idServer " + idServer[0]);
                cv.put("idServer", idServer[0]);
                cv.put("timestamp", "0");
                db.insert(CardCoupone.TABLE_NAME, null, cv);
            }
        }
    }

    /**
     * A null list does nothing. Otherwise the caller's list is emptied and refilled with that
     * card's unused coupons, and only idCard, couponNumber and idServer are set on each item.
     */
    public static void loadCoupones(ArrayList<CardCoupone> coupones, int idCard) {
        if (coupones != null) {
            SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
            coupones.clear();
            Cursor cur = db.query(CardCoupone.TABLE_NAME, null, "timestamp = 0 and idCard=? ", new String[]{String.valueOf(idCard)}, null, null, null);
            if (cur != null) {
                final int colCouponServerId = cur.getColumnIndex("idServer");
                final int colNumber = cur.getColumnIndex("couponNumber");
                while (cur.moveToNext()) {
                    CardCoupone cardCoupone = new CardCoupone();
                    cardCoupone.setIdCard(idCard);
                    cardCoupone.setCouponNumber(cur.getString(colNumber));
                    cardCoupone.setIdServer(cur.getInt(colCouponServerId));
                    coupones.add(cardCoupone);
                }
                cur.close();
            }
        }
    }

    public static void useCoupone(int idCouponeServer, long timems) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Converts milliseconds to seconds, for example 1,500,000 ms becomes 1500. Every row with
        // that idServer is marked.
        long timestamp = timems / 1000;
        cv.put("timestamp", "" + timestamp);
        db.update(TABLE_NAME, cv, "idServer = ?", new String[]{String.valueOf(idCouponeServer)});
    }

    public static List<Integer> getCardsNeedCoupons() {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        ArrayList<Integer> ret = new ArrayList<>();
        // The left join keeps cards that have no coupons, giving them a count of 0. Used coupons
        // are counted until they are deleted. The query returns the server ids of cards with
        // hasCoupones=1 and fewer than 10 coupon rows.
        String sql = "select Card.serverId, count(CardCoupone.idServer) cnt  from Card " +
                " left join CardCoupone on Card.serverId = CardCoupone.idCard " +
                " where Card.hasCoupones=1 " +
                " group by Card.serverId " +
                " having cnt<10 ";
        Cursor cur = db.rawQuery(sql, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                ret.add(cur.getInt(0));
            }
            cur.close();
        }
        return ret;
    }

    @Override
    public String toString() {
        return "{ idCoupon=" + idServer + " number =" + getCouponNumber() + " idCard=" + idCard + "}";
    }
}
