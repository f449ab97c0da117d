/*
 * Switches GPS updates on and off for a LocationService while running. It alternates between an
 * active phase and an inactive phase by posting delayed runnables to the main looper, with each
 * phase lasting its own configured duration. In the active phase, every location update requests
 * GPS while the fix's accuracy value is above the allowed limit and removes GPS once the value is
 * within it. The inactive phase always removes GPS. stop clears running and cancels both pending
 * runnables, and each runnable also checks running before it switches phase.
 */
package com.TalraNo.Location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Config;

public class AccuracyChecker {
    private static final String TAG = LogUtils.makeLogTag("LocationManager: AccuracyChecker");

    private boolean running;
    private boolean activeState;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable switchToInactiveStateRoutine = new Runnable() {
        @Override
        public void run() {
            // Checks running so that a phase switch reaching this point after stop does nothing.
            if (running) {
                switchToInactiveState();
            }
        }
    };

    private Runnable switchToActiveStateRoutine = new Runnable() {
        @Override
        public void run() {
            if (running) {
                switchToActiveState();
            }
        }
    };

    private LocationService locationService;

    public AccuracyChecker(LocationService locationService) {
        this.locationService = locationService;
    }

    public void start(Location currentLocation) {
        LogUtils.LOGD(TAG, "start");
        // A second start while running is ignored, so no second chain of phase runnables is
        // scheduled.
        if (!running) {
            running = true;
            requestGpsUpdatesIfNecessary(currentLocation);
            switchToActiveState();
        }
    }

    public void stop() {
        LogUtils.LOGD(TAG, "stop");
        running = false;
        handler.removeCallbacks(switchToInactiveStateRoutine);
        handler.removeCallbacks(switchToActiveStateRoutine);
    }

    public void locationUpdated(Location location) {
        LogUtils.LOGD(TAG, "locationUpdated");
        LogUtils.LOGD(TAG, "running: " + running);
        LogUtils.LOGD(TAG, "activeState: " + activeState);
        if (running && activeState) {
            requestGpsUpdatesIfNecessary(location);
        }
    }

    private void requestGpsUpdatesIfNecessary(Location currentLocation) {
        LogUtils.LOGD(TAG, "requestGpsUpdatesIfNecessary");
        // A larger getAccuracy value means a less precise fix. Example: with a limit of 50, a
        // value of 120 requests GPS and a value of 30 removes it. A null location also removes
        // GPS.
        if (currentLocation != null && (currentLocation.getAccuracy() > Config.getAllowableAccuracyLimit())) {
            locationService.requestGpsLocationUpdates();
        } else {
            locationService.removeGpsLocationUpdates();
        }
    }

    private void switchToActiveState() {
        LogUtils.LOGD(TAG, "switchToActiveState");
        activeState = true;

        // The target manager is null until the service's client has set it; in that case GPS stays
        // as it was left.
        if (locationService.getTargetManager() != null) {
            requestGpsUpdatesIfNecessary(locationService.getTargetManager().getCurrentLocation());
        }

        // Schedules the end of this active phase; its runnable then schedules the next active
        // phase, which keeps the cycle going.
        handler.postDelayed(switchToInactiveStateRoutine, Config.getGpsActiveDurationMillis());
    }

    private void switchToInactiveState() {
        LogUtils.LOGD(TAG, "switchToInactiveState");
        activeState = false;

        locationService.removeGpsLocationUpdates();

        // Schedules the next active phase, which closes the active/inactive loop until stop is
        // called.
        handler.postDelayed(switchToActiveStateRoutine, Config.getGpsInactiveDurationMillis());
    }
}
