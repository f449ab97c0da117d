/*
 * Reports offer-view statistics stored in the local database to the server, then prunes what was
 * reported. collectData adds the authorization fields and the result of OfferViewStat.toJsonData
 * as the "data" parameter. On success, handleData deletes old stats up to the action's creation
 * time and saves that same time in preferences. The action is not persistent.
 */
package com.TalraNo.NetClient.Actions;

import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.OfferViewStat;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferViewReport extends CommandApiAction {

    public OfferViewReport(){
        addCallback(new OnJsonSuccessCallback() {

                        @Override
                        public void handleTrueResponse() throws JSONException {
                            // The body is parsed only so that a malformed response throws here,
                            // before any stats are deleted; handleData does not read its contents.
                            handleData(new JSONObject(getResponse().getBodyAsString()));
                        }
                    }
                , CallbackType.ON_SUCCESS);
    }


    @Override
    protected boolean isPersistent() {
        return false;
    }

    @Override
    protected String getPath() {
        return "/offer/offerViewReport";
    }

    @Override
    public void collectData() {
        final SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        execParams.putAll(AuthorizedDataProvider.getInstance().getData());

        execParams.put("data", OfferViewStat.toJsonData(db));

        super.collectData();
    }

    private void handleData(JSONObject jsonObject) throws JSONException{
        // creationTime is scaled by 1000 into milliseconds, e.g. 1500 becomes 1500000, and the
        // result is the cutoff for deletion.
        long actuallyViewed =creationTime*1000L;
        OfferViewStat.delOldStats(HelperFactory.getHelper().getWritableDatabase(), actuallyViewed);
        // The cutoff used for deletion is the one saved as the report time, so the two stay
        // consistent.
        PCPreferences.setOfferViewedReportTime(actuallyViewed);
    }
}
