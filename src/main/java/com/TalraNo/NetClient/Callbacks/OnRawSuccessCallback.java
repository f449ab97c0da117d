/*
 * Base for handlers that take the raw response, wrapping the subclass hook in start and finish
 * bookkeeping.
 */
package com.TalraNo.NetClient.Callbacks;

public abstract class OnRawSuccessCallback extends Callback {

    @Override
    public void run() {
        started(this);
        handleResponse();
        finished(this);
    }

    protected abstract void handleResponse();
}
