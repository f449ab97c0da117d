/*
 * Loads the offers whose finish time has not passed from the local SQLite database on a background
 * thread and returns them as a sorted set, optionally keeping only offers whose brand matches the
 * card with a given server id. Each row becomes an Offer with parsed start and finish times, a
 * distance to its nearest linked position when a current location is known, and a count of
 * not-viewed notifications. deliverResult keeps the last result so onStartLoading can hand it back
 * without querying again. setCoverageCardServerId has to be called before the load starts for the
 * card filter to apply.
 */
package com.TalraNo.Views.MainScreen.OffersAndCards;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.v4.content.AsyncTaskLoader;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Database.DatabaseHelper;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Offer;
import com.TalraNo.Model.helpers.OfferNotifyNotViewedDb;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

public class OffersListLoader extends AsyncTaskLoader<TreeSet<Offer>>{
    public static String COVERAGE_CARD_SERVER_ID_BUNDLE_KEY = "COVERAGE_CARD_SERVER_ID_BUNDLE_KEY";

    private static String TAG = LogUtils.makeLogTag(OffersListLoader.class);
    /**
     * Last delivered result; while it is null, onStartLoading forces a fresh load instead of
     * redelivering.
     */
    private TreeSet<Offer> data;
    /**
     * Zero or a negative value means no card filter, because loadInBackground only adds the card
     * join when this is greater than zero.
     */
    private long coverageCardServerId;

    public OffersListLoader(Context context) {
        super(context);
    }

    @Override
    public TreeSet<Offer> loadInBackground() {
        DatabaseHelper databaseHelper = HelperFactory.getHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The current time is written as text in the stored layout so that SQLite can compare it
        // with finishTime as a string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        Location currentLocation = TalraNoLocationManager.getInstance().getCurrentLocation();
        TreeSet<Offer> offers = new TreeSet<Offer>();

        // This is a text comparison, and it matches time order only because the pattern runs from
        // year down to fractions with fixed widths.
        String conditionDay = " Offer.finishTime >  '" + sdf.format(new Date()) +  "' ";

        // Если передан id Карты, то делаем выборку по нему
        Cursor cursor;
        String query = "SELECT Offer._id, Offer.thumb, Offer.promoTitle, Offer.startTime, Offer.finishTime, Brand.name FROM Offer " +
                "LEFT JOIN Brand ON Brand._id = Offer.brandId";
        // The card join keeps offers of the card's brand only; the server id is bound as a
        // parameter rather than concatenated.
        if( getCoverageCardServerId() > 0 ){
            query += " LEFT JOIN card ON card.brand_id=Offer.brandId WHERE " + conditionDay;
            query += " and card.serverId = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(getCoverageCardServerId())} );
        }else{
            query += " WHERE " + conditionDay;
            cursor = db.rawQuery(query, null);
        }

        // On an empty result isAfterLast is already true, so the loop is skipped and an empty set
        // is returned.
        cursor.moveToFirst();

        LogUtils.LOGD(TAG, "cursor.getCount(): " + cursor.getCount());

        // Twenty-three characters, "yyyy-MM-dd HH:mm:ss" (19) plus the dot and three digits, is
        // exactly what substring(0, 23) keeps.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        try {
            while (!cursor.isAfterLast()){
                Offer offer = new Offer();
                offer.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                offer.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
                offer.setPromoTitle(cursor.getString(cursor.getColumnIndex("promoTitle")));
                // The stored times have six fraction digits; only the first three are milliseconds.
                offer.setStartTime(formatter.parse(cursor.getString(cursor.getColumnIndex("startTime")).substring(0, 23)));
                offer.setFinishTime(formatter.parse(cursor.getString(cursor.getColumnIndex("finishTime")).substring(0, 23)));
                offer.setBrandName(cursor.getString(cursor.getColumnIndex("name")));


                // Without a location the offer keeps whatever distance Offer holds by default.
                if( currentLocation != null ){
                    String lightPosesQuery = "SELECT latitude, longitude FROM LightPos2LightPosEntity " +
                            "LEFT OUTER JOIN LightPos ON LightPos._id = LightPos2LightPosEntity.lightPosId " +
                            "WHERE LightPos2LightPosEntity.lightPosEntityId = ?";
                    // The offer id is matched against lightPosEntityId to find the positions
                    // linked to this offer.
                    Cursor lightPosesCursor = db.rawQuery(lightPosesQuery, new String[]{String.valueOf(offer.getId())});

                    lightPosesCursor.moveToFirst();

                    // An offer with no linked positions gets Float.POSITIVE_INFINITY.
                    offer.setDistanceToPos(getMinDistanceToPos(currentLocation, lightPosesCursor));

                    lightPosesCursor.close();
                }


                LogUtils.LOGD(TAG, "Offer added; offer.getDistanceToPos(): " + offer.getDistanceToPos());

                offer.setCountNotViewed( OfferNotifyNotViewedDb.countNotViewed(offer.getId()) );
                // The set orders offers by Offer's own comparison, and an offer that compares
                // equal to one already added is not stored.
                offers.add(offer);

                LogUtils.LOGD(TAG, "Offer added; offers.size(): " + offers.size());
                cursor.moveToNext();
            }

            return offers;
        }catch (ParseException e){
            // A malformed time aborts the whole load as an unchecked exception; the finally block
            // still closes the main cursor.
            throw new RuntimeException("ParseException: " + e.getMessage());
        }finally {
            cursor.close();
        }
    }

    @Override public void deliverResult(TreeSet<Offer> data) {
        // A reset loader drops late results instead of caching them.
        if (isReset()) return;

        // Cached even when stopped, so the next onStartLoading delivers it at once.
        this.data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (data != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(data);
        } else {
            // Force a new load
            forceLoad();
        }
    }

    public long getCoverageCardServerId() {
        return coverageCardServerId;
    }

    public void setCoverageCardServerId(long coverageCardServerId) {
        this.coverageCardServerId = coverageCardServerId;
    }

    /**
     * Expects a cursor already moved to its first row and leaves closing it to the caller. Returns
     * the smallest distance in metres, or infinity when there are no rows.
     */
    private float getMinDistanceToPos(Location currentLocation, Cursor cursor){
        float minDistance = Float.POSITIVE_INFINITY;

        while (!cursor.isAfterLast()){
            float[] testingDistance = new float[1];


            // distanceBetween writes the distance in metres into testingDistance[0].
            Location.distanceBetween(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    cursor.getFloat(cursor.getColumnIndex("latitude")),
                    cursor.getFloat(cursor.getColumnIndex("longitude")),
                    testingDistance);

            if(testingDistance[0] < minDistance){
                minDistance = testingDistance[0];
            }

            cursor.moveToNext();
        }

        return minDistance;
    }

}
