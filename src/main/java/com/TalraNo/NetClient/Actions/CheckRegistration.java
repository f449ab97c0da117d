/*
 * Asks /auth/checkRegistration whether a login is registered, sending the login with the
 * authorized parameters as a non-persistent, foreground action. On success it records the answer
 * and, for a registered login, stores the server's salt in UserInfo. ConfirmLogin and
 * ConfirmPassword later hash codes and passwords with that salt. Failures go to a plain
 * OnFailCallback.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRegistration extends CommandApiAction {
    private static final String LOGIN = "login";
    private static final String IS_REGISTERED = "isRegistered";
    private static final String SALT = "salt";
    private String login;
    /**
     * Stays false until a success response arrives; a response without isRegistered also gives
     * false through optBoolean.
     */
    private boolean registered;

    public CheckRegistration() {
        this.addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                handleData(new JSONObject(getResponse().getBodyAsString()));
            }
        }, CallbackType.ON_SUCCESS);

        this.addCallback(new OnFailCallback(), CallbackType.ON_FAIL);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String getPath() {
        return "/auth/checkRegistration";
    }

    @Override
    public void collectData() {
        execParams.put(LOGIN, login);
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

    private void handleData(JSONObject response) throws JSONException {
        this.registered = response.optBoolean(IS_REGISTERED);
        if (registered) {
            // Required only when registered. If it is missing, a JSONException is thrown after
            // registered is already true, and no salt is stored.
            String salt = response.getString(SALT);
            UserInfo.setSalt(salt);
        }
    }
}
