/*
 * Stores geographic points tied to entities and finds which card the device is currently near. The
 * import method writes each point from server JSON into the LightPos table, replacing any row with
 * the same id, and links the point to an entity through LightPos2LightPosEntity. The lookup joins
 * those links with card rows and with the points, measures each point's distance from the current
 * location, and returns a card server id only when exactly one card is within the configured
 * distance.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.Location.TalraNoLocationManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = LightPos.TABLE_NAME)
public class LightPos {
    private static final String TAG = LogUtils.makeLogTag(LightPos.class);

    public static final String TABLE_NAME = "LightPos";
    public static final String ID_COLUMN_NAME = "_id";
    public static final String LATITUDE_COLUMN_NAME = "latitude";
    public static final String LONGITUDE_COLUMN_NAME = "longitude";

    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = ID_COLUMN_NAME, id = true) private int id;

    @DatabaseField private float latitude;
    @DatabaseField private float longitude;

    /**
     * Takes latitude first (y), then longitude (x).
     */
    public LightPos(final float y, final float x) {
        super();
        this.latitude = y;
        this.longitude = x;
    }

    public LightPos() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float lat) {
        this.latitude = lat;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float lon) {
        this.longitude = lon;
    }

    /**
     * Each element looks like {"p": id, "c": [latitude, longitude]}. The point is inserted with
     * CONFLICT_REPLACE, so re-importing an id overwrites its coordinates, while the link row is
     * added with a plain insert. A JSONException ends the loop and is reported, and points already
     * written stay in the database.
     */
    public static void createOrUpdateMultipleFromJsonAndMakeRelationsToEntity(SQLiteDatabase db, JSONArray posesJsonArray, int entityId) {
        try {
            for (int i = 0; i < posesJsonArray.length(); i++) {
                ContentValues values = new ContentValues();
                JSONObject lightPosData = posesJsonArray.getJSONObject(i);
                JSONArray coordinates = lightPosData.getJSONArray("c");
                int lightPosId = lightPosData.getInt("p");
                values.put(LightPos.ID_COLUMN_NAME, lightPosId);
                values.put(LightPos.LATITUDE_COLUMN_NAME, coordinates.getDouble(0));
                values.put(LightPos.LONGITUDE_COLUMN_NAME, coordinates.getDouble(1));

                LogUtils.LOGD(TAG, "lightPosId: " + lightPosId);

                long result = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                if (result < 0) {
                    LogUtils.LOGD(TAG, "createOrUpdateMultipleFromJsonAndMakeRelationsToEntity error insertWithOnConflict");
                }

                LightPos2LightPosEntity.makeRelation(db, lightPosId, entityId);
            }
        } catch (JSONException e) {
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Returns -1 when there is no current location, no linked card, or not exactly one card within
     * range.
     */
    public static long getCardServerIdOfNearestPos(SQLiteDatabase db) {
        LogUtils.LOGD(TAG, "getCardServerIdOfNearestPos");

        long cardId = -1;
        final Location currentLocation = TalraNoLocationManager.getInstance().getCurrentLocation();

        if (currentLocation == null) {
            LogUtils.LOGD(TAG, "getCardServerIdOfNearestPos: currentLocation == null");
        } else {
            // The WHERE clause drops links whose entity id matches no card.serverId, so each
            // remaining row pairs a card with one of its points.
            String sql =
                    "SELECT " +
                        "card.serverId, " +
                        TABLE_NAME + "." + LATITUDE_COLUMN_NAME + ", " +
                        TABLE_NAME + "." + LONGITUDE_COLUMN_NAME + ", " +
                        TABLE_NAME + "." + ID_COLUMN_NAME +
                    " FROM " + LightPos2LightPosEntity.TABLE_NAME +
                    " LEFT JOIN card" +
                    " ON card.serverId" +
                    " = " + LightPos2LightPosEntity.TABLE_NAME + "." + LightPos2LightPosEntity.LIGHT_POS_ENTITY_ID_COLUMN_NAME +
                    " LEFT JOIN " + TABLE_NAME +
                    " ON " + TABLE_NAME + "." + ID_COLUMN_NAME +
                    " = " + LightPos2LightPosEntity.TABLE_NAME + "." + LightPos2LightPosEntity.LIGHT_POS_ID_COLUMN_NAME +
                    " WHERE card.serverId IS NOT NULL";
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            if (cursor.getCount() == 0) {
                LogUtils.LOGD(TAG, "getCardServerIdOfNearestPos: cursor.getCount() == 0");
            } else {
                LogUtils.LOGD(TAG, "current location: " + currentLocation.getLatitude() + "; " + currentLocation.getLongitude());

                HashMap<Long, LightPos> cardIdsMappedToPoses = new HashMap<Long, LightPos>();

                while (!cursor.isAfterLast()) {
                    // distanceBetween writes the distance in meters into results[0].
                    float[] results = new float[1];
                    LightPos pos = new LightPos();
                    pos.setLatitude(cursor.getFloat(cursor.getColumnIndex(LATITUDE_COLUMN_NAME)));
                    pos.setLongitude(cursor.getFloat(cursor.getColumnIndex(LONGITUDE_COLUMN_NAME)));

                    Location.distanceBetween(pos.getLatitude(), pos.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), results);

                    LogUtils.LOGD(TAG, "pos coordinates: " + pos.getLatitude() + "; " + pos.getLongitude() + "; " + cursor.getInt(cursor.getColumnIndex(ID_COLUMN_NAME)));
                    LogUtils.LOGD(TAG, "distance: " + results[0] + "; " + cursor.getInt(cursor.getColumnIndex("serverId")));

                    // The map is keyed by card server id, so several points of the same card
                    // within range count as one card, and the point stored is the last one read.
                    if (results[0] <= Config.getNearestCardPosDistance())
                        cardIdsMappedToPoses.put(cursor.getLong(cursor.getColumnIndex("serverId")), pos);

                    cursor.moveToNext();
                }

                // A single card 7 with two points in range gives 7; cards 7 and 9 both in range,
                // or no card in range, give -1.
                if (cardIdsMappedToPoses.size() == 1) {
                    LogUtils.LOGD(TAG, "getCardServerIdOfNearestPos: cardIdsMappedToPoses.size() == 1");
                    cardId = cardIdsMappedToPoses.keySet().iterator().next();
                } else {
                    LogUtils.LOGD(TAG, "getCardServerIdOfNearestPos: cardIdsMappedToPoses.size() != 1");
                }
            }
            cursor.close();
        }

        return cardId;
    }
}
