/*
 * Non-persistent action that posts the authorization parameters to "/auth/logout". On a successful
 * JSON response it asks the application to start its initial API actions again; no local user data
 * is cleared here.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.TalraNoApplication;

import org.json.JSONException;

public class Logout extends CommandApiAction {
    public Logout() {
        super();

        addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
                TalraNoApplication.getInstance().startInitialApiActions();
            }
        }, CallbackType.ON_SUCCESS);
    }

    @Override
    public String getPath() {
        return "/auth/logout";
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
