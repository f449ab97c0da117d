/*
 * Process-wide instance, created on first use, that holds the application context. isConnected
 * asks DeviceState on every call and neither caches the answer nor listens for changes.
 */
package com.TalraNo.NetworkManager;

import android.content.Context;

import com.TalraNo.Common.DeviceState;
import com.TalraNo.TalraNoApplication;

/**
 * Answers whether the device has a connected network. The state is read anew on every call.
 */
public class NetworkManager {
    private static NetworkManager instance;

    private final Context context;

    /**
     * The constructor is private, so the only instance comes from getInstance, which builds it
     * from the application object rather than from an activity.
     */
    private NetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized NetworkManager getInstance() {
        if (instance == null)
            instance = new NetworkManager(TalraNoApplication.getInstance());
        return instance;
    }

    public boolean isConnected() {
        return DeviceState.isAnyConnection(context);
    }
}
