/*
 * Tracks the notifications scheduled to be shown for an offer in the OfferNotViewed table. Each
 * row holds a notification id, its offer and its show time in milliseconds. Rows are added or
 * moved by id, counted or removed per offer once their show time has passed, and listed in full
 * through the ORMLite DAO.
 */
package com.TalraNo.Model.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.OfferNotifyNotViewed;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OfferNotifyNotViewedDb {

    /**
     * Matches one offer's rows whose show time is before the bound time. Callers pass the current
     * time in milliseconds, so the filter picks notifications already due.
     */
    protected static final String CASE_NOT_VIEWED = "idOffer=? and timenotify < ?";

    public static void deleteActiveNotificationsOfOffer(int offerId) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        // Only due rows are removed. Rows with a later show time stay.
        db.delete("OfferNotViewed", CASE_NOT_VIEWED,
                new String[]{String.valueOf(offerId), String.valueOf(System.currentTimeMillis())});
    }

    public static void deleteNotification(int idNotify) throws SQLException {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        db.delete("OfferNotViewed",
                "_id = ?",
                new String[]{String.valueOf(idNotify)});
    }

    /**
     * записать уведомление в непрочитанные
     * со временем показа
     */
    public static void addNotification(int idNotify, int idOffer, long timenotify) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("idOffer", String.valueOf(idOffer));
        cv.put("timenotify", String.valueOf(timenotify));
        // Update-or-insert by notification id, so calling again for the same id moves its show
        // time instead of adding a second row.
        if (db.update("OfferNotViewed",
                cv,
                "_id = ?",
                new String[]{String.valueOf(idNotify)}
        ) == 0) {
            cv.put("_id", String.valueOf(idNotify));
            db.insert("OfferNotViewed", null, cv);
        }
    }

    /**
     * @param dst чтоб не создавать список уведомлений, когда не надо.
     */
    public static List<OfferNotifyNotViewed> getNotViewed(List<OfferNotifyNotViewed> dst)
            throws SQLException {
        // A list passed in is cleared and refilled, and null gets a new list.
        dst = (dst == null ? new ArrayList<OfferNotifyNotViewed>() : dst);
        dst.clear();
        Dao<OfferNotifyNotViewed, Integer> offerNotViewedDao = HelperFactory.getHelper().getOfferNotViewedDao();
        // queryForAll returns every row, including ones whose show time is still in the future.
        // This differs from countNotViewed, which counts only due rows.
        dst.addAll(offerNotViewedDao.queryForAll());
        return dst;
    }

    /**
     * посчитать число непрочитанных для оффера
     */
    public static int countNotViewed(int idOffer) {
        int ret = 0;
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        // Counts by reading every matching row into a cursor and taking its row count. The
        // condition is the same as in deleteActiveNotificationsOfOffer, so the rows counted are
        // exactly the ones that call would remove.
        Cursor cursor = db.query("OfferNotViewed",
                null,
                CASE_NOT_VIEWED,
                new String[]{String.valueOf(idOffer), String.valueOf(System.currentTimeMillis())},
                null, null, null);
        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }
        return ret;
    }
}
