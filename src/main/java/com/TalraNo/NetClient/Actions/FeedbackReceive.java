/*
 * Persistent command action that posts one or more feedback entries to "/feedback/receive". The
 * action's own fields hold one entry, and entries taken from other FeedbackReceive actions are
 * kept as a JSON array string in a database column. merge turns another action into a JSON object
 * and appends it to that stored array. collectData then sends a single "messages" array: this
 * action's entry first, then every appended entry, alongside the authorization parameters. JSON
 * errors are reported through Utils.sendLogicError and never thrown, so a failure yields a shorter
 * array rather than an exception.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.Utils;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = FeedbackReceive.TABLE_NAME)
public class FeedbackReceive extends CommandApiAction {

    public static final String TABLE_NAME = "ApiAction_FeedbackReceive";

    private static final String ACCURACY_FIELD_NAME = "accuracy";
    private static final String BRAND_ID_FIELD_NAME = "brandId";
    private static final String NAME_FIELD_NAME = "senderName";
    private static final String EMAIL_FIELD_NAME = "senderMail";
    private static final String LATITUDE_FIELD_NAME = "latitude";
    private static final String LONGITUDE_FIELD_NAME = "longitude";
    private static final String POS_ID_FIELD_NAME = "posId";
    private static final String MARK_FIELD_NAME = "mark";
    private static final String MESSAGES_FIELD_NAME = "messages";
    private static final String MESSAGE_FIELD_NAME = "message";
    private static final String TAG = "FeedbackReceive(!@#)";

    public static final String SURVEY_ID_FIELD_NAME = "surveyId";
    public static final String OPINION_FIELD_NAME = "opinion";

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private double accuracy;

    @DatabaseField
    private int posId;

    @DatabaseField
    private int brandId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String message;

    /**
     * Serialized JSON array of entries merged in from other actions; null means nothing has been
     * merged yet. It is only read and written through getAdditionalMessages and
     * setAdditionalMessages.
     */
    @DatabaseField
    private String additionalMessagesString;

    @DatabaseField
    private String email;

    @DatabaseField
    private float mark;

    @DatabaseField
    private int surveyId;

    @DatabaseField
    private int opinion;

    /**
     * Records whether setMark was ever called, so an unset mark is not confused with a mark of 0.
     * It is a database column, so the flag survives persistence with the queued action.
     */
    @DatabaseField
    private boolean ratingModified;

    /**
     * Parses the stored string on every call and returns a new array, so callers must write
     * changes back with setAdditionalMessages. A null string yields an empty array. A malformed
     * string is reported and also yields an empty array, so previously merged entries are then not
     * sent.
     */
    private JSONArray getAdditionalMessages() {
        JSONArray result;
        try {
            result = new JSONArray((this.additionalMessagesString == null) ?
                    "[]" : this.additionalMessagesString);
        } catch (JSONException e) {
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
            result = new JSONArray();
        }
        return result;
    }

    /**
     * Overwrites the whole column with the array's serialized form; merge depends on this to keep
     * the entry it appended.
     */
    private void setAdditionalMessages(JSONArray additionalMessages) {
        this.additionalMessagesString = additionalMessages.toString();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public int getPosId() {
        return posId;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public float getMark() {
        return mark;
    }

    public void setMark(float mark) {
        this.mark = mark;
        // Once set, the flag stays true, because no method here clears it; getData and merge
        // include the mark only when it is set.
        this.ratingModified = true;
    }

    public String getSenderName(){
        return name;
    }

    public void setSenderName(String name){
        this.name = name;
    }

    public String getEmail(){
        return this.email;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public String getMessage(){
        return message;
    }

    public void setMessage(String message){
        this.message = message;
    }

    @Override
    public String getPath() {
        return "/feedback/receive";
    }

    private JSONArray getData() {
        JSONArray result = new JSONArray();

        JSONObject jsonObject = new JSONObject();
        try {
            // Coordinates and accuracy are always sent as decimal strings, so a never-set location
            // goes out as "0.0".
            jsonObject.put(LATITUDE_FIELD_NAME, Double.toString(latitude));
            jsonObject.put(LONGITUDE_FIELD_NAME, Double.toString(longitude));
            jsonObject.put(ACCURACY_FIELD_NAME, Double.toString(accuracy));
            // A brand or POS id of 0 is treated as absent and left out of the entry.
            if (brandId != 0)
                jsonObject.put(BRAND_ID_FIELD_NAME, Integer.toString(brandId));
            if (posId != 0)
                jsonObject.put(POS_ID_FIELD_NAME, Integer.toString(posId));
            jsonObject.put(NAME_FIELD_NAME, name);
            jsonObject.put(EMAIL_FIELD_NAME, email);
            jsonObject.put(MESSAGE_FIELD_NAME, message);
            // Opinion and survey id are added only when positive; 0 and negative values are left
            // out.
            if (opinion > 0) {
                jsonObject.put(OPINION_FIELD_NAME, String.valueOf(opinion));
            }
            if (surveyId > 0) {
                jsonObject.put(SURVEY_ID_FIELD_NAME, String.valueOf(surveyId));
            }
            // The float mark is truncated to an int before sending, e.g. 4.7f becomes "4" and 0.9f
            // becomes "0".
            if (ratingModified)
                jsonObject.put(MARK_FIELD_NAME, Integer.toString((int) mark)); 

            // The own entry goes in first, so index 0 is this action's feedback and merged entries
            // follow in the order merge appended them.
            result.put(jsonObject);

            JSONArray additionalMessages = getAdditionalMessages();
            for (int i = 0; i < additionalMessages.length(); i++) {
                // getJSONObject throws if a stored element is not an object; the catch below then
                // returns what was collected up to that element.
                JSONObject additionalMessage = additionalMessages.getJSONObject(i);
                result.put(additionalMessage);
            }
        } catch (JSONException e) {
            // After an error the partially built array is returned as is; if the own entry failed
            // before it was added, the array is empty.
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
        }

        return result;
    }

    @Override
    public void collectData() {
        // Authorization parameters are added first, then the messages, and only then does the
        // superclass finish collecting.
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        // The whole array, own entry plus merged entries, travels as one string in the single
        // "messages" parameter.
        execParams.add(MESSAGES_FIELD_NAME, getData().toString());
        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Appends the other action's feedback as one more entry, with all of its fields taken from
     * apiAction.
     */
    @Override
    public void merge(ApiActionStub apiAction) {
        // The cast throws ClassCastException for any other action type, so only FeedbackReceive
        // instances may be merged here.
        FeedbackReceive mergingApiAction = (FeedbackReceive) apiAction;
        JSONObject jsonObject = new JSONObject();
        try {
            // Here a survey id or opinion is included whenever it is nonzero.
            if (mergingApiAction.getSurveyId() != 0) {
                jsonObject.put(SURVEY_ID_FIELD_NAME, String.valueOf(mergingApiAction.getSurveyId()));
            }
            if (mergingApiAction.getOpinion() != 0) {
                jsonObject.put(OPINION_FIELD_NAME, String.valueOf(mergingApiAction.getOpinion()));
            }
            jsonObject.put(LATITUDE_FIELD_NAME, Double.toString(mergingApiAction.getLatitude()));
            jsonObject.put(LONGITUDE_FIELD_NAME, Double.toString(mergingApiAction.getLongitude()));
            jsonObject.put(ACCURACY_FIELD_NAME, Double.toString(mergingApiAction.getAccuracy()));
            if (mergingApiAction.getPosId() != 0)
                jsonObject.put(POS_ID_FIELD_NAME, Integer.toString(mergingApiAction.getPosId()));
            if (mergingApiAction.getBrandId() != 0)
                jsonObject.put(BRAND_ID_FIELD_NAME, Integer.toString(mergingApiAction.getBrandId()));
            jsonObject.put(NAME_FIELD_NAME, mergingApiAction.getSenderName());
            jsonObject.put(EMAIL_FIELD_NAME, mergingApiAction.getEmail());
            jsonObject.put(MESSAGE_FIELD_NAME, mergingApiAction.getMessage());
            // The other instance's private flag is readable because it is the same class; its mark
            // goes in only if that action called setMark.
            if (mergingApiAction.ratingModified) {
                jsonObject.put(MARK_FIELD_NAME, Integer.toString((int) mergingApiAction.getMark()));
            }

            // Read, append, write back: the stored array is parsed, the new object appended, and
            // the result re-serialized. Only the other action's own entry is copied; entries
            // stored in its additionalMessagesString are not carried over.
            setAdditionalMessages(getAdditionalMessages().put(jsonObject));
        } catch (JSONException e) {
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
        }
    }

    public int getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(int surveyId) {
        this.surveyId = surveyId;
    }

    public int getOpinion() {
        return opinion;
    }

    public void setOpinion(int opinion) {
        this.opinion = opinion;
    }
}
