/*
 * Confirms a password with an SMS code at /auth/confirmPassword. It posts the login together with
 * the code and password, each hashed with that login and the salt from UserInfo. On success it
 * stores the server's login and customer code, drops a generated anonymous id, clears the loaded
 * flag of every Pos and starts the application's initial API actions. It is non-persistent and
 * foreground, and failures go to OnFailCallback.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.Hasher;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.TalraNoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPassword extends CommandApiAction {
    private static final String LOGIN = "login";
    private static final String CONF_CODE = "confCode";
    private static final String PASSWORD = "password";

    private static final String CUSTOMER_CODE = "customerCode";

    /**
     * Used both as a request parameter and as the hashing input, unlike ConfirmLogin, which takes
     * the login from UserInfo.
     */
    private String login;
    private String rawPassword;
    private String rawSmsCode;

    public ConfirmPassword() {
        this.addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                JSONObject response = new JSONObject(getResponse().getBodyAsString());

                String responseLogin = response.getString(LOGIN);
                String responseCustomerCode = response.getString(CUSTOMER_CODE);

                UserInfo.setCustomerCode(responseCustomerCode);
                UserInfo.setLogin(responseLogin);

                // Cleared only when an anonymous id was generated.
                if (UserInfo.isAnonymousIdGenerated()) {
                    UserInfo.clearAnonymousId();
                }
                Pos.setAllPosesLoaded(false);
                // Runs after the new login and customer code are stored, so the initial actions
                // start with them in place.
                TalraNoApplication.getInstance().startInitialApiActions();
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

    public String getRawPassword() {
        return rawPassword;
    }

    public void setRawPassword(String rawPassword) {
        this.rawPassword = rawPassword;
    }

    public String getRawSmsCode() {
        return rawSmsCode;
    }

    public void setRawSmsCode(String rawSmsCode) {
        this.rawSmsCode = rawSmsCode;
    }

    @Override
    public String getPath() {
        return "/auth/confirmPassword";
    }

    @Override
    public void collectData() {
        execParams.put(LOGIN, login);
        execParams.put(CONF_CODE, Hasher.hashSMSCode(rawSmsCode, login, UserInfo.getSalt()));
        execParams.put(PASSWORD, Hasher.hashPassword(rawPassword, login, UserInfo.getSalt()));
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
