/*
 * Drives the whole app under Robolectric against the Backend of the server package, whose recorded
 * request paths, customer records and report lists serve as the evidence. Each test starts with
 * Start.launch and reads the app's side through UserInfo, PCPreferences, Settings and the DAOs of
 * HelperFactory. It then compares that with Backend's maps and lists. The foreground and location
 * tests reach private fields by reflection, because singletons such as AppModeManager and
 * TalraNoLocationManager outlive each test's application. A test that takes data out of Backend
 * puts it back, so later tests in the same process see the full server lists.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.TalraNo.Common.AppModeManager;
import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Location.DisplacementDetector;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Brand;
import com.TalraNo.Views.MainScreen.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;
import server.Obj;

/** The first sync, the foreground refresh, location, the brand list and error reports. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Position of the first request to the action in Backend.paths, or -1 when it never went out;
     * comparing two positions checks the order requests were sent in.
     */
    private static int first(String action) {
        return Backend.paths.indexOf(Backend.API + action);
    }

    /**
     * The server-side customer record of the session whose token the app currently holds; the
     * tests edit it to change what the next sync returns.
     */
    private static Obj me() {
        return Backend.customers.get(Backend.sessions.get(UserInfo.getToken()));
    }

    /**
     * The first launch must authenticate before any other request and call /init before each list
     * action, and the local tables must then hold exactly as many rows as the server lists.
     */
    @Test
    public void firstSyncOrdersActionsAndStoresInit() throws Exception {
        Start.launch();
        assertEquals(Backend.API + "/auth", Backend.paths.get(0));
        for (String a : new String[] {"/card/list", "/offer/list", "/feedback/surveyList", "/form", "/brand/list"}) {
            // The action is the assertion message, so a failure names the list that went out too
            // early.
            assertTrue(a, first("/init") < first(a));
        }
        assertNotNull(me());
        assertEquals(100, UserInfo.getBonusBalance());
        assertEquals(Backend.config.get("appSharingText"), PCPreferences.getConfigSharingText());
        assertEquals(Backend.categories.size(), HelperFactory.getHelper().getBrandCategoryDao().countOf());
        assertEquals(Backend.brands.size(), HelperFactory.getHelper().getBrandDao().countOf());
        assertEquals(Backend.offers.size(), HelperFactory.getHelper().getOfferDao().countOf());

        // the server now holds personal data, other settings and another balance: the next start takes them
        me().put("bonusBalance", 250);
        ((Obj) me().get("form")).put("1", "Анна");
        ((Obj) me().get("form")).put("2", "anna@example.com");
        ((Obj) me().get("form")).put("3", "01.02.1990");
        ((Obj) me().get("settings")).put("notifyAboutNewOffers", false);
        // The relaunch must send exactly one more /init, and that single call is what carries the
        // new form, settings and balance into local storage.
        int inits = AccountTest.count("/init");
        Start.launch();
        assertEquals(inits + 1, AccountTest.count("/init"));
        assertEquals(250, UserInfo.getBonusBalance());
        assertEquals("Анна", PCPreferences.getUserName());
        assertEquals("anna@example.com", PCPreferences.getUserEmail());
        // The birthday is stored as milliseconds; read back in the default time zone, "01.02.1990"
        // must give year 1990 and month February, which shows the form's date is read day first.
        java.util.Calendar birthday = java.util.Calendar.getInstance();
        birthday.setTimeInMillis(PCPreferences.getBirthday());
        assertEquals(1990, birthday.get(java.util.Calendar.YEAR));
        assertEquals(java.util.Calendar.FEBRUARY, birthday.get(java.util.Calendar.MONTH));
        // Only notifyAboutNewOffers was turned off on the server, so the new-offers flag goes
        // false while the near-offers flag keeps its value.
        assertFalse(Settings.isNewNotifyAction());
        assertTrue(Settings.isNearNotifyAction());
    }

    @Test
    public void returnToForegroundRefreshesLists() throws Exception {
        MainActivity main = Start.launch();
        // One offer is removed from the server first, so the final count proves stale local offers
        // are deleted, not only that new ones are added.
        Obj gone = Backend.offers.remove(Backend.offers.keySet().iterator().next());
        int cards = AccountTest.count("/card/list"), offers = AccountTest.count("/offer/list"), surveys = AccountTest.count("/feedback/surveyList");
        // the screens of earlier launches in this process never paused: only this one shows
        java.lang.reflect.Field shown = AppModeManager.class.getDeclaredField("activityCounter");
        shown.setAccessible(true);
        // With the counter at 1, the single pause below leaves no screen visible, which is what
        // lets background mode begin.
        shown.setInt(AppModeManager.getInstance(), 1);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // the app counts as in background after 1.5 s without a visible screen
        Start.waitFor(() -> AppModeManager.getInstance().isBackgroundMode());
        // The resume comes only after background mode was reached, so the app sees a return from
        // the background rather than a brief pause.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Seeing more list requests is not enough; requestsIdle is also awaited so that the offer
        // table is written before it is counted.
        Start.waitFor(() -> AccountTest.count("/card/list") > cards && AccountTest.count("/offer/list") > offers
                && AccountTest.count("/feedback/surveyList") > surveys && Start.requestsIdle());
        assertEquals(Backend.offers.size(), HelperFactory.getHelper().getOfferDao().countOf());
        // Puts the removed offer back under its id, so later tests in the process see the full
        // server list.
        Backend.offers.put((Integer) gone.get("id"), gone);
    }

    @Test
    public void locationTracking() throws Exception {
        MainActivity main = Start.launch();
        // Permissions are granted only after launch, and the wait below gives the tracker time to
        // connect with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TalraNoLocationManager tracker = TalraNoLocationManager.getInstance();
        Start.waitFor(tracker::isConnected);
        // The LocationManager behind the tracker's own service, so that simulated fixes reach the
        // listener the app registered.
        LocationManager lm = (LocationManager) field(field(tracker, "locationService"), "locationManager");
        DisplacementDetector detector = new DisplacementDetector();
        List<Location> moves = new ArrayList<>();
        // Records the tracker's location at each displacement the detector reports, so
        // moves.size() counts displacements.
        detector.addObserver((o, arg) -> moves.add(tracker.getCurrentLocation()));

        // a rough network fix while the screen shows: GPS is asked for
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 55.70, 37.60, 500));
        // Idling the main looper delivers the fix to the listeners before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55.70, tracker.getCurrentLocation().getLatitude(), 1e-6);
        assertEquals(55.70, detector.getLatitude(), 1e-6);
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // an accurate fix 1 km away: a displacement, and GPS is let go
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.709, 37.60, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, moves.size());
        assertEquals(55.709, moves.get(0).getLatitude(), 1e-6);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // a few metres further is no displacement
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 55.7091, 37.60, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, moves.size());

        // 3 s after the screen leaves, the last location is cached
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Four seconds covers the 3 s delay with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The cached coordinates are compared as floats, hence the looser 1e-4 tolerance.
        assertEquals(55.7091f, UserInfo.getCachedLatitude(), 1e-4);
        assertEquals(37.60f, UserInfo.getCachedLongitude(), 1e-4);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    /** The singletons outlive a test's application: reads what the app's service really listens on. */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * A fix from the given provider with the given accuracy in metres, stamped with the current
     * time.
     */
    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void errorReportsReachServer() throws Exception {
        Start.launch();
        // The details go out with more text added after a blank line, which is why the check below
        // uses startsWith on "cardId=5\n\n".
        com.TalraNo.Common.Utils.sendLogicError("Card without brand", "cardId=5");
        Start.waitFor(() -> !Backend.logicErrors.isEmpty());
        Obj report = (Obj) Backend.logicErrors.get(0);
        assertEquals("Card without brand", report.get("message"));
        assertTrue(((String) report.get("details")).startsWith("cardId=5\n\n"));
        assertEquals(me().get("id"), report.get("customer"));
        // Once the report has reached the server, the send queue must drain: no ReportLogicError
        // row may stay in its action table.
        Start.waitFor(Start::requestsIdle);
        assertEquals(0, HelperFactory.getHelper().getApiActionDao(
                com.TalraNo.NetClient.Actions.ReportLogicError.class).countOf());

        // Reports the exception through ACRA without crashing the app; it must arrive in Backend's
        // crash reports.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("sync broke"));
        Start.waitFor(() -> !Backend.crashReports.isEmpty());
        // The crash report arrives URL-encoded, so it is decoded before the exception message is
        // searched for.
        assertTrue(java.net.URLDecoder.decode(Backend.crashReports.get(0), "UTF-8").contains("sync broke"));
    }
}
