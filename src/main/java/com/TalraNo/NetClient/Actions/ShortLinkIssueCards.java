/*
 * Uses a short-link hash to have cards issued for the user, then stores the returned cards
 * locally. collectData sends the hash with the authorization fields. On success, handleData passes
 * the whole response body to Card.createOrUpdateMultipleFromJson and then fires CARDS_CHANGED so
 * views can reload. The action runs in the foreground and is not persistent.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortLinkIssueCards extends CommandApiAction {

    private final static String TAG = "ShortLinkIssueCards(!@#)";

    /**
     * Must be set through the setter before the action runs; collectData sends it as the "hash"
     * parameter.
     */
    private String shortLinkHash;

    private static final String HASH_FIELD_NAME = "hash";

    public ShortLinkIssueCards(){
        addCallback(new OnJsonSuccessCallback() {

                        @Override
                        public void handleTrueResponse() throws JSONException {
                            JSONObject body = new JSONObject(getResponse().getBodyAsString());

                            handleData(body);
                        }
                    }
                , CallbackType.ON_SUCCESS);
    }

    public String getShortLinkHash() {
        return shortLinkHash;
    }

    public void setShortLinkHash(String shortLinkHash) {
        this.shortLinkHash = shortLinkHash;
    }

    @Override
    public String getPath() {
        return "/shortLink/issueCards";
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        execParams.put(HASH_FIELD_NAME, shortLinkHash);

        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isBackground() {
        return false;
    }

    private void handleData(JSONObject jsonBody) throws JSONException {

        // The whole body, not a nested array, is handed to the Card model, which extracts the card
        // data itself; the second argument is passed as false.
        Card.createOrUpdateMultipleFromJson(
                jsonBody,
                false);

        // The event fires only if the card update did not throw, so listeners react only to stored
        // changes.
        EventManager.getInstance().obtain(
                EventType.CARDS_CHANGED
        ).fire();
    }
}
