/*
 * Loads the point-of-sale list from the local SQLite database on a background thread for
 * PosListFragment. When Pos.isAllPosLoaded() is true it reads all records, otherwise only those
 * loaded in the current session, each through the filter type and id set before the loader starts.
 * Each row becomes a PosListItem with its full Pos fetched through PosDao, and the list is sorted
 * by PosDistanceComparator. While started, it listens for POSES_CHANGED, MAP_BOUNDS_CHANGED and
 * location updates, and each one marks content as changed so a new load follows. onReset removes
 * these listeners and drops the cached result.
 */
package com.TalraNo.Views.MainScreen.Map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Database.PosDao;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Pos;
import com.TalraNo.Model.Pos.FilteringType;
import com.TalraNo.Model.Pos.PosListItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

public class PosListLoader extends AsyncTaskLoader<ArrayList<Pos.PosListItem>> implements EventListener, Observer {

    private static final String TAG = "PosListLoader(!@#)";
    private static final boolean DEBUG = false;

    /**
     * Holds the last result so onStartLoading can hand it back at once without querying again.
     */
    private ArrayList<Pos.PosListItem> currentData;
    /**
     * filteringType stays null unless setFilteringType is called before the load; PosListFragment
     * always sets both fields.
     */
    private FilteringType filteringType;
    private int filteringObjectId;

    private EventManager eventManager;
    private TalraNoLocationManager locationManager;

    public PosListLoader(Context context) {
        super(context);
        eventManager = EventManager.getInstance();
        locationManager= TalraNoLocationManager.getInstance();
    }

    public void setFilteringObjectId(int filteringObjectId) {
        this.filteringObjectId = filteringObjectId;
    }

    public void setFilteringType(FilteringType filteringType) {
        this.filteringType = filteringType;
    }

    @Override
    public ArrayList<PosListItem> loadInBackground() {
        // The database and DAO are fetched on the background thread; a SQLException from the DAO
        // becomes a RuntimeException.
        SQLiteDatabase db = HelperFactory.getHelper()
                .getReadableDatabase();

        PosDao posDao;
        try {
            posDao = HelperFactory.getHelper().getPosDao();
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        ArrayList<Pos.PosListItem> data = new ArrayList<Pos.PosListItem>();

        Cursor c;

        if (Pos.isAllPosLoaded()) {
            c = Pos.getAllPosCursor(db, filteringType, filteringObjectId);
        } else {
            c = Pos.getPosLoadedInCurrentSession(db, filteringType, filteringObjectId);
        }

        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list, not null, is returned.
        c.moveToFirst();

        Pos.PosListItem posListItem;

        while (!c.isAfterLast()) {
            // Checked on every row so a reset loader stops early; it closes the cursor and returns
            // null.
            if (isReset()) {
                data = null;
                c.close();
                return data;
            }

            posListItem = new PosListItem();
            posListItem.id = c.getInt(c.getColumnIndex("_id"));
            // Any positive count in offersExistFlag counts as true.
            posListItem.offersExist = c.getInt(c.getColumnIndex("offersExistFlag")) > 0;

            posListItem.latitude = c.getFloat(c.getColumnIndex("latitude"));
            posListItem.longitude = c.getFloat(c.getColumnIndex("longitude"));
            posListItem.address = c.getString(c.getColumnIndex("address"));
            posListItem.brandServerId = c.getInt(c.getColumnIndex("serverId"));

            posListItem.brandLogo = c.getString(c.getColumnIndex("logo"));
            posListItem.brandName = c.getString(c.getColumnIndex("name"));

            try {
                // Runs before the DAO read for the same id; a SQLException from either call ends
                // the whole load as a RuntimeException.
                Pos.parseRemainingDataIfNecessary(posListItem.id);

                posListItem.pos = posDao.queryForId(posListItem.id);

            } catch (SQLException e) {
                throw new RuntimeException("SQLException: " + e.getMessage());
            }

            data.add(posListItem);

            c.moveToNext();
        }

        // Sorting holds the location manager's monitor, so it never overlaps other code that is
        // synchronized on that same instance.
        synchronized (TalraNoLocationManager.getInstance()) {
            Collections.sort(data, new PosDistanceComparator());
        }

        c.close();

        return data;
    }

    @Override
    protected void onStartLoading() {
        eventManager.obtain(EventType.POSES_CHANGED).addListener(this);
        eventManager.obtain(EventType.MAP_BOUNDS_CHANGED).addListener(this);
        locationManager.addObserver(this);

        // A cached result is redelivered first. A missing result, or a change seen while stopped,
        // forces a load.
        if (currentData != null) {
            deliverResult(currentData);
        }
        // Example: a cached list is delivered first; if an event arrived while the loader was
        // stopped, takeContentChanged returns true and a fresh load follows.
        if (takeContentChanged() || currentData == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(ArrayList<Pos.PosListItem> data) {
        // The result is cached even while stopped, so the next start can deliver it.
        currentData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onCanceled(ArrayList<Pos.PosListItem> data) {
        // The result of a canceled load is still kept as currentData and delivered if the loader
        // is started.
        deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        eventManager.obtain(EventType.POSES_CHANGED).removeListener(this);
        eventManager.obtain(EventType.MAP_BOUNDS_CHANGED).removeListener(this);
        locationManager.deleteObserver(this);

        // Clearing the cache makes the next onStartLoading force a new load.
        currentData = null;
    }

    @Override
    public void onEventFired(EventType type, Object data) {
        // While started, onContentChanged forces a load; while stopped, it sets the flag that
        // onStartLoading reads through takeContentChanged.
        onContentChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Location updates reach the loader through java.util.Observer and are handled like the
        // events above.
        onContentChanged();
    }
}
