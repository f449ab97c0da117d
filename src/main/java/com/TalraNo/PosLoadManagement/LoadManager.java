/*
 * Holds one load session id shared by all subclasses; each startLoad call replaces it with a new
 * random UUID string.
 */
package com.TalraNo.PosLoadManagement;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.UUID;

public abstract class LoadManager {
    private static final String TAG = "LoadManager(!@#)";

    /**
     * Null until the first startLoad call on any instance.
     */
    private static String currentSessionId = null;

    public static String getCurrentSessionId() {
        return currentSessionId;
    }

    public void startLoad(LatLngBounds bounds) {
        // The bounds argument is not read here; only the session id changes.
        currentSessionId = UUID.randomUUID().toString();
    }
}
