/*
 * Runs as a bound service that feeds fixes from Android's LocationManager into the
 * TalraNoLocationManager set as its target. Network updates are requested in onCreate, when that
 * provider exists, and are never removed here. GPS updates are turned on and off by an
 * AccuracyChecker, which is started in the foreground state and stopped in the background state.
 * Both listeners forward a fix to the target only when Utils.isBetterLocation prefers it over the
 * current one, and then let the accuracy checker decide about GPS. The service starts in the
 * background state, so GPS stays off until switchToForegroundState is called.
 */
package com.TalraNo.Location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;

public class LocationService extends Service {

    private static final String TAG = LogUtils.makeLogTag("LocationManager: LocationService");

    /**
     * The same binder is returned to every client; its getService hands out this service instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();

    private LocationManager locationManager;
    private AccuracyChecker accuracyChecker;

    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LogUtils.LOGD(TAG, String.format("networkLocationListener: onLocationChanged(%f, %f, %f)", location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            // The target is null until a client calls setTargetManager; fixes that arrive before
            // then still reach the accuracy checker.
            if (targetManager != null &&
                    Utils.isBetterLocation(targetManager.getCurrentLocation(), location)) {
                targetManager.setCurrentLocation(location);
            }
            accuracyChecker.locationUpdated(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LogUtils.LOGD(TAG, String.format("gpsLocationListener: onLocationChanged(%f, %f, %f)", location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            // The same rule as the network listener, so GPS and network fixes compete on equal
            // terms for the target.
            if (targetManager != null &&
                    Utils.isBetterLocation(targetManager.getCurrentLocation(), location)) {
                targetManager.setCurrentLocation(location);
            }
            accuracyChecker.locationUpdated(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private TalraNoLocationManager targetManager;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.LOGD(TAG, "onCreate");
        System.out.println("LocationService onCreate");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of 0 ask the provider to deliver every update it produces.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
        }

        accuracyChecker = new AccuracyChecker(this);
        // The service starts in the background state: the checker is stopped and any GPS listener
        // is removed.
        switchToBackgroundState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.LOGD(TAG, "onBind");
        return binder;
    }

    public void setTargetManager(TalraNoLocationManager targetManager) {
        this.targetManager = targetManager;
    }

    TalraNoLocationManager getTargetManager() {
        return targetManager;
    }

    public void switchToForegroundState() {
        LogUtils.LOGD(TAG, "switchToForegroundState");
        // Needs targetManager to be set. TalraNoLocationManager sets it in onServiceConnected
        // before it runs any queued switch.
        accuracyChecker.start(targetManager.getCurrentLocation());
    }

    public void switchToBackgroundState() {
        LogUtils.LOGD(TAG, "switchToBackgroundState");
        accuracyChecker.stop();
        // stop only cancels the checker's scheduled phases, so the GPS listener is removed
        // explicitly as well.
        removeGpsLocationUpdates();
    }

    public void requestGpsLocationUpdates() {
        LogUtils.LOGD(TAG, "requestGpsLocationUpdates");
        // Requesting again with the same listener replaces its earlier registration, so repeated
        // calls from the checker do not add up.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
    }

    public void removeGpsLocationUpdates() {
        LogUtils.LOGD(TAG, "removeGpsLocationUpdates");
        locationManager.removeUpdates(gpsLocationListener);
    }

    /**
     * Gives clients in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }
}
