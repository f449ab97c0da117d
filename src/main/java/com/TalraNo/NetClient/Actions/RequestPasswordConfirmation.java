/*
 * Asks the server to begin password confirmation for a login and stores the salt it returns in
 * UserInfo. collectData sends the login and the authorization fields. Failures go to a plain
 * OnFailCallback. The action runs in the foreground and is not persistent.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPasswordConfirmation extends CommandApiAction {

    private static final String LOGIN = "login";
    private static final String SALT = "salt";


    private String login;

    public RequestPasswordConfirmation(){


        addCallback(new OnJsonSuccessCallback() {

                        @Override
                        public void handleTrueResponse() throws JSONException {
                            JSONObject body = new JSONObject(getResponse().getBodyAsString());
                            // Unlike RequestLoginConfirmation, optString is called without a
                            // fallback, so a missing salt stores org.json's default empty value
                            // rather than null.
                            final String salt = body.optString(SALT);
                            UserInfo.setSalt(salt);
                        }

                    }, CallbackType.ON_SUCCESS);

        // Failures get the generic fail handling and leave the stored salt unchanged.
        addCallback(new OnFailCallback(), CallbackType.ON_FAIL);

    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public String getPath() {
        return "/auth/requestPasswordConfirmation";
    }


    @Override
    public void collectData() {
        execParams.put(LOGIN, login);
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        super.collectData();
    }

    @Override
    public boolean isBackground() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
