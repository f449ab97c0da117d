/*
 * Confirms a login with an SMS code at /auth/confirmLogin as a non-persistent, foreground action.
 * The raw code is hashed with the login and salt already held in UserInfo, so both must be set
 * first, for example the salt by CheckRegistration. On success the login returned by the server
 * replaces both the stored login and the UI login. Failures go to OnFailCallback.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.Hasher;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmLogin extends CommandApiAction {
    private static final String LOGIN = "login";
    private static final String CONF_CODE = "confCode";
    private String rawConfCode;

    public ConfirmLogin() {
        this.addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                JSONObject response = new JSONObject(getResponse().getBodyAsString());
                String login = response.getString(LOGIN);
                UserInfo.setLogin(login);
                UserInfo.setUiLogin(login);
            }
        }, CallbackType.ON_SUCCESS);

        this.addCallback(new OnFailCallback(), CallbackType.ON_FAIL);
    }

    public String getRawConfCode() {
        return rawConfCode;
    }

    public void setRawConfCode(String rawConfCode) {
        this.rawConfCode = rawConfCode;
    }

    @Override
    public String getPath() {
        return "/auth/confirmLogin";
    }

    @Override
    public void collectData() {
        // Only the hashed code is sent, and the login used for hashing comes from UserInfo rather
        // than from a field of this action.
        execParams.put(CONF_CODE, Hasher.hashSMSCode(rawConfCode, UserInfo.getLogin(), UserInfo.getSalt()));
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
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
