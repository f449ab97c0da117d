/*
 * Shared base for response handlers of API actions. Every subclass run method registers itself in
 * one static set, handles the response, then deregisters; whenever a removal leaves the set empty,
 * API_ACTION_CALLBACKS_FINISHED is fired. Subclasses post UI work through the main-thread handler.
 */
package com.TalraNo.NetClient.Callbacks;

import android.os.Handler;
import android.os.Looper;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.NetClient.Actions.ApiAction;
import com.TalraNo.NetClient.Actions.CallbackStub;

import java.util.HashSet;

/**
 * Base class for API requests callbacks. Tracks running callbacks and fires the
 * API_ACTION_CALLBACKS_FINISHED event when no started callback remains.
 */
public abstract class Callback extends CallbackStub<ApiAction> {
    private static final String TAG = LogUtils.makeLogTag(Callback.class);
    /**
     * Bound to the main looper, so Runnables posted by subclasses run on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so callbacks of every subclass share one set of running handlers.
     */
    private static HashSet<Callback> callbacks = new HashSet<>();

    protected static void started(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * The event fires on any call that leaves the set empty: with A and B started, finishing A
     * leaves one entry and fires nothing, and finishing B fires it.
     */
    protected static void finished(Callback callback) {
        callbacks.remove(callback);
        if (callbacks.size() == 0) {
            LogUtils.LOGD(TAG, "fire: API_ACTION_CALLBACKS_FINISHED");
            EventManager.getInstance().obtain(EventType.API_ACTION_CALLBACKS_FINISHED).fire();
        }
    }

    /**
     * Cancelling does nothing here.
     */
    @Override
    public void cancel() {
    }
}
