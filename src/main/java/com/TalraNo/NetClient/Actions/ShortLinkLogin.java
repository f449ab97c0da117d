/*
 * Logs the user in by a short-link hash. collectData sends the hash with the authorization fields.
 * A successful response must contain a login and a non-empty customer code. These are then stored
 * in UserInfo, the anonymous id is cleared and LOGGED_IN fires. A false response fires
 * LOGIN_FAILED before the base handling, and transport failures go to a plain OnFailCallback.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Logger;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortLinkLogin extends CommandApiAction {

    private final static String TAG = "ShortLinkLogin(!@#)";

    private String shortLinkHash;

    private static final String HASH_FIELD_NAME = "hash";

    private static final String LOGIN = "login";

    private static final String CUSTOMER_CODE = "customerCode";

    public ShortLinkLogin(){
        addCallback(new OnJsonSuccessCallback() {
                        // The EventManager instance is captured once, when the callback is
                        // created, and reused for the LOGGED_IN event.
                        private EventManager eventManager = EventManager.getInstance();

                        @Override
                        public void handleTrueResponse() throws JSONException {

                            JSONObject body = new JSONObject(getResponse().getBodyAsString());
                            // getString throws JSONException when "login" or "customerCode" is
                            // absent, so a partial response changes no user state.
                            String loggedInPhone = body.getString(LOGIN);
                            String customerCode = body.getString(CUSTOMER_CODE);
                            // An empty customer code is treated as a failed login: the body is
                            // logged and an exception is thrown before UserInfo is touched.
                            if(StringUtils.isEmpty(customerCode)){
                                Logger.log(this, body.toString(), true);
                                throw new RuntimeException("customerCode is empty");
                            }

                            // The same phone value becomes both the login and the UI login, and
                            // the anonymous id is cleared only once the customer code is known to
                            // be valid.
                            UserInfo.setCustomerCode(customerCode);
                            UserInfo.setLogin(loggedInPhone);
                            UserInfo.setUiLogin(loggedInPhone);
                            UserInfo.clearAnonymousId();

                            // LOGGED_IN fires only after all UserInfo fields are written, so
                            // listeners read the new identity.
                            eventManager.obtain(EventType.LOGGED_IN).fire();

                        }

                        @Override
                        protected void handleFalseResponse() throws JSONException {
                            // LOGIN_FAILED is fired before the base false-response handling, so
                            // listeners are notified even if that handling throws.
                            EventManager.getInstance().obtain(EventType.LOGIN_FAILED).fire();
                            super.handleFalseResponse();
                        }
                    }
                , CallbackType.ON_SUCCESS);

        addCallback(new OnFailCallback(), CallbackType.ON_FAIL);

    }

    @Override
    public String getPath() {
        return "/shortLink/login";
    }

    public String getShortLinkHash() {
        return shortLinkHash;
    }

    public void setShortLinkHash(String shortLinkHash) {
        this.shortLinkHash = shortLinkHash;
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
}
