/*
 * Abstract base for command actions that are not ready to run until the location manager reports a
 * current location, on top of the superclass's own readiness conditions.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Location.TalraNoLocationManager;

public abstract class LocationApiAction extends CommandApiAction {

    @Override
    public boolean isReady() {
        // The location is checked first; with no location, super.isReady is never called.
        return TalraNoLocationManager.getInstance().getCurrentLocation() != null && super.isReady();
    }
}
