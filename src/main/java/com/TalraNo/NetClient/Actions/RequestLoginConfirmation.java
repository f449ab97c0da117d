/*
 * Asks the server to confirm a login. collectData sends the login and a password hash made from
 * the raw password together with the login and salt held in UserInfo, and adds the authorization
 * fields. On success, the response's salt replaces the one in UserInfo; failures go to a plain
 * OnFailCallback. The action runs in the foreground and is not persistent.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.Hasher;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLoginConfirmation extends CommandApiAction {

    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String SALT = "salt";


    private String login;
    private String rawPassword;

    public RequestLoginConfirmation(){


        addCallback(new OnJsonSuccessCallback() {

                        @Override
                        public void handleTrueResponse() throws JSONException {
                            JSONObject body = new JSONObject(getResponse().getBodyAsString());
                            // A missing "salt" key yields null, so UserInfo's salt is then
                            // overwritten with null.
                            final String salt = body.optString(SALT, null);
                            UserInfo.setSalt(salt);
                        }

                    }, CallbackType.ON_SUCCESS);

        // A default fail callback is registered, so failures get the generic handling.
        addCallback(new OnFailCallback(), CallbackType.ON_FAIL);

    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getRawPassword() {
        return rawPassword;
    }

    public void setRawPassword(String rawPassword) {
        this.rawPassword = rawPassword;
    }

    @Override
    public String getPath() {
        return "/auth/requestLoginConfirmation";
    }

    @Override
    public void collectData() {
        execParams.put(LOGIN, login);

        // The hash is salted with UserInfo's stored login and salt, not with this action's login
        // field. Those values must be set before collectData runs, for example by
        // RequestPasswordConfirmation's success handler, which stores the salt.
        String hashedPassword = Hasher.hashPassword(this.rawPassword,
                UserInfo.getLogin(), UserInfo.getSalt());

        execParams.put(PASSWORD, hashedPassword);
        // The authorization fields are added after login and password, so a provider field with
        // either name would replace it.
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
