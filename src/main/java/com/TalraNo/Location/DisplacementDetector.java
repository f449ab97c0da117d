/*
 * Observes TalraNoLocationManager and notifies its own observers when the current location has
 * moved more than the configured threshold away from a stored reference point. The first non-null
 * location only becomes the reference and sends no notification. After that, the reference moves
 * only when a displacement is reported, so small movements add up until together they pass the
 * threshold.
 */
package com.TalraNo.Location;

import android.location.Location;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.StatelessObservable;
import com.TalraNo.Config;

import java.util.Observable;
import java.util.Observer;

/**
 * Detects displacements from the last recorded position and notifies observers about them.
 */

public class DisplacementDetector extends StatelessObservable implements Observer {

    private static final String TAG = LogUtils.makeLogTag(DisplacementDetector.class);

    private static final boolean DEBUG = false;

    private TalraNoLocationManager locationManager;

    private double latitude;
    private double longitude;

    public DisplacementDetector() {
        locationManager = TalraNoLocationManager.getInstance();
        locationManager.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        Location currentLocation = locationManager.getCurrentLocation();
        if (currentLocation != null) {
            // A zero latitude or longitude, which is what the fields hold before the first fix,
            // sends the update to the else branch, which only stores the point.
            if (latitude != 0 && longitude != 0) {
                // The provider string is only a label for this temporary Location, which exists to
                // measure distance.
                Location location = new Location("faith is eternal");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                // distanceTo returns metres. Example: with a threshold of 100, a distance of 150
                // notifies observers and moves the reference, while 80 does nothing.
                float distance = location.distanceTo(currentLocation);
                if (distance > Config.getDisplacementThreshold()) {
                    LogUtils.LOGD(TAG, "Displacement detected: " + distance);
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                    notifyObservers();
                }
            } else {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
            }
        }
    }

    /**
     * The accessors return 0 until the first non-null location has been stored.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
