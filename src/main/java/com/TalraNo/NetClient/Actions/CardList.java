/*
 * Downloads the full card list and brings the local cards, images and coupons up to date from it.
 * The action is not persistent. execute fires CARD_LIST_ACTION_EXECUTED after the base execute
 * returns. On success the reply is merged into the card table, image downloads start in the
 * background, CARD_LIST_ACTION_COMPLETED fires, and coupon requests are queued for the cards that
 * need them.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.ImageProcessor.ImagesDownloader;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.CardCoupone;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.RequestPoolManager.RequestPoolManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardList extends CommandApiAction {

    private static final String TAG = "CardList(!@#)";


    public CardList() {

        addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                handleData(new JSONObject(CardList.this.getResponse().getBodyAsString()));
            }
        }, CallbackType.ON_SUCCESS);
    }


    @Override
    public String getPath() {
        return "/card/list";
    }

    @Override
    public void collectData() {
        AuthorizedDataProvider dataProvider = AuthorizedDataProvider.getInstance();
        execParams.putAll(dataProvider.getData());

        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        // Unlike the card command actions here, this one reports false.
        return false;
    }


    @Override
    public void execute() {
        // The EXECUTED event fires once super.execute returns; the COMPLETED event comes only from
        // the success handler.
        super.execute();

        EventManager.getInstance().obtain(EventType.CARD_LIST_ACTION_EXECUTED).fire();
    }

    private void handleData(JSONObject data) throws JSONException {

        // --- save returns vs db ----
        Card.createOrUpdateMultipleFromJson(data,true);
        ImagesDownloader.downloadCardsImagesAsync();

        EventManager.getInstance().obtain(EventType.CARD_LIST_ACTION_COMPLETED).fire();

        // ------ get coupones --------
        List<Integer> lst = CardCoupone.getCardsNeedCoupons();
        System.out.println("CardList coupones size = " + lst.size());
        // More than five cards needing coupons give a single request built with 0 instead of a
        // card id; five or fewer give one request per server card id. For example, 6 cards queue
        // one request, and 3 cards queue three.
        if(lst.size() > 5){

            CardCouponesList api = new CardCouponesList(0);
            RequestPoolManager.getInstance().executeAction(api);

        } else {
            for (Integer cardIdServer : lst) {
                CardCouponesList api = new CardCouponesList(cardIdServer);
                RequestPoolManager.getInstance().executeAction(api);
            }//for
        }
    }

}
