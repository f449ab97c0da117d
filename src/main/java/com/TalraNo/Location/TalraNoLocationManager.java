/*
 * Keeps the process-wide current location and map bounds. Building the singleton binds
 * LocationService with BIND_AUTO_CREATE. Once connected, this manager registers itself as the
 * service's target and runs any queued foreground/background switches in the order they were made.
 * The service pushes fixes through setCurrentLocation, which stores them and notifies observers
 * such as DisplacementDetector. getCurrentLocation never returns null, and a change of map bounds
 * fires MAP_BOUNDS_CHANGED through EventManager.
 */
package com.TalraNo.Location;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.StatelessObservable;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Config;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.TalraNoApplication;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.LinkedList;

public class TalraNoLocationManager extends StatelessObservable {
    private static final String TAG = LogUtils.makeLogTag("LocationManager");

    private static volatile TalraNoLocationManager instance;

    private EventManager eventManager;

    private LocationService locationService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.LOGD(TAG, "onServiceConnected");
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            locationService = binder.getService();
            bound = true;
            locationService.setTargetManager(TalraNoLocationManager.this);
            // add appends and pop takes from the head, so queued switches run first in, first out,
            // and the last one decides the final state. Example: background then foreground leaves
            // the service in the foreground.
            while (pendingSwitches.size() > 0) {
                LogUtils.LOGD(TAG, "Running pending switch");
                pendingSwitches.pop().run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.LOGD(TAG, "onServiceDisconnected");
            // After a disconnect, later switch calls are queued again until the next
            // onServiceConnected.
            bound = false;
        }
    };
    private boolean bound;
    /**
     * Holds the switches requested before the service was bound.
     */
    private LinkedList<Runnable> pendingSwitches = new LinkedList<>();

    private Location currentLocation;

    private LatLngBounds mapBounds;

    public LatLngBounds getMapBounds() {
        return mapBounds;
    }

    public void setMapBounds(LatLngBounds mapBounds) {
        this.mapBounds = mapBounds;
        // The event fires after the field is stored, so listeners that read getMapBounds see the
        // new bounds.
        eventManager.obtain(EventType.MAP_BOUNDS_CHANGED).fire();
    }

    public boolean isCurrentPositionInMapBounds() {
        // Uses strict comparisons, so a point exactly on an edge counts as outside. Example: with
        // southwest (10,20) and northeast (11,21), (10.5,20.5) is inside but (10,20.5) is not.
        return mapBounds != null &&
                currentLocation != null &&
                currentLocation.getLatitude() > mapBounds.southwest.latitude &&
                currentLocation.getLatitude() < mapBounds.northeast.latitude &&
                currentLocation.getLongitude() > mapBounds.southwest.longitude &&
                currentLocation.getLongitude() < mapBounds.northeast.longitude;
    }

    public static TalraNoLocationManager getInstance() {
        if (instance == null) {
            synchronized (TalraNoLocationManager.class) {
                if (instance == null) {
                    instance = new TalraNoLocationManager();
                }
            }
        }
        return instance;
    }

    private TalraNoLocationManager() {
        LogUtils.LOGD(TAG, "TalraNoLocationManager");
        TalraNoApplication context = TalraNoApplication.getInstance();
        Intent intent = new Intent(context, LocationService.class);
        // Binding is asynchronous; until onServiceConnected runs, bound is false and the switch
        // methods queue their work.
        context.bindService(intent, serviceConnection, context.BIND_AUTO_CREATE);
        eventManager = EventManager.getInstance();
    }

    public void onLocationChanged(final Location location) {
        LogUtils.LOGD(TAG, "onLocationChanged");

        System.out.println("TalraNoLocationManager onLocationChanged");
        Thread locationStoring = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TalraNoLocationManager.this) {
                    // FIXME Stop using current instance as a mutex
                    currentLocation = location;
                }
            }
        });
        // Calling run() executes the runnable on the current thread, so currentLocation is already
        // set when notifyObservers runs.
        locationStoring.run();

        // Observers are not passed the location; they read it back through getCurrentLocation.
        notifyObservers();
    }

    /**
     * Never returns null: falls back to the cached coordinates or, if there are none,
     * to the default location from the config.
     *
     * @return currentLocation
     */
    public Location getCurrentLocation() {
        // The fallback Location is stored in the field, so later calls return the same object
        // until a real fix replaces it.
        if (currentLocation == null) {
            // This should be done prettier
            currentLocation = new Location("For the Emperor!");
            float cachedLatitude = UserInfo.getCachedLatitude();
            float cachedLongitude = UserInfo.getCachedLongitude();
            // A zero in either cached coordinate counts as no cached value and falls through to
            // the config default.
            if (cachedLatitude != 0.0f && cachedLongitude != 0.0f) {
                currentLocation.setLatitude(cachedLatitude);
                currentLocation.setLongitude(cachedLongitude);
            } else {
                currentLocation.setLatitude(Config.getDefaultCurrentLocationLatitude());
                currentLocation.setLongitude(Config.getDefaultCurrentLocationLongitude());
            }
        }
        return currentLocation;
    }

    void setCurrentLocation(Location currentLocation) {
        // This is the package-private entry point that LocationService uses to deliver fixes it
        // has accepted.
        onLocationChanged(currentLocation);
    }

    public boolean isConnected() {
        return bound;
    }

    public void switchToForegroundUpdatingStrategy() {
        LogUtils.LOGD(TAG, "switchToForegroundUpdatingStrategy");
        // Calls the service at once when bound; otherwise the call is queued for
        // onServiceConnected.
        if (bound) {
            locationService.switchToForegroundState();
        } else {
            LogUtils.LOGD(TAG, "pending switch to foreground");
            pendingSwitches.add(new Runnable() {
                @Override
                public void run() {
                    locationService.switchToForegroundState();
                }
            });
        }
    }

    public void switchToBackgroundUpdatingStrategy() {
        LogUtils.LOGD(TAG, "switchToBackgroundUpdatingStrategy");
        // Works like the foreground switch, including the queue order when the service is not
        // bound yet.
        if (bound) {
            locationService.switchToBackgroundState();
        } else {
            LogUtils.LOGD(TAG, "pending switch to background");
            pendingSwitches.add(new Runnable() {
                @Override
                public void run() {
                    locationService.switchToBackgroundState();
                }
            });
        }
    }
}
