/*
 * Shared test harness plus a smoke test. pointAppAtServer starts the local Backend and redirects
 * the app's Config, the debug DataProvider and ACRA to it; launch then builds SplashScreen from a
 * launcher intent, follows the activity it starts to MainActivity and waits until the first sync
 * is done. waitFor is the polling loop every test uses: it turns the main looper while the pool's
 * and server's threads run, and returns the condition's value. The start test prints the shown
 * screen and server log and checks the sync's paths and offer count.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.SplashScreen;
import com.TalraNo.Views.Test.DataProvider;

import java.util.concurrent.Callable;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;

/**
 * The start: Robolectric is the device. Starts the backend replacement on loopback, points the
 * app's settings at it, launches SplashScreen as the launcher does and follows it to MainActivity
 * until the first sync has been answered. Run with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the server and points the app (and ACRA, and the debug screen) at it. */
    public static String pointAppAtServer() throws Exception {
        // The server's base URL; the API and image prefixes are appended for each setting.
        String url = Backend.start();
        Config.setHost(url);
        Config.setBaseUrl(url + Backend.API);
        Config.setImagesBaseUrl(url + Backend.IMG);
        DataProvider.baseUri = url + Backend.IMG + "/m";
        ACRA.getConfig().setFormUri(url + "/acra");
        return url;
    }

    /** Launches the app from its launcher activity and waits for the first sync. */
    public static MainActivity launch() throws Exception {
        pointAppAtServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
        // setup runs the activity through create, start and resume.
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        MainActivity main = follow(MainActivity.class);
        // The sync counts as done only when /form has been requested and the pool is empty, so the
        // reply has also been handled.
        waitFor(() -> Backend.paths.contains(Backend.API + "/form") && requestsIdle());
        return main;
    }

    /** Builds the next activity the app started, when it is of the given class. */
    public static <T extends Activity> T follow(Class<T> cls) throws Exception {
        // Intents for other classes, or with no component, are consumed and dropped while
        // searching; waitFor keeps polling until a match appears.
        Intent next = waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (i != null && !cls.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return i;
        });
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Queues the app's action and waits until the server has answered its path and the app has handled the reply. */
    public static void answered(ApiActionStub action, String path) throws Exception {
        // Baseline first, so the wait sees only the request made for this action.
        int before = AccountTest.count(path);
        com.TalraNo.RequestPoolManager.RequestPoolManager.getInstance().executeAction(action);
        waitFor(() -> AccountTest.count(path) > before && requestsIdle());
    }

    /** True when the request pool holds no action. */
    public static boolean requestsIdle() {
        return com.TalraNo.RequestPoolManager.RequestPoolManager.getInstance().isEmpty();
    }

    /** Runs the main looper, with the pool's and the server's threads going on, until the condition holds. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // Gives up after 60 s with an AssertionError.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Success is any non-null value other than Boolean.FALSE, so callers can wait for an
            // Intent or a String and get it back; a true condition returns true.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
            // Advancing the looper's clock 100 ms lets delayed posts come due between checks.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        throw new AssertionError("timed out waiting");
    }

    /** The texts of the views that show, in screen order. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty texts are kept, one per line, in depth-first view order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        // The first offer's promoTitle on the server, which must show on screen once the offer
        // list's loader has run.
        String title = (String) Backend.offers.values().iterator().next().get("promoTitle");
        // the offer list's loader fills the screen after the sync
        String shown = waitFor(() -> screen(main).contains(title) ? screen(main) : null);
        System.out.println("== screen ==\n" + shown);
        System.out.println("== server answered ==\n" + String.join("\n", Backend.paths));
        for (String action : new String[] {"/auth", "/init", "/card/list", "/offer/list", "/feedback/surveyList", "/form"}) {
            assertTrue(action, Backend.paths.contains(Backend.API + action));
        }
        // The app's offer table must hold exactly as many offers as the server.
        assertEquals(Backend.offers.size(), com.TalraNo.Database.HelperFactory.getHelper().getOfferDao().countOf());
        assertTrue(shown.contains(title));
    }
}
