/*
 * Tests the "nearby" screen under Robolectric against the in-process Backend: marker icons and the
 * info window, the point-of-sale screen and its links, the list sorted by distance, the brand
 * filter header, the light refresh after the device moves, and loading and dropping points on a
 * camera move. nearby() is the shared start: launch, set the device position with locate, tap the
 * tab and wait for markers. container and map reach the fragments by tag. serverPosIn and marker
 * tie server points to markers by coordinates, and count tallies exact API requests in
 * Backend.paths.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.LightPosManager.LightPosManager;
import com.TalraNo.Model.Pos;
import com.TalraNo.Views.FeedbackActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.MainScreen.Map.TalraNoMapFragment3;
import com.TalraNo.Views.PosActivity;
import com.TalraNo.Views.Widgets.TabBar.UberTabView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;
import server.Obj;

/**
 * Tests share the app's singletons within one process, which is why locate has to work around a
 * fix left by an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /** Where the device is: the first point of sale of the catalogue. */
    static final double LAT = 55.7539, LNG = 37.6208;

    /** The device reports a network fix; waits until the app holds it. */
    static void locate(double lat, double lng) throws Exception {
        // A network fix with 20 m accuracy, stamped with the current wall clock.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        // The location service bound by the first start in this process listens to its own manager.
        Object service = field(com.TalraNo.Location.TalraNoLocationManager.getInstance(), "locationService");
        LocationManager manager = (LocationManager) field(service, "locationManager");
        // The manager drops a fix older than the last one, which an earlier test's clock may have set later.
        Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The fix takes the later of the current elapsed clock and the last fix's. For example, if
        // an earlier test left a last fix at 90 s while the clock now reads 60 s, the new fix gets
        // 90 s and is not dropped as older.
        l.setElapsedRealtimeNanos(Math.max(SystemClock.elapsedRealtimeNanos(), last == null ? 0 : last.getElapsedRealtimeNanos()));
        // repeated until the app holds it, as the service may register its listener only now
        Start.waitFor(() -> {
            // The fix is sent again on every poll until the app's current latitude equals lat
            // exactly.
            shadowOf(manager).simulateLocation(l);
            return com.TalraNo.Location.TalraNoLocationManager.getInstance().getCurrentLocation().getLatitude() == lat;
        });
    }

    /**
     * Reads a private field by reflection. getDeclaredField looks only in the object's own class,
     * not its superclasses, and throws if the name is absent.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Launches the app where the device is, taps the "nearby" tab and waits for the markers. */
    static MainActivity nearby() throws Exception {
        MainActivity main = Start.launch();
        locate(LAT, LNG);
        // A down and an up event at the same point, 50 ms apart, make a tap on the tab's own touch
        // handling.
        long t = SystemClock.uptimeMillis();
        UberTabView tab = (UberTabView) find(main.getWindow().getDecorView(), "Рядом");
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The wait ends only when the marker list is non-empty and no requests are in flight.
        Start.waitFor(() -> Start.requestsIdle() && map(main).getMarkers().size() > 0);
        return main;
    }

    /**
     * findViewsWithText matches views whose text contains the string, ignoring case; the first one
     * on screen is returned, and none is an AssertionError.
     */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown()) return v;
        throw new AssertionError("not shown: " + text);
    }

    static Fragment container(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("PosListContainerFragment");
    }

    static GoogleMap map(MainActivity main) {
        return ((TalraNoMapFragment3) container(main).getChildFragmentManager().findFragmentByTag("TalraNoMapFragment3")).getMap();
    }

    /** Server points of sale inside the bounds. */
    static List<Obj> serverPosIn(LatLngBounds b) {
        List<Obj> l = new ArrayList<>();
        for (Obj p : Backend.pos.values()) {
            double lat = ((Number) p.get("latitude")).doubleValue(), lng = ((Number) p.get("longitude")).doubleValue();
            if (lat > b.southwest.latitude && lat < b.northeast.latitude && lng > b.southwest.longitude && lng < b.northeast.longitude) l.add(p);
        }
        return l;
    }

    /**
     * Finds the marker within 1e-4 degrees of the point on both axes. A second match fails the
     * test, and none returns null.
     */
    static Marker marker(GoogleMap gm, Obj p) {
        Marker found = null;
        for (Marker m : gm.getMarkers()) {
            if (Math.abs(m.getPosition().latitude - ((Number) p.get("latitude")).doubleValue()) < 1e-4
                    && Math.abs(m.getPosition().longitude - ((Number) p.get("longitude")).doubleValue()) < 1e-4) {
                assertNull("one marker per point " + p.get("id"), found);
                found = m;
            }
        }
        return found;
    }

    /**
     * The icon's resource entry name, such as "pos_red_small", so tests can compare icons by name.
     */
    static String icon(Marker m) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(m.getIcon().getResourceId());
    }

    /** An intent the app started for an activity already on the stack, as Android hands it over. */
    static void deliver(MainActivity main, Intent intent) throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnNewIntent(main, intent);
        in.callActivityOnResume(main);
        // Waits for requests the new intent set off before the test checks the screen.
        Start.waitFor(() -> Start.requestsIdle());
    }

    @Test
    public void mapMarkersInfoWindowAndPosDetails() throws Exception {
        Backend.start();
        Backend.offers.remove(100003); // the pharmacy's points have no offer now: blue markers
        MainActivity main = nearby();
        GoogleMap gm = map(main);
        List<Obj> visible = serverPosIn(gm.getProjection().getVisibleRegion().latLngBounds);
        assertTrue(visible.size() >= 3);
        // Exactly one marker for each server point in the visible region.
        assertEquals(visible.size(), gm.getMarkers().size());
        for (Obj p : visible) {
            // Points that carry brand 3 are expected with the small blue icon and all others with
            // the small red one.
            boolean offers = !((List<?>) p.get("brandIds")).contains(3);
            assertEquals(offers ? "pos_red_small" : "pos_blue_small", icon(marker(gm, p)));
        }

        Obj first = Backend.pos.get(1);
        // At zoom 16 around the device, the first point's marker must switch to the full-size
        // "pos_red" icon.
        gm.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 16));
        Start.waitFor(() -> "pos_red".equals(icon(marker(gm, first))));

        // Tap: the info window shows, then the brand logo once it is downloaded.
        gm.clickMarker(marker(gm, first));
        View mapView = container(main).getChildFragmentManager().findFragmentByTag("TalraNoMapFragment3").getView();
        // waitFor hands back the logo view once the info window contains one; the logo must then
        // have a drawable and have been fetched from the server.
        View logo = Start.waitFor(() -> mapView.findViewById(R.id.brandLogo));
        assertNotNull(((android.widget.ImageView) logo).getDrawable());
        assertTrue(Backend.paths.contains(Backend.IMG + "/m/brand/1.png"));

        ((View) logo.getParent()).performClick();
        PosActivity pos = Start.follow(PosActivity.class);
        assertEquals(1, pos.getIntent().getIntExtra("POS_ID", 0));
        assertEquals(1, pos.getIntent().getIntExtra("BRAND_SERVER_ID", 0));
        String shown = Start.screen(pos);
        // The distance reads 0 metres because the device stands on the first point's coordinates.
        for (String s : new String[] {"Кофейня Зерно", "Красная пл., 3", "касса: +74950000001", "0 " + pos.getString(R.string.METERS_ABBREVIATION),
                "Кофе −20% до полудня"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }

        // It leads to the feedback form for this point and back to it on the map.
        pos.findViewById(R.id.posFeedbackButton).performClick();
        Intent feedback = shadowOf(pos).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(1, feedback.getIntExtra(FeedbackActivity.POS_ID, 0));
        assertEquals(1, feedback.getIntExtra(FeedbackActivity.BRAND_ID, 0));
        // The camera is moved away first, so the show-on-map step below must bring it back to LAT
        // at zoom 15.
        gm.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8, 37.7), 16));
        pos.findViewById(R.id.posShowOnMapButton).performClick();
        Intent back = shadowOf(pos).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        deliver(main, back);
        assertEquals(LAT, gm.getCameraPosition().target.latitude, 1e-3);
        assertEquals(15, gm.getCameraPosition().zoom, 0);
        Start.waitFor(() -> marker(gm, first) != null);
    }

    @Test
    public void listSortedByDistanceOpensDetails() throws Exception {
        MainActivity main = nearby();
        find(container(main).getView(), main.getString(R.string.lt_as_list)).performClick();
        ListView list = (ListView) container(main).getChildFragmentManager().findFragmentByTag("PosListFragment").getView().findViewById(android.R.id.list);
        // The adapter holds one row per point at positions 1 to size, plus two more rows, hence
        // size + 2.
        Start.waitFor(() -> list.isShown() && list.getAdapter().getCount() == Backend.pos.size() + 2);
        // Distances from the device must not decrease down the list; last starts at -1 so the
        // first row always passes.
        float last = -1;
        for (int i = 1; i <= Backend.pos.size(); i++) {
            Pos.PosListItem item = (Pos.PosListItem) list.getItemAtPosition(i);
            Obj p = Backend.pos.get(item.id);
            float d = metres(LAT, LNG, ((Number) p.get("latitude")).doubleValue(), ((Number) p.get("longitude")).doubleValue());
            assertTrue(d >= last);
            last = d;
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            String shown = texts(row);
            // Each row must show the address, the formatted distance, the work time and the brand
            // name, and its offer icon must be visible exactly when the item has offers.
            assertTrue(shown, shown.contains((String) p.get("address")) && shown.contains(Utils.getFormattedDistance(main, Pos.getDistance(item.latitude, item.longitude)))
                    && shown.contains(item.pos.getWorkTimeForList()) && shown.contains(item.brandName));
            assertEquals(item.offersExist, row.findViewById(R.id.offerIcon).getVisibility() == View.VISIBLE);
        }
        Pos.PosListItem third = (Pos.PosListItem) list.getItemAtPosition(3);
        // The click passes a null view, using only the position and the item id.
        list.performItemClick(null, 3, third.id);
        PosActivity pos = Start.follow(PosActivity.class);
        assertEquals(third.id, pos.getIntent().getIntExtra("POS_ID", 0));
        assertTrue(Start.screen(pos).contains((String) Backend.pos.get(third.id).get("address")));
    }

    @Test
    public void brandFilterWithHeader() throws Exception {
        MainActivity main = nearby();
        GoogleMap gm = map(main);
        // Filtering by brand 3 with the reset flag, delivered as a new intent, must leave exactly
        // the markers of points 4 and 5.
        Intent filter = new Intent(main, MainActivity.class).putExtra(MainActivity.POS_CARD_BRAND_SERVER_ID, 3)
                .putExtra(MainActivity.RESET_POSES_SHOWN_FLAG, true);
        deliver(main, filter);
        TextView header = (TextView) container(main).getView().findViewById(R.id.nearByDescription);
        assertTrue(header.getText().toString().contains("Аптека Здоровье"));
        Start.waitFor(() -> gm.getMarkers().size() == 2 && marker(gm, Backend.pos.get(4)) != null && marker(gm, Backend.pos.get(5)) != null);
        // The close icon in the header drops the filter: every point again.
        ((android.text.Spanned) header.getText()).getSpans(0, header.length(), android.text.style.ClickableSpan.class)[0].onClick(header);
        assertEquals(main.getString(R.string.nearby_description_all), header.getText().toString());
        Start.waitFor(() -> gm.getMarkers().size() == serverPosIn(gm.getProjection().getVisibleRegion().latLngBounds).size());
        assertEquals(5, gm.getMarkers().size());
    }

    /**
     * Location.distanceBetween writes the distance in metres into d[0].
     */
    static float metres(double lat1, double lng1, double lat2, double lng2) {
        float[] d = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, d);
        return d[0];
    }

    /**
     * Joins texts depth-first, each followed by a newline. A TextView, including subclasses such
     * as buttons, ends the descent.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void lightRefreshAfterDisplacement() throws Exception {
        nearby();
        // Counts light-list requests before the move, so the asserts below only see new ones.
        int before = count("/pos/lightList");
        locate(LAT + 0.01, LNG); // 1.1 km north; a device repeats its fix
        locate(LAT + 0.01, LNG);
        // The move must cause exactly one more request. Its result links entity 100001 in the
        // local join table to points 1 and 2, read in id order.
        Start.waitFor(() -> count("/pos/lightList") == before + 1 && Start.requestsIdle());
        Cursor c = HelperFactory.getHelper().getReadableDatabase().rawQuery(
                "SELECT lightPosId FROM LightPos2LightPosEntity WHERE lightPosEntityId = 100001 ORDER BY lightPosId", null);
        List<Integer> ids = new ArrayList<>();
        while (c.moveToNext()) ids.add(c.getInt(0));
        c.close();
        assertEquals(java.util.Arrays.asList(1, 2), ids);
        // At most one a minute: a further displacement waits for the minute to pass.
        locate(LAT + 0.02, LNG);
        locate(LAT + 0.02, LNG);
        Start.waitFor(() -> field(LightPosManager.getInstance(), "routineDeferred"));
        assertEquals(before + 1, count("/pos/lightList"));
        // Moving the main looper on 61 s passes the one-minute limit, and the deferred request is
        // then sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Start.waitFor(() -> count("/pos/lightList") == before + 2);
    }

    @Test
    public void cameraMoveLoadsMoreAndDropsOutdatedPoints() throws Exception {
        MainActivity main = nearby();
        GoogleMap gm = map(main);
        // Point 3 is removed from the server, and point 6 is added as a copy of point 4 at new
        // coordinates and address. Point 3 must still be in the local database before the camera
        // move.
        Obj gone = Backend.pos.remove(3);
        Obj added = new Obj();
        added.putAll(Backend.pos.get(4));
        added.put("id", 6);
        added.put("latitude", 55.770);
        added.put("longitude", 37.600);
        added.put("address", "ул. Новая, 6");
        Backend.pos.put(6, added);
        assertNotNull(HelperFactory.getHelper().getPosDao().queryForId(3));

        // Clearing the loaded flag makes the next camera move load the list again.
        Pos.clearAllPosesLoadedFlag();
        int requests = count("/pos/list");
        gm.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 12));
        // After the reload, point 3 is gone locally and point 6 is stored. With at least two list
        // requests made, the local count is 5: five points, less 3, plus 6.
        Start.waitFor(() -> Pos.isAllPosLoaded() && HelperFactory.getHelper().getPosDao().queryForId(3) == null);
        assertTrue(count("/pos/list") >= requests + 2);
        assertEquals("ул. Новая, 6", HelperFactory.getHelper().getPosDao().queryForId(6).getAddress());
        assertEquals(5, HelperFactory.getHelper().getPosDao().countOf());
        // A second move redraws the markers: point 6 gains one and point 3 has none.
        gm.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 12));
        Start.waitFor(() -> marker(gm, added) != null && marker(gm, gone) == null);
    }

    /**
     * Counts requests whose path equals API + path exactly, holding the lock on Backend.paths
     * while it iterates.
     */
    static int count(String path) {
        int n = 0;
        synchronized (Backend.paths) {
            for (String p : Backend.paths) if (p.equals(Backend.API + path)) n++;
        }
        return n;
    }
}
