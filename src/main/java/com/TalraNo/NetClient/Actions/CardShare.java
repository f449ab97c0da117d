/*
 * Queues a request that shares cards with recipients by phone. It posts to /card/share with the
 * authorized parameters plus one JSON "cards" field. The action keeps one primary card and
 * recipient. Each merge call appends the other action's card id under its phone in a JSON string
 * kept in a database column. At send time getData combines the primary pair with those merged
 * pairs and converts every local card id to its server id, so one request covers all merged
 * shares.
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

@DatabaseTable(tableName = CardShare.TABLE_NAME)
public class CardShare extends CommandApiAction {
    public static final String TABLE_NAME = "ApiAction_CardShare";
    private static final String TAG = "CardShare(!@#)";
    private static final String CARDS_FIELD_NAME = "cards";


    @DatabaseField
    private int cardId;
    @DatabaseField
    private String recipientPhone;
    // JSON object: recipient phone -> array of card ids from merged share actions
    @DatabaseField
    private String additionalSharingCardsString;

    /**
     * Parses the stored JSON on each call, so callers get a fresh object. A null column gives an
     * empty object. Unparsable text is reported through Utils.sendLogicError and also yields an
     * empty object, so the merged entries are left out of the next request.
     */
    private JSONObject getAdditionalSharingCards() {
        JSONObject JSONData;
        try {
            JSONData = new JSONObject((additionalSharingCardsString == null ? "{}" : additionalSharingCardsString));
        } catch (JSONException e) {
            Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
            JSONData = new JSONObject();
        }
        return JSONData;
    }

    private void setAdditionalSharingCardsString(JSONObject additionalSharingCards) {
        this.additionalSharingCardsString = additionalSharingCards.toString();
    }

    public int getCardId() {
        return cardId;
    }

    /**
     * Also sets the inherited objectId to the same local card id.
     */
    public void setCardId(int cardId) {
        this.cardId = cardId;
        this.objectId = cardId;
    }

    public String getRecipientPhone() {
        return recipientPhone;
    }

    public void setRecipientPhone(String recipientPhone) {
        this.recipientPhone = recipientPhone;
    }

    @Override
    public String getPath() {
        return "/card/share";
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        // The whole recipient-to-cards map goes as one JSON string; super.collectData() then
        // appends requestCreationTime.
        execParams.add(CARDS_FIELD_NAME, getData().toString());
        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void merge(final ApiActionStub additionalApiAction) {
        final CardShare apiAction = (CardShare) additionalApiAction;
        JSONObject JSONCards = getAdditionalSharingCards();
        addCardIdForRecipientPhone(JSONCards, apiAction.getCardId(), apiAction.getRecipientPhone());
    }

    /**
     * Appends to an existing array for the phone, so a repeated pair is stored twice, while a new
     * phone gets a one-element array. The object is written back to the column at the end because
     * getAdditionalSharingCards returns a fresh parse, so editing it alone would be lost.
     */
    private void addCardIdForRecipientPhone(JSONObject JSONObject, int cardId, String recipientPhone) {
        JSONArray cards = JSONObject.optJSONArray(recipientPhone);
        if (cards != null)
            cards.put(cardId);
        else {
            cards = new JSONArray();
            cards.put(cardId);
            try {
                JSONObject.put(recipientPhone, cards);
            } catch (JSONException e) {
                Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
            }
        }
        setAdditionalSharingCardsString(JSONObject);
    }

    /**
     * Example: primary card 5 for phone A with merged pairs {A:[7], B:[9]} gives {A:[s5,s7],
     * B:[s9]}, where sN is Card.getServerIdFromDb(N). A merged phone equal to the primary one
     * reuses its array. A JSONException is reported and whatever was built so far is returned.
     */
    private JSONObject getData() {
        JSONObject JSONData = new JSONObject();
        try {
            JSONData.put(recipientPhone, new JSONArray().put(Card.getServerIdFromDb(cardId)));
            JSONObject additionalSharingCards = getAdditionalSharingCards();
            JSONArray additionalRecipientPhones = additionalSharingCards.names();
            if (additionalRecipientPhones != null)
                for (int i = 0; i < additionalRecipientPhones.length(); i++) {
                    String additionalRecipientPhone = additionalRecipientPhones.getString(i);
                    JSONArray additionalCardIds = additionalSharingCards.getJSONArray(additionalRecipientPhone);
                    JSONArray cards = JSONData.optJSONArray(additionalRecipientPhone);
                    if (cards == null) {
                        cards = new JSONArray();
                        JSONData.put(additionalRecipientPhone, cards);
                    }
                    for (int j = 0; j < additionalCardIds.length(); j++) {
                        cards.put(Card.getServerIdFromDb(additionalCardIds.getInt(j)));
                    }
                }
        } catch (JSONException exception) {
            Utils.sendLogicError("JSONException", exception.getMessage(), exception.getStackTrace());
        }
        return JSONData;
    }
}
