/*
 * Base class for command actions. Each one is a POST to Config.getBaseUrl(), gets a no-op success
 * callback from the instance initializer, and sends its construction time as requestCreationTime.
 * Subclasses put their own parameters first and call super.collectData() last.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Config;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;

import org.json.JSONException;

public abstract class CommandApiAction extends ApiAction {
    private static final String REQUEST_CREATION_TIME = "requestCreationTime";

    {
        this.addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {

            }
        }, CallbackType.ON_SUCCESS);
    }

    /**
     * Whole seconds taken at construction, not at send time; for example, 1500 ms rounds to 2.
     */
    protected long creationTime = Math.round(System.currentTimeMillis()/1000.0);

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getHost() {
        return Config.getBaseUrl();
    }

    @Override
    protected void collectData() {
        execParams.add(REQUEST_CREATION_TIME, Long.toString(creationTime));
    }
}
