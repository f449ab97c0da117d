/*
 * Failure callback with an empty hook, run between the start and finish bookkeeping.
 */
package com.TalraNo.NetClient.Callbacks;

public class OnFailCallback extends Callback {
    public static final String TAG = "OnFailCallback(!@#)";

    @Override
    public void run() {
        started(this);
        handleResponse();
        finished(this);
    }

    /**
     * Empty by default; subclasses override it to react to the failure.
     */
    protected void handleResponse() {
    }
}
