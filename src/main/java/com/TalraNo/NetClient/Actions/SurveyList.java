/*
 * Fetches the survey list for the current user and syncs it into local OprosNotify records, then
 * shows survey notifications. The success callback delegates to onSuccess. onSuccess parses the
 * body, runs handleData and then OprosNotifyHlp.showNotifies. handleData stamps every survey in
 * one pass with the same update time, upserts them and then calls deleteOld with that time.
 */
package com.TalraNo.NetClient.Actions;

import android.content.ContentValues;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Model.OprosNotify;
import com.TalraNo.Model.helpers.OprosNotifyHlp;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Отправляет запрос на список опросов для текущего пользователя
 */
public class SurveyList extends CommandApiAction {
    private final static String TAG = LogUtils.makeLogTag(SurveyList.class);

    public SurveyList(){
        addCallback(new OnJsonSuccessCallback() {

                        @Override
                        public void handleTrueResponse() throws JSONException {
                            onSuccess();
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
        return "/feedback/surveyList";
    }
    @Override
    public void collectData() {

        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        super.collectData();
    }

    /**
     * Notifications are shown only after handleData finishes, so they reflect the synced records;
     * a parse or data error skips them.
     */
    protected void onSuccess() throws JSONException {
        String body = getResponse().getBodyAsString();
        JSONObject obj = new JSONObject(body);
        handleData(obj);
        OprosNotifyHlp.showNotifies();
    }

    protected void handleData(JSONObject obj) throws JSONException{
        // One timestamp is taken for the whole pass, so every record written here shares it, and
        // deleteOld can tell this pass's rows from those of earlier passes.
        long updateTime = System.currentTimeMillis();
        // A missing "surveys" key throws before anything is written or deleted.
        JSONArray list = obj.getJSONArray("surveys");
        // One OprosNotify object and one ContentValues are reused for every survey. clear() resets
        // the object before each fill, so no field from the previous survey carries over.
        OprosNotify onotify = new OprosNotify();
        int cnt = list.length();
        ContentValues cv = new ContentValues();
        for (int i=0; i< cnt; i++){
            onotify.clear();
            onotify.setUpdateTime(updateTime);
            JSONObject tmp= list.getJSONObject(i);
            OprosNotifyHlp.setFromJson(tmp, onotify);
            OprosNotifyHlp.createOrUpdate(onotify, cv);
        }//for i
        // This runs even for an empty list, so deleteOld still gets the timestamp of a pass that
        // wrote no rows.
        OprosNotifyHlp.deleteOld(updateTime);
    }//handleData
}
