/*
 * Builds the parameters sent with an authentication request. A lazily created singleton returns a
 * new map on each getData call with the client time and request sending time, plus an anonymous id
 * when no user token is stored.
 */
package com.TalraNo.NetClient.Actions.DataProviders;

import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Model.DataProvider;

import java.util.HashMap;
import java.util.Map;

public class AuthDataProvider extends DataProvider {
    private static final String ANONYMOUS_ID = "anonymousId";
    private static final String CLIENT_TIME = "clientTime";
    private static final String REQUEST_SENDING_TIME = "requestSendingTime";

    private static AuthDataProvider instance = null;

    private AuthDataProvider() {
    }

    public static AuthDataProvider getInstance() {
        if (instance == null) {
            instance = new AuthDataProvider();
        }
        return instance;
    }

    @Override
    public Map<String, String> getData() {
        HashMap<String, String> result = new HashMap<String, String>();
        String token = UserInfo.getToken();
        // The anonymous id is added only when UserInfo holds no token; with a token the map has
        // just the two time entries.
        if (token == null) {
            result.put(ANONYMOUS_ID, UserInfo.getAnonymousId());
        }
        // Each time entry comes from its own timestamp call, so the two values can differ if the
        // timestamp changes between the calls.
        result.put(CLIENT_TIME, DeviceInfo.getInstance().getTimestampString());
        result.put(REQUEST_SENDING_TIME, DeviceInfo.getInstance().getTimestampString());
        return result;
    }
}
