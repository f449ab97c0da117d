/*
 * Requests the points that fall inside a rectangle given by its top-left and bottom-right corners,
 * paged by count and offset, and stores them locally. The caller sets the corners, paging and the
 * bounded flag through the setters before the action runs. collectData sends them as strings. On
 * success, handleData either clears all stored points or upserts each returned one, then fires
 * POS_LIST_ACTION_COMPLETED. Cancelling the success callback sets a flag that makes handleData
 * skip writing to the database.
 */
package com.TalraNo.NetClient.Actions;

import android.content.ContentValues;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Возвращает список точек, попавших в область видимости
 */
public class PosList extends CommandApiAction {
    private final static String TAG = "PosList(!@#)";


    public final static String LEFT_TOP_LATITUDE_FIELD_NAME = "ltLatitude";
    public final static String LEFT_TOP_LONGITUDE_FIELD_NAME = "ltLongitude";
    public final static String RIGHT_BOTTOM_LATITUDE_FIELD_NAME = "rbLatitude";
    public final static String RIGHT_BOTTOM_LONGITUDE_FIELD_NAME = "rbLongitude";
    public final static String COUNT_FIELD_NAME = "count";
    public final static String OFFSET_FIELD_NAME = "offset";
    public final static String BOUNDED_FIELD_NAME = "bounded";

    private double ltLatitude;

    public double getLtLatitude() {
        return ltLatitude;
    }

    public void setLtLatitude(double ltLatitude) {
        this.ltLatitude = ltLatitude;
    }

    public double getLtLongitude() {
        return ltLongitude;
    }

    public void setLtLongitude(double ltLongitude) {
        this.ltLongitude = ltLongitude;
    }

    public double getRbLatitude() {
        return rbLatitude;
    }

    public void setRbLatitude(double rbLatitude) {
        this.rbLatitude = rbLatitude;
    }

    public double getRbLongitude() {
        return rbLongitude;
    }

    public void setRbLongitude(double rbLongitude) {
        this.rbLongitude = rbLongitude;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isBounded() {
        return bounded;
    }

    public void setBounded(boolean bounded) {
        this.bounded = bounded;
    }

    private double ltLongitude;
    private double rbLatitude;
    private double rbLongitude;
    private int offset;
    private int count;
    private boolean bounded;
    /**
     * Set only by the success callback's cancel(); it is what isCancelled reports and what
     * handleData checks before writing.
     */
    private boolean cancelled;

    public PosList(){
        // При успехе используется для добавления данных в БД
        addCallback(new OnJsonSuccessCallback() {

            @Override
            public void handleTrueResponse() throws JSONException {
                JSONObject body = new JSONObject(getResponse().getBodyAsString());
                handleData(body);
            }


            // Cancelling the callback marks the whole action as cancelled, so a response that
            // arrives afterwards is not written to the database.
            @Override
            public void cancel() {
                PosList.this.cancelled = true;
            }
        }, CallbackType.ON_SUCCESS);
    }

    @Override
    public String getPath() {
        return "/pos/list";
    }


    private void handleData(JSONObject jsonObject) throws JSONException {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("pos");

            // The cancel check follows the read of "pos", so a body without "pos" still fails even
            // when the action was cancelled.
            if(this.cancelled){
                return;
            }
            // The table is wiped only when the page is empty and "count" is zero or absent. For
            // example, "pos" [] with count 5 takes the else branch, the loop runs zero times and
            // nothing changes.
            if(jsonArray.length() ==0 && jsonObject.optInt("count", 0)==0){
                Pos.deleteAllPoses(HelperFactory.getHelper().getWritableDatabase());
            }
            else{
                ContentValues cv = new ContentValues();
                HelperFactory.getHelper().getWritableDatabase();
                // Points are created or updated one by one and none are removed, so points stored
                // earlier that are missing from this page stay in the table. The same
                // ContentValues instance is passed for each one.
                for (int i = 0; i< jsonArray.length(); i++){
                    Pos.createOrUpdateFromJson(jsonArray.getJSONObject(i), cv);
                }
            }
        } catch (Exception e) {
            // Every failure, including a missing "pos" array, is rethrown unchecked, so the
            // completion event below is skipped.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        // This is reached after a successful write and also after an early return on cancellation,
        // so listeners are notified in both cases.
        EventManager.getInstance().obtain(
                EventType.POS_LIST_ACTION_COMPLETED
        ).fire();
    }

    @Override
    public void collectData(){
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        execParams.add(LEFT_TOP_LATITUDE_FIELD_NAME, String.valueOf(ltLatitude));
        execParams.add(LEFT_TOP_LONGITUDE_FIELD_NAME, String.valueOf(ltLongitude));
        execParams.add(RIGHT_BOTTOM_LATITUDE_FIELD_NAME, String.valueOf(rbLatitude));
        execParams.add(RIGHT_BOTTOM_LONGITUDE_FIELD_NAME, String.valueOf(rbLongitude));
        execParams.add(COUNT_FIELD_NAME, String.valueOf(count));
        execParams.add(OFFSET_FIELD_NAME, String.valueOf(offset));
        // The boolean is sent as "1" or "0" rather than as true or false.
        execParams.add(BOUNDED_FIELD_NAME, (bounded) ? "1":"0");

        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * This only delegates to the base class and does not set the cancelled flag; that flag changes
     * only through the success callback's cancel().
     */
    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Reports the flag set by the callback, not any cancellation state held by the base class.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
