/*
 * Loads coupons for a card from "/card/listCoupons" and sends the locally used coupons with the
 * request. On success it passes the recorded send time to CardCoupone.deleteUsedCoupones, creates
 * or updates coupons from the response, and sends the local broadcast
 * BROADCAST_COUPONES_LOADED_FROM_SERVER. Mock mode builds 15 generated coupons instead.
 */
package com.TalraNo.NetClient.Actions;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.TalraNo.Model.CardCoupone;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.TalraNoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class CardCouponesList extends CommandApiAction {

    private int cardId;
    private static final int MOCK_COUPONES_COUNT = 15;
    /**
     * Captured in collectData and read in handleData, so collectData must run before the success
     * callback.
     */
    private long timestampSending;

    @Override
    protected boolean isPersistent() {
        return false;
    }

    @Override
    protected String getPath() {
        return  "/card/listCoupons";
    }

    public CardCouponesList(int cardId){
        this.cardId = cardId;
        objectId =  cardId;
        // Disables mock mode; setting it true would make execute use buildMockResponse.
        mockApi = false;
        addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                System.out.println("CardCouponList OnJsonSuccessCallback ");
                // In mock mode there is no HttpResponse, so the JSON comes from mockResponse.
                if (CardCouponesList.this.mockApi) {
                    CardCouponesList.this.handleData(new JSONObject(CardCouponesList.this.mockResponse));
                } else {
                    CardCouponesList.this.handleData(new JSONObject(CardCouponesList.this.getResponse().getBodyAsString()));
                }
                Intent intent = new Intent("BROADCAST_COUPONES_LOADED_FROM_SERVER");
                LocalBroadcastManager.getInstance(TalraNoApplication.getInstance()).sendBroadcast(intent);
            }
        }, CallbackType.ON_SUCCESS);
    }

    private void handleData(JSONObject data) throws JSONException {
        System.out.println("CardCouponList handleData ");
        CardCoupone.deleteUsedCoupones(timestampSending);
        CardCoupone.createOrUpdateMultipleFromJson(data);
    }

    @Override
    public void collectData() {
        System.out.println("CardCouponList collectData ");
        // Long.valueOf throws NumberFormatException if "requestSendingTime" is not a number.
        timestampSending = Long.valueOf(AuthorizedDataProvider.getInstance().getData().get("requestSendingTime"));
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        // A cardId of 0 or below leaves "cardId" out of the request.
        if(cardId > 0){
            execParams.put("cardId", Integer.toString(cardId));
        }
        execParams.put("usedCoupons", CardCoupone.toJsonData());
        super.collectData();
    }

    @Override
    protected void buildMockResponse() {
        System.out.println("CardCouponList buildMockResponse ");
        StringBuilder sb = new StringBuilder();

        long curtime = System.currentTimeMillis();
        // Example: if curtime is 1500 ms, timestamp is 1, so coupon i = 2 gets idCoupon 3 and
        // number 1502.
        long timestamp = curtime / 1000;

        sb.append("{");
            sb.append("\"result\": true,");
            sb.append("\"coupons\": [");
            for (int i = 0; i < MOCK_COUPONES_COUNT; i++) {
                sb.append("{");
                    sb.append("\"idCoupon\": ").append(i + timestamp).append(",");
                    sb.append("\"idCard\" : ").append(cardId).append(",");
                    sb.append("\"number\": ").append(String.valueOf(i + curtime));
                sb.append("},");
            }
            // drop the trailing comma after the last coupon
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
        sb.append("}");

        // This must be set before the success callback runs, because the mock branch of that
        // callback parses it.
        mockResponse = sb.toString();
        System.out.println("CardCouponesLoader mockResponse " + mockResponse);
    }

}
