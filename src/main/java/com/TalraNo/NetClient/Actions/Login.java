/*
 * Non-persistent action that posts credentials to "/auth/login". collectData sends the login and a
 * password hash computed from the raw password, the login and UserInfo's salt, plus the
 * authorization parameters. On success the response's login and customer code replace the stored
 * identity, the anonymous id is cleared and a LOGGED_IN event fires. On failure a plain
 * OnFailCallback handles the result.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.Hasher;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends CommandApiAction {

    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String CUSTOMER_CODE = "customerCode";

    /**
     * These fields have no database mapping and are read only when collectData runs, so both must
     * be set before execution.
     */
    private String login;
    private String rawPassword;

    public Login() {
        super();

        addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                JSONObject obj = new JSONObject(getResponse().getBodyAsString());
                handleData(obj);
            }
        }, CallbackType.ON_SUCCESS);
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
        return "/auth/login";
    }

    @Override
    public void collectData() {
        execParams.put(LOGIN, login);
        // The login is an input to the hash, so the same login value must be used for both the
        // field and the hash; a null login or password reaches Hasher as is.
        execParams.put(PASSWORD, Hasher.hashPassword(rawPassword, login, UserInfo.getSalt()));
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

    private void handleData(JSONObject data) throws JSONException {
        // Both keys are read before any UserInfo change, so a response missing either throws and
        // leaves the stored identity unchanged.
        String login = data.getString("login");
        String customerCode = data.getString("customerCode");
        UserInfo.setCustomerCode(customerCode);
        UserInfo.setLogin(login);
        UserInfo.clearAnonymousId();

        // The event fires only after the new identity is stored, so listeners see the updated
        // login and customer code.
        EventManager.getInstance().obtain(EventType.LOGGED_IN).fire();
    }
}
