/*
 * Reports one or more card refusals, each with a time, a location fix and a comment. merge folds
 * another CardFixRefuse into this one by appending that action's refusal to a JSON array kept as
 * text in additionalRefusesString. collectData then sends this action's own refusal followed by
 * every merged one, as JSON text under "refuses". All refusal values are ORMLite columns, so
 * merged refusals are stored along with the action.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.Utils;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = CardFixRefuse.TABLE_NAME)
public class CardFixRefuse extends CommandApiAction {

    public final static String TABLE_NAME = "ApiAction_CardFixRefuse";

    public final static String REFUSES_FIELD_NAME = "refuses";

    public final static String CARD_ID_FIELD_NAME = "cardId";
    public final static String REFUSE_TIME_FIELD_NAME = "refuseTime";

    public final static String LATITUDE_FIELD_NAME = "latitude";
    public final static String LONGITUDE_FIELD_NAME = "longitude";
    public final static String ACCURACY_FIELD_NAME = "accuracy";
    public final static String COMMENT_FIELD_NAME = "comment";


    @DatabaseField
    private int cardId;
    @DatabaseField
    private long refuseTime;

    @DatabaseField
    private float latitude;
    @DatabaseField
    private float longitude;
    @DatabaseField
    private float accuracy;

    @DatabaseField
    private String comment;

    /**
     * JSON text of the array of refusals added by merge; null stands for none merged yet.
     */
    @DatabaseField
    private String additionalRefusesString;

    /**
     * Parses a fresh array on every call: null text gives an empty array, and unparsable text is
     * reported and also gives an empty array, so earlier merged refusals are then left out of the
     * request.
     */
    private JSONArray getAdditionalRefuses() {
        JSONArray additionalRefuses;
        try {
            additionalRefuses = new JSONArray(additionalRefusesString != null ? additionalRefusesString : "[]");
        } catch (JSONException e) {
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
            additionalRefuses = new JSONArray();
        }
        return additionalRefuses;
    }

    /**
     * Because getAdditionalRefuses returns a new parse each time, any change to the array is kept
     * only after it is written back through this setter.
     */
    private void setAdditionalRefuses(JSONArray additionalRefuses){
        additionalRefusesString = additionalRefuses.toString();
    }


    @Override
    public void collectData() {
        AuthorizedDataProvider dataProvider = AuthorizedDataProvider.getInstance();
        execParams.putAll(dataProvider.getData());
        // The whole refusal list travels as one JSON string parameter.
        execParams.put(REFUSES_FIELD_NAME, getData().toString());
        super.collectData();
    }

    /**
     * Builds the list with this action's refusal first and merged ones after it in merge order.
     * For example, one merge gives a two-element array [own, merged].
     */
    private JSONArray getData() {
        JSONArray refuses = new JSONArray();
        JSONObject refuseCardData = new JSONObject();
        try {
            // Every value is sent as a string, and the card id is converted to its server id at
            // send time.
            refuseCardData.put(CARD_ID_FIELD_NAME, Integer.toString(Card.getServerIdFromDb(getCardId())));
            refuseCardData.put(REFUSE_TIME_FIELD_NAME, Long.toString(getRefuseTime()));
            refuseCardData.put(LATITUDE_FIELD_NAME, Float.toString(getLatitude()));
            refuseCardData.put(LONGITUDE_FIELD_NAME, Float.toString(getLongitude()));
            refuseCardData.put(ACCURACY_FIELD_NAME, Float.toString(getAccuracy()));
            refuseCardData.put(COMMENT_FIELD_NAME, getComment());
        } catch (JSONException e) {
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
        }
        refuses.put(refuseCardData);
        JSONArray additionalRefuses = getAdditionalRefuses();
        for(int i = 0; i < additionalRefuses.length(); i++){
            refuses.put(additionalRefuses.opt(i));
        }
        return refuses;
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }

    @Override
    protected String getPath() {
        return "/card/fixRefuse";
    }

    @Override
    public void merge(ApiActionStub apiAction) {
        CardFixRefuse additionalApiAction = (CardFixRefuse) apiAction;
        JSONObject additionalRefuseCardData = new JSONObject();
        try {
            additionalRefuseCardData.put(CARD_ID_FIELD_NAME, Integer.toString(Card.getServerIdFromDb(additionalApiAction.getCardId())));
            additionalRefuseCardData.put(REFUSE_TIME_FIELD_NAME, Long.toString(additionalApiAction.getRefuseTime()));
            additionalRefuseCardData.put(LATITUDE_FIELD_NAME, Float.toString(additionalApiAction.getLatitude()));
            additionalRefuseCardData.put(LONGITUDE_FIELD_NAME, Float.toString(additionalApiAction.getLongitude()));
            additionalRefuseCardData.put(ACCURACY_FIELD_NAME, Float.toString(additionalApiAction.getAccuracy()));
            additionalRefuseCardData.put(COMMENT_FIELD_NAME, additionalApiAction.getComment());
        } catch (JSONException e) {
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
        }
        // org.json's put returns the same array, so the parsed array with the new entry is what
        // gets written back.
        setAdditionalRefuses(getAdditionalRefuses().put(additionalRefuseCardData));
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public long getRefuseTime() {
        return refuseTime;
    }

    public void setRefuseTime(long refuseTime) {
        this.refuseTime = refuseTime;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
