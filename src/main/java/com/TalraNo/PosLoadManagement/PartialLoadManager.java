/*
 * Loads points of sale page by page for a map area and keeps the local Pos table in step with what
 * each page returns. startLoad, or executeInitialPartialLoad (which waits for a location and uses
 * a small box around it), resets state and calls execute. execute builds a PosList request with an
 * offset and count, attaches a success callback and hands the request to RequestPoolManager. The
 * callback parses the returned "pos" array, deletes local rows in a ring around the area centre,
 * adds to a running counter and fires POS_PORTION_LOADED with its own action. The listener
 * registered in the constructor reacts only to the current action: a non-empty page triggers the
 * next request for the same bounds, and an empty one marks all POSes loaded and resets. The
 * singleton's fields carry the paging state between these calls, and reset and stopLoad clear it.
 */
package com.TalraNo.PosLoadManagement;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.PosList;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.turbomanage.httpclient.HttpResponse;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.TalraNo.Common.LogUtils.LOGD;

public final class PartialLoadManager extends LoadManager {

    public static final String TAG = LogUtils.makeLogTag(PartialLoadManager.class);

    /**
     * Preferences key that saveTotalPosLoaded writes the counter to and getTotalPosLoaded reads it
     * back from.
     */
    private static final String LOADED_POS_COUNTER_VALUE_NAME = "LOADED_POS_COUNTER_VALUE_NAME";

    private static PartialLoadManager instance = null;

    private static TalraNoLocationManager locationManager = TalraNoLocationManager.getInstance();

    /**
     * Bound to the main looper, so retries of the initial load task run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Wait between retries of initialPartialLoadTask while no location is available.
     */
    private static final int DELAY_MILLIS = 1000;

    /**
     * Builds a box 0.01 degrees each way around the current location and starts a load for it. For
     * example, 50.0, 30.0 gives 49.99, 29.99 to 50.01, 30.01. With no location yet, it reposts
     * itself every DELAY_MILLIS until one arrives.
     */
    private static Runnable initialPartialLoadTask = new Runnable() {
        @Override
        public void run() {
            LOGD(TAG, "initialPartialLoadTask");
            Location location = locationManager.getCurrentLocation();
            if (location != null) {
                LOGD(TAG, "initialPartialLoadTask#1");
                LatLngBounds initialPartialLoadBounds = new LatLngBounds(
                        new LatLng(location.getLatitude() - 0.01, location.getLongitude() - 0.01),
                        new LatLng(location.getLatitude() + 0.01, location.getLongitude() + 0.01)
                );
                PartialLoadManager.getInstance().startLoad(initialPartialLoadBounds);
            } else {
                LOGD(TAG, "initialPartialLoadTask#2");
                handler.postDelayed(this, DELAY_MILLIS);
            }
        }
    };

    /**
     * Contains the last PosListAction, which must do the POSes load. It is used for determination of next portion of
     * POSes to load.
     */
    private PosList posListAction;

    /**
     * Total count of loaded POSes
     */
    private int totalPosLoaded = -1;

    /**
     * Count of loaded POSes in current posListAction
     */
    private volatile int loadedInCurrentActionPosCount;

    /**
     * Time, when the current portion load was started.
     */
    private long startPortionLoadTimestamp;

    /**
     * Offset to apply on the next PosList request. It is increased by the requested count
     * with each new request
     */
    private int nextOffset;

    /**
     * Last entry of the previous page's array. Its distance from the area centre sets the inner
     * square of the next deletion, and null (after reset) makes that square zero-sized.
     */
    private LatLng lastFarPosCoordinate;


