/*
 * Shows points of sale as markers on a Google map and keeps them in step with the visible region
 * and the active filter. onResume sets the map up, retrying every second until it exists,
 * registers for loaded-portion events and requests a refresh. Camera changes, loaded-portion
 * events and filter changes all end in dispatchPosUpdateTask. It runs at most one PosUpdateTask at
 * a time, and that task queries the local database in the background and then reconciles markers
 * through posIdsMappedToMapPoses. Info windows show a cached brand logo, or start a download and
 * reopen the window once the bytes are saved.
 */
package com.TalraNo.Views.MainScreen.Map;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.TalraNo.Common.CancellableRepeatingTask;
import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Common.ImageCache;
import com.TalraNo.Config;
import com.TalraNo.Database.DatabaseHelper;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.DownloadImage;
import com.TalraNo.NetClient.Callbacks.OnRawSuccessCallback;
import com.TalraNo.PosLoadManagement.LoadManager;
import com.TalraNo.PosLoadManagement.PartialLoadManager;
import com.TalraNo.R;
import com.TalraNo.Views.PosActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class TalraNoMapFragment3 extends SupportMapFragment implements EventListener {
    /**
     * With showPosId, lets onResume centre on a requested point only once: after centring, the id
     * is copied here, so later resumes with the same id do nothing.
     */
    private int lastShownPosId;
    private int showPosId;
    /**
     * The marker whose info window started the latest logo download; the download callback reopens
     * its info window.
     */
    private Marker loadingMarker;
    private ImageCache imageCache;
    /**
     * Set in onPause and cleared in onResume; the map setup runnable checks it, so its one-second
     * retries stop while the fragment is paused.
     */
    private boolean paused;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean mapInitialized;
    private GoogleMap map;
    /**
     * Keeps the initial camera jump to a one-time event for this fragment instance, even if map
     * setup runs again.
     */
    private boolean initialPositionAndZoomApplied;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Maps a point's id to its MapPos; it is the only record of which markers exist, so lookups by
     * marker, reconciliation and filter resets all go through it.
     */
    private HashMap<Integer, MapPos> posIdsMappedToMapPoses = new HashMap<Integer, MapPos>();
    private DatabaseHelper helper;
    private RuntimeExceptionDao<Pos, Integer> posDao;
    /**
     * At most one task executes; a request made while it runs goes to pendingTask, and a newer
     * request overwrites an older pending one, so only the latest waits.
     */
    private PosUpdateTask runningTask;
    private PosUpdateTask pendingTask;
    private EventManager eventManager = EventManager.getInstance();
    private TalraNoLocationManager locationManager = TalraNoLocationManager.getInstance();
    private LoadManager posLoadManager = PartialLoadManager.getInstance();
    private DownloadImage downloadBrandLogoAction;
    /**
     * Saves the downloaded logo under the local file for its server path, so the next
     * getInfoWindow call finds it and shows the logo view instead of the placeholder.
     */
    private OnRawSuccessCallback downloadBrandCallback = new OnRawSuccessCallback() {
        @Override
        protected void handleResponse() {
            byte[] bitmapBytes = downloadBrandLogoAction.getResponse().getBody();
            // A null body saves nothing and leaves the placeholder info window as it is.
            if (bitmapBytes != null) {
                imageCache.saveImageBytesToFile(bitmapBytes, imageCache.getLocalFile(downloadBrandLogoAction.getServerPath()));

                // showInfoWindow makes the adapter rebuild the window; posting keeps that marker
                // call on the main thread whichever thread delivers the response.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingMarker.showInfoWindow();
                    }
                });
            }
        }
    };
    private int filteringObjectId2;

    /**
     * Reads display metrics and creates the Pos DAO; a SQLException is rethrown unchecked, so
     * fragment creation fails instead of running without a DAO.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageCache = ImageCache.getInstance();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // The helper taken here is paired with releaseHelper in onDestroy; OpenHelperManager
        // counts these uses, so both calls must stay matched.
        helper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        try {
            posDao = RuntimeExceptionDao.createDao(helper.getConnectionSource(), Pos.class);
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }

    /** Called when the fragment is about to be destroyed. */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        OpenHelperManager.releaseHelper();
    }

    /**
     * Map setup runs before update, but it may only schedule a retry; in that case map is still
     * null and update does nothing until later camera or load events.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        setupMapIfNeeded();
        eventManager.obtain(EventType.POS_PORTION_LOADED).addListener(this);
        // Example: showPosId 42 and lastShownPosId 0 centre on 42 and record it; a later resume
        // with showPosId still 42 skips this block. A showPosId of 0 never centres.
        if (lastShownPosId != showPosId && showPosId != 0) {
            updatePosByIdAndCenterOnIt(showPosId);
            lastShownPosId = showPosId;
        }
        update();
    }

    @Override
    public void onPause() {
        // Unregistering the listener and setting paused stops both event-driven refreshes and
        // pending map setup retries until the next onResume.
        super.onPause();
        paused = true;
        eventManager.obtain(EventType.POS_PORTION_LOADED).removeListener(this);
    }

    /**
     * Event type and data are ignored; any fired event from the registered type triggers a full
     * refresh of the visible markers.
     */
    @Override
    public void onEventFired(EventType eventType, Object data) {
        update();
    }

    /**
     * A no-op until the map has been obtained; each call creates a new task because an AsyncTask
     * instance can execute only once.
     */
    public void update() {
        if (map != null) {
            dispatchPosUpdateTask(new PosUpdateTask());
        }
    }

    /**
     * Loads the single point's rows through updatePosesFromCursor, which adds or rescales its
     * marker at ratio 1 without removing others, then opens its info window and moves the camera
     * to it at the big-marker zoom. The cursor must hold at least one row, or reading column 0
     * fails.
     */
    public void updatePosByIdAndCenterOnIt(int id) {
        if (map != null) {
            Cursor posCursor = Pos.getPosCursorById(id);
            updatePosesFromCursor(posCursor);
            posCursor.moveToFirst();
            MapPos mapPos = posIdsMappedToMapPoses.get(posCursor.getInt(0));
            Marker marker = mapPos.getMarker();
            if (marker != null) {
                marker.showInfoWindow();
            }
            Pos.PosForMap pos = mapPos.getPosData();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.latitude, pos.longitude), Config.getBigMarkerZoomLevel()));
        }
    }

    /**
     * Does nothing while the current location is unknown or the map is not ready yet.
     */
    public void centerOnCurrentPositionAndSetOverviewZoom() {
        Location location = locationManager.getCurrentLocation();
        if (location != null && map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Config.getOverviewZoom()));
        }
    }

    /**
     * Filtering fields are read by PosUpdateTask on a background thread when it queries counts and
     * rows.
     */
    private int filteringObjectId = 0;
    private Pos.FilteringType filteringType = Pos.FilteringType.NONE;

    private boolean loadPosStarted = false;

    /**
     * Sets new filtering params for Fragment.
     * Filtering params should be set from outside
     * @param filteringType type of filter that should be applied
     * @param filteringObjectId object id by which fragment should filter the map points
     */
    public void setFilteringParams(Pos.FilteringType filteringType, int filteringObjectId) {
        // Only a change of type or first object id resets state: every marker is removed and the
        // mapping cleared, so the next update rebuilds markers under the new filter. The second id
        // is reset to 0. Repeating the current params does nothing.
        if (this.filteringObjectId != filteringObjectId || this.filteringType != filteringType) {
            this.filteringObjectId = filteringObjectId;
            this.filteringObjectId2 = 0;
            this.filteringType = filteringType;

            for (MapPos mapPos : posIdsMappedToMapPoses.values()) {
                mapPos.removeMarker();
            }
            posIdsMappedToMapPoses.clear();
            update();
        }
    }

    /**
     * Sets new filtering params for Fragment.
     * Filtering params should be set from outside
     * @param filteringType type of filter that should be applied
     * @param filteringObjectId object id by which fragment should filter the map points
     * @param filteringObjectId2 second filtering object id
     */
    public void setFilteringParams(Pos.FilteringType filteringType, int filteringObjectId, int filteringObjectId2) {
        // Only type and first id are compared, so a call changing only the second id has no
        // effect. Unlike the two-argument version it calls no update, so the map stays empty until
        // the next camera change, loaded portion or update call.
        if (this.filteringObjectId != filteringObjectId
                || this.filteringType != filteringType) {
            this.filteringObjectId = filteringObjectId;
            this.filteringObjectId2 = filteringObjectId2;
            this.filteringType = filteringType;

            for (MapPos mapPos : posIdsMappedToMapPoses.values()) {
                mapPos.removeMarker();
            }
            posIdsMappedToMapPoses.clear();
        }
    }

    /**
     * Runs only when Play services report SUCCESS. The runnable runs at once on the calling
     * thread; while getMap returns null it reposts itself every 1000 ms until the map appears or
     * the fragment pauses. mapInitialized makes the listeners and initial camera install only
     * once, while later resumes just fetch the map again.
     */
    private void setupMapIfNeeded() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status == ConnectionResult.SUCCESS) {
            final Runnable mapSetupTask = new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        map = getMap();

                        if (map == null) {
                            handler.postDelayed(this, 1000); // trying to get map after 1 sec
                        } else if (!mapInitialized) {
                            mapInitialized = true;

                            map.setMyLocationEnabled(false);

                            UiSettings uiSettings = map.getUiSettings();
                            uiSettings.setRotateGesturesEnabled(false);

                            moveCameraToInitialPositionAndZoom();

                            setupOnCameraChangedListener();

                            setupOnMarkerClickListener();

                            setupInfoWindowAdapter();

                            setupOnInfoWindowClickListener();
                        }
                    }
                }
            };

            mapSetupTask.run();
        }
    }

    /**
     * Opens PosActivity with the point's local id and its brand server id; getMapPosByMarker
     * throws if the marker is no longer tracked.
     */
    private void setupOnInfoWindowClickListener() {
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                MapPos mapPos = getMapPosByMarker(marker);

                Intent intent = new Intent(getActivity(), PosActivity.class);
                intent.putExtra("POS_ID", mapPos.getPosData().id);
                intent.putExtra("BRAND_SERVER_ID", mapPos.getBrandServerId());
                startActivity(intent);
            }
        });
    }

    /**
     * getInfoWindow always returns a complete custom view, chosen by whether the logo file already
     * exists in the image cache.
     */
    private void setupInfoWindowAdapter() {
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public android.view.View getInfoWindow(Marker marker) {
                Context context = getActivity();
                View view;
                MapPos mapPos = getMapPosByMarker(marker);
                if (imageCache.getLocalFile(mapPos.getLogo()).exists()) {
                    view = getInfoWindowWithLogo(mapPos, context);
                } else {
                    view = getInfoWindowWithEmptyLogo(marker, mapPos, context);
                }
                return view;
            }

            @Override
            public android.view.View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Returning true consumes the click, so the map's default marker handling is skipped and
     * replaced by a 250 ms animation to the marker plus the info window.
     */
    private void setupOnMarkerClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Animate camera to marker position
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);

                // Then show pos info window
                marker.showInfoWindow();
                return true;
            }
        });
    }

    /**
     * On every camera change the visible bounds go to the location manager, a local marker refresh
     * is requested, and a network load for the bounds starts unless the device is slow and the
     * zoom is below the slow-device minimum. Example: slow device, zoom 10, minimum 12 gives a
     * refresh from local data only.
     */
    private void setupOnCameraChangedListener() {
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LatLngBounds newBounds = map.getProjection().getVisibleRegion().latLngBounds;
                locationManager.setMapBounds(newBounds);
                dispatchPosUpdateTask(new PosUpdateTask());

                if (!DeviceInfo.getInstance().isSlowDevice()
                        || cameraPosition.zoom >= Config.getMinZoomLevelForShowOnSlowDevices()) {
                    posLoadManager.startLoad(newBounds);
                }
            }
        });
    }

    /**
     * Runs once. With a known location the camera jumps there at zoom 14; otherwise a
     * CancellableRepeatingTask runs the callable, which returns false while the location is
     * unknown and true only after it has moved the camera.
     */
    private void moveCameraToInitialPositionAndZoom() {
        if (!initialPositionAndZoomApplied) {
            initialPositionAndZoomApplied = true;

            Location currentLocation = locationManager.getCurrentLocation();
            if (currentLocation != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 14));
            } else {
                // Location is not known yet: retry until it becomes available
                new CancellableRepeatingTask(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Location currentLocation = locationManager.getCurrentLocation();
                        boolean locationIsSet = false;
                        if (currentLocation != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 14));
                            locationIsSet = true;
                        }
                        return locationIsSet;
                    }
                }, 3000);
            }
        }
    }

    /**
     * Returns the placeholder image at once and starts a logo download. Any previous download is
     * cancelled first, so only one logo download is in flight and loadingMarker matches it. The
     * object id comes from the marker's identity hash.
     */
    private ImageView getInfoWindowWithEmptyLogo(Marker marker, MapPos mapPos, Context context) {
        ImageView infoWindow = new ImageView(context);

        infoWindow.setImageResource(R.drawable.info_window);

        if (downloadBrandLogoAction != null) {
            downloadBrandLogoAction.cancel();
        }

        loadingMarker = marker;
        downloadBrandLogoAction = new DownloadImage();
        downloadBrandLogoAction.setObjectId(System.identityHashCode(marker));
        downloadBrandLogoAction.setImageView(infoWindow);
        downloadBrandLogoAction.setServerPath(mapPos.getLogo());
        downloadBrandLogoAction.addCallback(downloadBrandCallback, CallbackType.ON_SUCCESS);
        downloadBrandLogoAction.execute();
        return infoWindow;
    }

    /**
     * Inflates the logo layout without a parent and decodes the cached logo file into its
     * brandLogo view.
     */
    private RelativeLayout getInfoWindowWithLogo(MapPos mapPos, Context context) {
        RelativeLayout view;
        view = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.pos_info_window, null);
        ImageView brandLogo = (ImageView) view.findViewById(R.id.brandLogo);
        brandLogo.setImageBitmap(BitmapFactory.decodeFile(imageCache.getLocalFile(mapPos.getLogo()).getAbsolutePath()));
        return view;
    }

    /**
     * A non-null argument is a new request; null means the running task finished and the pending
     * one, if any, should start. Example: three camera changes during one run leave only the third
     * as pending. Bounds are read when a task executes, not when it is requested.
     */
    private void dispatchPosUpdateTask(PosUpdateTask posUpdateTask) {
        if (map != null) {
            if (posUpdateTask != null) {
                if (runningTask == null) {
                    runningTask = posUpdateTask;
                    runningTask.execute(map.getProjection().getVisibleRegion().latLngBounds);
                } else {
                    pendingTask = posUpdateTask;
                }
            } else {
                runningTask = pendingTask;
                pendingTask = null;
                if (runningTask != null) {
                    runningTask.execute(map.getProjection().getVisibleRegion().latLngBounds);
                }
            }
        }
    }

    /**
     * Markers already on the map start as removal candidates. Rows in the cursor update or add
     * markers (a point with several brands comes in several rows and keeps one marker), and
     * leftovers are removed only if they lie inside the visible region, so markers outside it stay.
     */
    private void updatePosesFromCursorInCurrentBounds(Cursor posCursor, float ratio) {
        // Every point currently on the map starts as a removal candidate; matching cursor rows
        // take ids out of this set.
        Set<Integer> posIdsToRemoveFromMap = new HashSet<Integer>(posIdsMappedToMapPoses.keySet());

        while (!posCursor.isAfterLast()) {
            if (posIdsMappedToMapPoses.containsKey(posCursor.getInt(0))) {
                updatePosOnMap(posCursor, ratio, posIdsToRemoveFromMap);
            } else {
                addNewPosOnMap(posCursor, ratio);
            }
            posCursor.moveToNext();
        }
        removeOldAndNotUpdatePosesFromMapInCurrentBounds(posIdsToRemoveFromMap);
    }

    private void updatePosesFromCursor(Cursor posCursor) {
        posCursor.moveToFirst();
        Set<Integer> posIdsToRemoveFromMap = new HashSet<Integer>(posIdsMappedToMapPoses.keySet());

        while (!posCursor.isAfterLast()) {
            if (posIdsMappedToMapPoses.containsKey(posCursor.getInt(0))) {
                updatePosOnMap(posCursor, 1, posIdsToRemoveFromMap);
            } else {
                addNewPosOnMap(posCursor, 1);
            }
            posCursor.moveToNext();
        }
    }

    /**
     * Rescales the existing marker to the new ratio and drops its id from the removal candidates;
     * repeated rows for the same id just rescale again.
     */
    private void updatePosOnMap(Cursor posCursor, float ratio, Set<Integer> posIdsToDeleteFromMap) {
        MapPos mapPos;
        int posId = posCursor.getInt(posCursor.getColumnIndex(BaseColumns._ID));
        mapPos = posIdsMappedToMapPoses.get(posId);

        mapPos.zoomUpdated(ratio);

        posIdsToDeleteFromMap.remove(posCursor.getInt(0));
    }

    private void addNewPosOnMap(Cursor posCursor, float ratio) {
        MapPos mapPos;
        Pos.PosForMap pos = new Pos.PosForMap();

        // Fields are read by column name; offersExistFlag counts as true for any value above 0,
        // and serverId is passed to MapPos both as int and as string.
        pos.id = posCursor.getInt(posCursor.getColumnIndex(BaseColumns._ID));
        pos.latitude = posCursor.getFloat(posCursor.getColumnIndex("latitude"));
        pos.longitude = posCursor.getFloat(posCursor.getColumnIndex("longitude"));
        pos.randomEventValue = posCursor.getFloat(posCursor.getColumnIndex("randomEventValue"));
        pos.offersExist = posCursor.getInt(posCursor.getColumnIndex("offersExistFlag")) > 0;

        mapPos = new MapPos(ratio, pos, map, posCursor.getString(posCursor.getColumnIndex("logo")), posCursor.getInt(posCursor.getColumnIndex("serverId")), posCursor.getString(posCursor.getColumnIndex("serverId")));
        posIdsMappedToMapPoses.put(pos.id, mapPos);
    }

    /**
     * Bounds are read at reconcile time, so they may differ from the bounds the task queried if
     * the camera moved meanwhile.
     */
    private void removeOldAndNotUpdatePosesFromMapInCurrentBounds(Set<Integer> markerPosIdsToDeleteFromMap) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        for (Integer id : markerPosIdsToDeleteFromMap) {
            MapPos mapPos = posIdsMappedToMapPoses.get(id);
            Pos.PosForMap pos = mapPos.getPosData();
            // Candidates outside the current view keep their markers; only those inside it are
            // removed from the map and the mapping.
            if (isPositionInBounds(new LatLng(pos.latitude, pos.longitude), bounds)) {
                mapPos.removeMarker();
                posIdsMappedToMapPoses.remove(id);
            }
        }
    }

    /**
     * Inclusive rectangle test. Example: bounds from 10,20 to 11,21; point 10.5,21 is inside,
     * point 10.5,21.1 is not.
     */
    private boolean isPositionInBounds(LatLng latLng, LatLngBounds bounds) {
        return latLng.longitude >= bounds.southwest.longitude && latLng.longitude <= bounds.northeast.longitude
                && latLng.latitude <= bounds.northeast.latitude && latLng.latitude >= bounds.southwest.latitude;
    }

    /**
     * Linear scan over all tracked points comparing markers with equals; a marker not in the
     * mapping causes a RuntimeException.
     */
    private MapPos getMapPosByMarker(Marker marker) {
        for(MapPos mapPos : posIdsMappedToMapPoses.values()) {
            if (marker.equals(mapPos.getMarker()))
                return mapPos;
        }
        throw new RuntimeException("Marker not found");
    }

    /**
     * Runs the database work off the main thread; factor is computed in doInBackground and reused
     * in onPostExecute as the marker scale ratio.
     */
    private class PosUpdateTask extends AsyncTask<Object, Void, Cursor> {
        private float factor;

        @Override
        protected Cursor doInBackground(Object... objects) {
            if (objects.length != 1) {
                // Callers pass only the current LatLngBounds; any other argument count is
                // rejected.
                throw new IllegalArgumentException("Required exactly one parameter");
            }
            SQLiteDatabase db = HelperFactory.getHelper().getReadableDatabase();
            int posCount;
            LatLngBounds latLngBounds = (LatLngBounds) objects[0];
            posCount = Pos.getPosCountInCurrentBounds(db, latLngBounds, filteringType, filteringObjectId);

            // The factor is the on-screen limit divided by the point count. Example: limit 100 and
            // 400 points give 0.25; 50 points give 2.0. A count of 0 gives factor 0 and avoids
            // division by zero.
            if (posCount > 0) {
                factor= (float) (DeviceInfo.getInstance().isSlowDevice() ? Config.getPosOnScreenLimitForSlowDevices() : Config.getPosOnScreenLimit()) / posCount;
            } else {
                factor = 0;
            }

            return Pos.getPosesCursorByCurrentBoundsAndFactor(db, latLngBounds, filteringType, filteringObjectId, factor);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            updatePosesFromCursorInCurrentBounds(cursor, factor);
            cursor.close();
            dispatchPosUpdateTask(null);
        }
    }
}
