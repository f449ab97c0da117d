/*
 * Supplies the single request sending time parameter for requests made on behalf of a signed-in
 * user, through a lazily created singleton; InitDataProvider extends it and merges this entry into
 * its own map.
 */
package com.TalraNo.NetClient.Actions.DataProviders;

import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Model.DataProvider;

import java.util.HashMap;
import java.util.Map;

public class AuthorizedDataProvider extends DataProvider {
    public static final String REQUEST_SENDING_TIME = "requestSendingTime";

    private static AuthorizedDataProvider instance = null;

    /**
     * Protected rather than private so InitDataProvider can subclass it; this getInstance still
     * holds only a plain AuthorizedDataProvider, separate from any subclass instance.
     */
    protected AuthorizedDataProvider() {
    }

    public static AuthorizedDataProvider getInstance() {
        if (instance == null) {
            instance = new AuthorizedDataProvider();
        }
        return instance;
    }

    @Override
    public Map<String, String> getData() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(REQUEST_SENDING_TIME, DeviceInfo.getInstance().getTimestampString());
        return result;
    }
}