    private PartialLoadManager() {
        // Registered once, when the singleton is built, and kept for its lifetime.
        EventManager.getInstance().obtain(EventType.POS_PORTION_LOADED).addListener(new EventListener() {
            @Override
            public void onEventFired(EventType eventType, Object data) {
                LOGD(TAG, "onEventFired");
                LOGD(TAG, "pos: " + System.identityHashCode(data) + "; " + "posListAction: " + System.identityHashCode(posListAction));
                // Identity check: events from a stopped or replaced action no longer equal
                // posListAction and are ignored. After reset, posListAction is null, so nothing
                // matches.
                if (data == posListAction) {
                    LOGD(TAG, "onEventFired#1");
                    if (loadedInCurrentActionPosCount > 0) {
                        LOGD(TAG, "onEventFired#2");
                        // Rebuilds the same bounds from the action's corners, where rb latitude is
                        // south and lt longitude is west. The next page therefore covers the same
                        // area at the next offset.
                        LatLngBounds bounds = new LatLngBounds(
                                new LatLng(posListAction.getRbLatitude(), posListAction.getLtLongitude()),
                                new LatLng(posListAction.getLtLatitude(), posListAction.getRbLongitude())
                        );
                        execute(bounds);
                    } else {
                        // An empty page ends paging, and the flag makes later startLoad calls do
                        // nothing.
                        Pos.setAllPosesLoaded(true);
                        reset();
                    }
                }
            }
        });
        // Primes totalPosLoaded from preferences, since the field starts at -1.
        getTotalPosLoaded();
    }

    /**
     * Returns <code>PartialLoadManager</code> object. Creates it if this object doesn't exists.
     *
     * @return instance of <code>PartialLoadManager</code> class.
     */
    public static PartialLoadManager getInstance() {
        if (instance == null) {
            instance = new PartialLoadManager();
        }

        return instance;
    }

    /**
     * Each accepted call restarts from offset 0 with the start count, because reset clears the
     * timestamp that createPosListAction checks. The counter is set to 0 here rather than read
     * from preferences.
     */
    @Override
    public void startLoad(LatLngBounds bounds) {
        super.startLoad(bounds);
        LOGD(TAG, "startLoad");
        if (Pos.isAllPosLoaded()) {
            LOGD(TAG, "startLoad#1");
        } else {
            LOGD(TAG, "startLoad#2");
            reset();
            setTotalPosLoaded(0);
            execute(bounds);
        }
    }

    /**
     * Withdraws the pending request from both the pool and the HTTP service before reset, so an
     * event from the old action no longer matches posListAction.
     */
    public void stopLoad() {
        if (posListAction != null) {
            RequestPoolManager.getInstance().getPool().removeAction(posListAction);
            RequestPoolManager.getInstance().getHttpService().removeApiAction(posListAction);
        }
        reset();
    }


