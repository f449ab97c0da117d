/*
 * Sends one card activation step to "/card/activation" and is never persisted. The request carries
 * the card's server id, the card number and the step. On success the local card is updated through
 * Card.activateCardNumber with the same local id, number and step.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CardActivation extends CommandApiAction {

    private static final String CARD_ID_FIELD_NAME = "cardId";
    private static final String CARD_NUMBER_FIELD_NAME = "cardNumber";
    private static final String ACTIVATION_STEP_FIELD_NAME = "activationStep";

    private int cardId;
    private String cardNumber;
    /**
     * The step defaults to 1, and the two-argument setData resets it to 1.
     */
    private int activationStep = 1;

    public CardActivation (){
        addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
                CardActivation.this.handleData(new JSONObject(CardActivation.this.getResponse().getBodyAsString()));
            }
        }, CallbackType.ON_SUCCESS);
    }

    @Override
    protected boolean isPersistent() {
        return false;
    }

    @Override
    protected String getPath() {
        return "/card/activation";
    }

    public void setData(int cardId, String number, int step){
        this.cardId = cardId;
        // objectId mirrors the local card id, so getObjectId reports it.
        objectId = cardId;
        this.cardNumber = number;
        activationStep = step;
    }

    public void setData(int cardId, String number){
        this.cardId = cardId;
        objectId = cardId;
        this.cardNumber = number;
        activationStep = 1;
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        // The local id is turned into the server id only when collectData runs, so setData must be
        // called before the request is built.
        execParams.put(CARD_ID_FIELD_NAME, Integer.toString(Card.getServerIdFromDb(cardId)));
        execParams.put(CARD_NUMBER_FIELD_NAME, cardNumber);
        execParams.put(ACTIVATION_STEP_FIELD_NAME, Integer.toString(activationStep));
        super.collectData();
    }

    private void handleData(JSONObject data) throws JSONException{
        try{
            Card.activateCardNumber(cardId, cardNumber, activationStep);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
