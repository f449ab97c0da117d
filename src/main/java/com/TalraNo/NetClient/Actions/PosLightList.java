/*
 * Fetches, for the device's current location, the discount lights of nearby points and rebuilds
 * the local LightPos tables from the response. collectData sends the authorization fields plus
 * latitude, longitude and accuracy as strings. On success, handleData wipes both light tables,
 * then inserts each entity's light array and links it to that entity. After that it fires
 * POS_LIGHT_LIST_ACTION_COMPLETED and starts offer-notification handling on a background task.
 */
package com.TalraNo.NetClient.Actions;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.LightPos;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.offernotifyservice.OfferNotifyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Возвращает информацию о скидках в точке
 */
public class PosLightList extends LocationApiAction {

    private final static String TAG = "PosLightList(!@#)";

    private static final String LATITUDE_FIELD_NAME = "latitude";
    private static final String LONGITUDE_FIELD_NAME = "longitude";
    private static final String ACCURACY_FIELD_NAME = "accuracy";

    public PosLightList() {
        //При успехе используется для обновления списка скидок в точке
        addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                JSONObject body = new JSONObject(getResponse().getBodyAsString());
                handleData(body);
            }
        }, CallbackType.ON_SUCCESS);
    }

    @Override
    public String getPath() {
        return "/pos/lightList";
    }

    @Override
    public void collectData(){
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());

        // The location is read at the moment the request is built, so the query always uses the
        // latest fix the location manager holds.
        Location location = TalraNoLocationManager.getInstance().getCurrentLocation();
        execParams.put(LATITUDE_FIELD_NAME, Double.toString(location.getLatitude()));
        execParams.put(LONGITUDE_FIELD_NAME, Double.toString(location.getLongitude()));
        //устанавливаем точность для последнего параметра
        execParams.put(ACCURACY_FIELD_NAME, Double.toString(location.getAccuracy()));

        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    private void handleData(JSONObject jsonBody) throws JSONException {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        //удаляем все данные о точках
        db.delete("LightPos", null, null);
        // Both the lights and their entity links are cleared before inserting, so the tables hold
        // only what this response contains rather than a merge with earlier results.
        db.delete("LightPos2LightPosEntity", null, null);

        // Each top-level key of the body is an entity id whose value is that entity's array of
        // lights.
        JSONArray entityIds = jsonBody.names();
        for (int i = 0; i < entityIds.length(); i++){
            String entityIdString = entityIds.getString(i);
            // "result" is the response status flag, not an entity, so it is skipped.
            if(entityIdString.equals("result")) continue;
            // Any key other than "result" must be a decimal integer; otherwise Integer.valueOf
            // throws NumberFormatException partway through, after the tables have been cleared.
            Integer entityId = Integer.valueOf(entityIdString);

            JSONArray lightsArray = jsonBody.getJSONArray(entityIdString);
            LightPos.createOrUpdateMultipleFromJsonAndMakeRelationsToEntity(db, lightsArray, entityId);
        }

        // The event fires only after every entity has been written, so listeners see the complete
        // new data.
        EventManager.getInstance().obtain(
                EventType.POS_LIGHT_LIST_ACTION_COMPLETED
        ).fire();

        // Notification handling runs in an AsyncTask so that it stays off the calling thread, and
        // it starts only once the light tables are rebuilt.
        AsyncTask<Void, Void, Void> offerNotificationTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                OfferNotifyManager.getInstance().handleOfferNotifications(null);

                return null;
            }

        };

        offerNotificationTask.execute();
    }
}