    /**
     * If the location manager is not yet connected, a one-shot observer runs the task on its first
     * notification and then removes itself.
     */
    public static void executeInitialPartialLoad() {
        LOGD(TAG, "executeInitialPartialLoad");

        if (locationManager.isConnected()) {
            LOGD(TAG, "executeInitialPartialLoad#1");
            initialPartialLoadTask.run();
        } else {
            locationManager.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    LOGD(TAG, "executeInitialPartialLoad#2");
                    initialPartialLoadTask.run();
                    locationManager.deleteObserver(this);
                }
            });
        }
    }

    public void saveTotalPosLoaded() {
        // A counter of -1, meaning not yet read, is stored as 0.
        PCPreferences.putInt(LOADED_POS_COUNTER_VALUE_NAME, totalPosLoaded < 0 ? 0 : totalPosLoaded);
    }


    /**
     * Removes local rows lying in the ring between the inner and outer squares unless their ids
     * came in the current page, so rows in that ring that this page did not return are dropped.
     */
    private void executeDeleteOfOutdatedPoses(final HashSet<Integer> loadedPosIds, final LatLngBounds inner,
                                              final LatLngBounds outer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread. Deletes the points inside the outer square but not
                // inside the inner one. The bound values follow the placeholder order: outer north,
                // south, east, west, then inner north, south, east, west.
                // loadedPosIds is never empty here, because this runs only after a portion with at
                // least one entry.
                HelperFactory.getHelper().getWritableDatabase().execSQL("DELETE FROM Pos " +
                                "WHERE latitude < ? AND latitude > ? AND " +
                                "longitude < ? AND longitude > ? AND " +
                                "NOT (latitude < ? AND latitude > ? AND " +
                                "longitude < ? AND longitude > ?) " +
                                "AND _id NOT IN (" + StringUtils.join(loadedPosIds.toArray(), ", ") + ")",
                        new String[] {
                                String.valueOf(outer.northeast.latitude),
                                String.valueOf(outer.southwest.latitude),
                                String.valueOf(outer.northeast.longitude),
                                String.valueOf(outer.southwest.longitude),
                                String.valueOf(inner.northeast.latitude),
                                String.valueOf(inner.southwest.latitude),
                                String.valueOf(inner.northeast.longitude),
                                String.valueOf(inner.southwest.longitude)
                        });
            }
        }).start();
    }

    /**
     * Order matters: the action is created before the timestamp is set, so the first call after
     * reset still sees 0 and requests the start count at offset 0.
     */
    private synchronized void execute(LatLngBounds bounds) {
        createPosListAction(bounds);
        addSuccessCallback();

        startPortionLoadTimestamp = System.currentTimeMillis();
        LOGD(TAG, String.format("execute(%d): count = %d, offset = %d", System.identityHashCode(this),
                posListAction.getCount(), posListAction.getOffset()));
        RequestPoolManager.getInstance().executeAction(posListAction);
    }

    /**
     * Clearing startPortionLoadTimestamp and nextOffset makes the next execute start paging from
     * scratch. totalPosLoaded goes back to -1, so the next read of the counter comes from
     * preferences.
     */
    private synchronized void reset() {
        totalPosLoaded = -1;
        loadedInCurrentActionPosCount = 0;
        posListAction = null;
        startPortionLoadTimestamp = 0;
        nextOffset = 0;
        lastFarPosCoordinate = null;
    }

    private void addSuccessCallback() {
        // Captured so the callback works on the action it was attached to, even after
        // posListAction has been replaced or set to null.
        final PosList currentAction = posListAction;
        LOGD(TAG, "currentAction: " + System.identityHashCode(currentAction));
        posListAction.addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
                LOGD(TAG, "handleTrueResponse");
                // A cancelled action's response is dropped without touching counters or firing the
                // event, so paging stops there.
                if (currentAction.isCancelled()) {
                    LOGD(TAG, "handleTrueResponse#1");
                } else {
                    LOGD(TAG, "handleTrueResponse#2");
                    HttpResponse response = currentAction.getResponse();
                    if (response == null) {
                        throw new RuntimeException("posListAction.getResponse() == null");
                    }

                    if (response.getBodyAsString() == null) {
                        throw new RuntimeException("response.getBodyAsString() == null");
                    }

                    try {
                        JSONObject obj = new JSONObject(response.getBodyAsString());
                        JSONArray posJArray = obj.getJSONArray("pos");
                        // Stored in the field so the page listener can decide whether to request
                        // another page.
                        loadedInCurrentActionPosCount = posJArray.length();
                        if (loadedInCurrentActionPosCount > 0) {
                            // Centre of the requested box, taken as the midpoint of its corner
                            // latitudes and longitudes.
                            LatLng outdatedAreaCenterLocation = new LatLng(
                                    (currentAction.getRbLatitude() + currentAction.getLtLatitude()) / 2,
                                    (currentAction.getRbLongitude() + currentAction.getLtLongitude()) / 2
                            );
                            JSONObject posJObject;
                            HashSet<Integer> loadedPosIds = new HashSet<>();
                            LatLng farCoordinate = null;
                            for (int i = 0; i < loadedInCurrentActionPosCount; i++) {
                                posJObject = posJArray.getJSONObject(i);
                                loadedPosIds.add(posJObject.getInt("id"));
                                // Only the last array entry is kept as farCoordinate.
                                if (i == loadedInCurrentActionPosCount - 1) {
                                    farCoordinate = new LatLng(posJObject.getDouble("latitude"),
                                            posJObject.getDouble("longitude")
                                    );
                                }
                            }
                            if (farCoordinate != null) {
                                // Distances are plain degree differences, not metres. For example,
                                // centre 50.00, 30.00 and last entry 50.03, 30.04 give 0.05.
                                // updateAreaSize is then about 0.0707, so the outer square reaches
                                // about 0.0354 each way.
                                double distanceBetweenLocAndFarPos = Math.hypot(farCoordinate.latitude - outdatedAreaCenterLocation.latitude,
                                        farCoordinate.longitude - outdatedAreaCenterLocation.longitude);
                                double updateAreaSize = Math.sqrt(2) * distanceBetweenLocAndFarPos;
                                double distanceBetweenLocAndLastFarPos = 0;
                                if (lastFarPosCoordinate != null) {
                                    distanceBetweenLocAndLastFarPos = Math.hypot(lastFarPosCoordinate.latitude - outdatedAreaCenterLocation.latitude,
                                            lastFarPosCoordinate.longitude - outdatedAreaCenterLocation.longitude);
                                }

                                // With no previous entry, the inner square has zero size and its
                                // strict inequalities match nothing, so every unlisted row in the
                                // outer square is deleted. On later pages, the inner half-side is
                                // the distance to the previous last entry, for example 0.05.
                                LatLngBounds inner = new LatLngBounds(
                                        new LatLng(outdatedAreaCenterLocation.latitude - distanceBetweenLocAndLastFarPos,
                                                outdatedAreaCenterLocation.longitude - distanceBetweenLocAndLastFarPos),
                                        new LatLng(outdatedAreaCenterLocation.latitude + distanceBetweenLocAndLastFarPos,
                                                outdatedAreaCenterLocation.longitude + distanceBetweenLocAndLastFarPos)
                                );
                                LatLngBounds outer = new LatLngBounds(
                                        new LatLng(outdatedAreaCenterLocation.latitude - updateAreaSize / 2,
                                                outdatedAreaCenterLocation.longitude - updateAreaSize / 2),
                                        new LatLng(outdatedAreaCenterLocation.latitude + updateAreaSize / 2,
                                                outdatedAreaCenterLocation.longitude + updateAreaSize / 2)
                                );
                                executeDeleteOfOutdatedPoses(loadedPosIds, inner, outer);
                                // Stored after the delete is queued, so the next page's inner
                                // square is built from this entry.
                                lastFarPosCoordinate = farCoordinate;
                            }
                        }
                        // Runs for empty pages too, adding 0, before the event that may start the
                        // next request.
                        incrementLoadedPosCounterBy(loadedInCurrentActionPosCount);
                        LOGD(TAG, "firing EventType.POS_PORTION_LOADED with currentAction: " + System.identityHashCode(currentAction));
                        // Passing the action itself lets the listener compare it with
                        // posListAction by identity.
                        EventManager.getInstance().obtain(EventType.POS_PORTION_LOADED).fire(currentAction);
                    } catch (JSONException e) {
                        // On a parse failure the event is not fired, so the listener requests no
                        // further page.
                        Utils.sendLogicError("JSONException", e.getMessage(), e.getStackTrace());
                    }
                }
            }
        }, CallbackType.ON_SUCCESS);
    }

    /**
     * Reads the stored value only while the field is negative, as after reset.
     */
    private int getTotalPosLoaded() {
        if (totalPosLoaded < 0) {
            totalPosLoaded = PCPreferences.getInt(LOADED_POS_COUNTER_VALUE_NAME);
        }
        return totalPosLoaded;
    }

    private void setTotalPosLoaded(int totalPosLoaded) {
        LOGD(TAG, "setTotalPosLoaded: " + totalPosLoaded);
        this.totalPosLoaded = totalPosLoaded;
    }

    /**
     * If the field is -1, the increment is added to the stored value; otherwise it is added to the
     * in-memory one.
     */
    private void incrementLoadedPosCounterBy(int val) {
        setTotalPosLoaded(getTotalPosLoaded() + val);
    }


    /**
     * Maps the bounds to the request's corners: lt is north-west and rb is south-east.
     */
    private void createPosListAction(LatLngBounds bounds) {
        posListAction = new PosList();
        LOGD(TAG, "createPosListAction: " + System.identityHashCode(posListAction));
        posListAction.setLtLatitude(bounds.northeast.latitude);
        posListAction.setLtLongitude(bounds.southwest.longitude);
        posListAction.setRbLatitude(bounds.southwest.latitude);
        posListAction.setRbLongitude(bounds.northeast.longitude);

        // Example with start count S: the first request uses offset 0 and count S, the next uses
        // offset S and count 75, then offset S+75 and count 75.
        if (startPortionLoadTimestamp == 0) {
            posListAction.setCount(Config.getStartPosCount());
            posListAction.setOffset(0);
            nextOffset = Config.getStartPosCount();
        } else {
            long timePassed = System.currentTimeMillis() - startPortionLoadTimestamp;
            posListAction.setOffset(nextOffset);
            int count = calculateCount(timePassed, loadedInCurrentActionPosCount);
            posListAction.setCount(count);
            nextOffset += count;
        }
    }

    // Fixed portion size; the parameters are currently unused.
    private int calculateCount(long millisecondsPassed, int loadedPosCount) {
        return 75;
    }

}
