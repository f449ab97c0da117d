/*
 * Keeps the OfferNotification table in step with the notification JSON sent for each offer.
 * saveNotificationsOfOffer first collects the ids already stored for the offer, then updates or
 * inserts each JSON item, storing only the option columns that the item's type uses. Any stored id
 * that the JSON no longer lists is deleted along with its region links. Region data for each item
 * is handed to saveRegions. Separate helpers also set a notification's show time, list the ids for
 * an offer, and delete them.
 */
package com.TalraNo.Model.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.OfferNotification;
import com.TalraNo.Model.OfferNotification2Region;
import com.TalraNo.Model.Region;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferNotificationDb {
    public static final String TABLE_NAME = "OfferNotification";
    public static final String ALLOWED_PERIOD_FROM_COLUMN_NAME = "allowedPeriodFrom";
    public static final String ALLOWED_PERIOD_TO_COLUMN_NAME = "allowedPeriodTo";
    public static final String ID_COLUMN_NAME = "_id";
    public static final String ALLOW_BACKGROUND_COLUMN_NAME = "allowBackground";
    public static final String BIRTHDAY_TIME_NOTIFY = "timeBirthdayNotify";
    public static final String BIRTHDAY_SHIFT = "timeBirthdayShift";
    public static final String MIN_INTERVAL_COLUMN_NAME = "minInterval";
    public static final String OFFER_ID_COLUMN_NAME = "offerId";
    public static final String TYPE_COLUMN_NAME = "type";
    public static final String TIME_NOTIFY_COLUMN_NAME = "timeNotify";
    public static final String TIME_INTERVAL_FROM_COLUMN_NAME = "timeIntervalFrom";
    public static final String TIME_INTERVAL_TO_COLUMN_NAME = "timeIntervalTo";
    public static final String TIME_POINT_VALUE_COLUMN_NAME = "timePointValue";
    public static final String POS_CLOSENESS_DISTANCE = "posClosenessDistance";
    public static final String POLYGON_ENTERING_POLYGON = "polygonEnteringPolygon";


    /**
     * Sets timeNotify on a single notification. Anything but exactly one updated row, for example
     * an unknown id giving 0, throws a RuntimeException.
     */
    public static void updateNotificationsTime(int offernId, long time) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        int row;
        cv.put(TIME_NOTIFY_COLUMN_NAME, time);
        row = db.update(TABLE_NAME, cv, ID_COLUMN_NAME + "= ?", new String[]{String.valueOf(offernId)});
        if (row != 1) {
            throw new RuntimeException("error while update offer notification show");
        }

    }

    /**
     * Returns the notification ids stored for the offer. A set passed in is cleared first, and
     * null gets a new set.
     */
    public static Set<Integer> loadNotificationsIdsOfOffer(int offerId, Set<Integer> ids) {
        ids = ids == null ? new HashSet<Integer>() : ids;
        ids.clear();
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        final String OFFER_ID = OFFER_ID_COLUMN_NAME + "=?";
        Cursor cursor = db.query(TABLE_NAME, new String[]{ID_COLUMN_NAME}, OFFER_ID,
                new String[]{String.valueOf(offerId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return ids;
    }

    /*
    * Удалить все уведомления, имеющие
    * отношения с переданным в аргументе ОФФЕРОМ.
    */
    public static void deleteNotificationsOfOffer(int offerId) throws SQLException {
        // Removes only the notification rows. It does not touch their OfferNotification2Region
        // links.
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        db.delete(TABLE_NAME,
                OFFER_ID_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(offerId)});
    }

    public static void saveNotificationsOfOffer(int offerId, JSONArray notificationsArray)
            throws JSONException, SQLException {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        Set<Integer> ids = new HashSet<>();
        // Starts out holding every stored id for the offer. Each JSON item removes its own id, so
        // whatever is left at the end is stale.
        ids = loadNotificationsIdsOfOffer(offerId, ids);
        ContentValues values = new ContentValues();
        int cnt = notificationsArray.length();
        for (int i = 0; i < cnt; i++) {
            JSONObject notificationJson = notificationsArray.getJSONObject(i);
            // values is cleared for each item because the option columns differ by type, and an
            // insert adds _id.
            values.clear();
            int idNotification = notificationJson.getInt("id");
            values.put(OFFER_ID_COLUMN_NAME, offerId);
            OfferNotification.NotificationType type =
                    OfferNotification.NotificationType.valueOf(notificationJson.getString("type"));
            values.put(TYPE_COLUMN_NAME, String.valueOf(type));
            values.put(ALLOW_BACKGROUND_COLUMN_NAME, notificationJson.getBoolean("allowBackground"));
            values.put(MIN_INTERVAL_COLUMN_NAME, notificationJson.getInt("minInterval"));
            values.put(ALLOWED_PERIOD_FROM_COLUMN_NAME, notificationJson.getInt("allowedPeriodFrom"));
            values.put(ALLOWED_PERIOD_TO_COLUMN_NAME, notificationJson.getInt("allowedPeriodTo"));
            JSONObject optionsJson = notificationJson.getJSONObject("options");
            // теперь на основании свойства options создаем подсвойства элемента цикла
            switch (type) {
                // Only the option columns for the item's type are written, and a type not listed
                // adds none. An update leaves the columns it does not set as they were.
                case TIME_POINT:
                    values.put(TIME_POINT_VALUE_COLUMN_NAME, optionsJson.getInt("value"));
                    break;
                case TIME_INTERVAL:
                    values.put(TIME_INTERVAL_FROM_COLUMN_NAME, optionsJson.getInt("from"));
                    values.put(TIME_INTERVAL_TO_COLUMN_NAME, optionsJson.getInt("to"));
                    break;
                case POS_CLOSENESS:
                    values.put(POS_CLOSENESS_DISTANCE, optionsJson.getInt("distance"));
                    break;
                case POLYGON_ENTERING:
                    values.put(POLYGON_ENTERING_POLYGON, optionsJson.getString("polygon"));
                    break;
                case BIRTHDAY:
                    // When "time" is absent, the value from Config.getDefaultBirthdayTimeNotify is
                    // stored instead. "shift" is required, and getInt throws if it is missing.
                    if (optionsJson.has("time"))
                        values.put(BIRTHDAY_TIME_NOTIFY, optionsJson.getInt("time"));
                    else {
                        values.put(BIRTHDAY_TIME_NOTIFY, Config.getDefaultBirthdayTimeNotify());
                    }
                    values.put(BIRTHDAY_SHIFT, optionsJson.getInt("shift"));
                    break;
            }

            String strIdNotification = String.valueOf(idNotification);
            ids.remove(idNotification);
            // Update-or-insert by the server id. Items are written one by one with no transaction,
            // so a JSONException on a later item leaves the earlier ones saved and skips the
            // stale-id deletion.
            if (db.update(TABLE_NAME, values, ID_COLUMN_NAME + " = ?", new String[]{strIdNotification}) == 0) {
                values.put(ID_COLUMN_NAME, strIdNotification);
                db.insert(TABLE_NAME, null, values);
            }
            if (notificationJson.has("regions")) {
                saveRegions(idNotification, notificationJson.getJSONArray("regions"), db);
            }
        }
        // For example, stored ids {5, 6} and JSON ids {6, 9}: 6 is updated, 9 is inserted, and 5
        // is left, so its region links and its row are deleted here.
        if (ids.size() > 0) {
            String delList = Utils.collectionToString(ids, " ( ", " ) ", null);
            db.delete("OfferNotification2Region", "offerNotifyServerId in " + delList, null);
            db.delete(OfferNotificationDb.TABLE_NAME, ID_COLUMN_NAME + " in " + delList, null);
        }
    }

    /**
     * For each region in the array, the region is saved, its existing links are removed by region
     * id, and a link to this notification is made, in that order. values is created only when
     * there is at least one region, and it is reused across regions.
     */
    protected static void saveRegions(int offerNotificationId, JSONArray regions, SQLiteDatabase db)
            throws JSONException, SQLException {
        int cnt = regions.length();
        ContentValues values = cnt > 0 ? new ContentValues() : null;
        for (int i = 0; i < cnt; i++) {
            JSONObject region = regions.getJSONObject(i);
            Region.saveRegion(region, values, db);

            int regionId = region.getInt("id");
            OfferNotification2Region.deleteRelationsForOfferNotify(regionId);
            OfferNotification2Region.makeRelationsForOfferNotify(offerNotificationId, regionId, db);
        }
    }
}
