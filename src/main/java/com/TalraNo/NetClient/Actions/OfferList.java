/*
 * Non-persistent action that fetches "/offer/list" and syncs the local offer table to the
 * response. handleData starts from every locally stored offer id. It creates or updates each
 * offer, and its opros when present, from the "offers" array, striking each received id from the
 * list. Offers left on the list are then deleted with their oproses. Afterwards it may clear the
 * all-POS-loaded flag, re-runs offer notifications and fires OFFER_LIST_ACTION_COMPLETED.
 */
package com.TalraNo.NetClient.Actions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Database.OfferDao;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Offer;
import com.TalraNo.Model.Pos;
import com.TalraNo.Model.helpers.OprosDb;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.offernotifyservice.OfferNotifyManager;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferList extends CommandApiAction {

    private static final String TAG = LogUtils.makeLogTag(OfferList.class);

    public OfferList() {
        super();
        this.addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                String body = getResponse().getBodyAsString();
                JSONObject obj = new JSONObject(body);
                handleData(obj);
            }
        }, CallbackType.ON_SUCCESS);
    }


    @Override
    public String getPath() {
        return "/offer/list";
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    private void handleData(JSONObject data) throws JSONException {
        try {
            SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
            OfferDao offerDao = HelperFactory.getHelper().getOfferDao();
            // Every local id starts as a deletion candidate. Example: local {1,2,3} and response
            // {2,4} update 2, create 4, and delete 1 and 3.
            List<Integer> offerIdsToDelete = Offer.getAllIds(db);
            LogUtils.LOGD(TAG, "Initial delete list size: " + offerIdsToDelete.size());
            for (Integer id : offerIdsToDelete) {
                LogUtils.LOGD(TAG, "Initial delete list: " + id);
            }

            // optJSONArray gives null when "offers" is missing or not an array; that is handled
            // like an empty list, so every local offer is deleted.
            JSONArray offersJsonArray = data.optJSONArray("offers");
            boolean resetAllPosLoadedFlag = false;

            // A single ContentValues instance is shared by every offer and opros write in this
            // sync.
            ContentValues cv = new ContentValues();

            if (offersJsonArray != null && offersJsonArray.length() > 0) {
                for (int i = 0; i < offersJsonArray.length(); i++) {
                    JSONObject offerJson = offersJsonArray.getJSONObject(i);
                    // |= does not short-circuit, so every offer is still written; the flag ends up
                    // true if any call returned true.
                    resetAllPosLoadedFlag |= Offer.createOrUpdateFromJson(offerJson, cv);
                    LogUtils.LOGD(TAG, "Removing from delete list: " + offerJson.getInt("id"));
                    // Integer.valueOf selects remove(Object) rather than remove(int index); an id
                    // that is not in the list is simply ignored.
                    offerIdsToDelete.remove(Integer.valueOf(offerJson.getInt("id")));

                    // The opros is optional; a missing key or a JSON null is skipped.
                    if (offerJson.has("opros") && !offerJson.isNull("opros")) {
                        JSONObject oprosJson = offerJson.getJSONObject("opros");
                        OprosDb.createOrUpdateFromJson(db, oprosJson, cv);
                    }
                }
            }

            LogUtils.LOGD(TAG, "Final delete list size: " + offerIdsToDelete.size());

            for (Integer id : offerIdsToDelete) {
                LogUtils.LOGD(TAG, "Final delete list: " + id);
            }

            for (Integer id : offerIdsToDelete) {
                LogUtils.LOGD(TAG, "Deleting: " + id);
                offerDao.deleteById(id);
                // Each leftover offer's oproses are removed right after the offer itself.
                OprosDb.delOprosesOfOffer(id);
            }

            // The POS flag is cleared only after all offer writes and deletions have finished.
            if (resetAllPosLoadedFlag)
                Pos.setAllPosesLoaded(false);

        } catch (SQLException e) {
            // A SQL failure aborts the sync midway, and the notification and completion event
            // below are skipped.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        // Notifications are re-evaluated and the completion event fires only after the database
        // sync has fully succeeded.
        OfferNotifyManager.getInstance().handleOfferNotifications(null);

        EventManager.getInstance().obtain(EventType.OFFER_LIST_ACTION_COMPLETED).fire();
    }
}
