/*
 * Exercises the app's request pool against the in-process backend: each test launches the app with
 * Start.launch, switches the simulated network, queues actions through RequestPoolManager, then
 * reads Backend.paths (the server's log of answered paths) and the app's database to see what went
 * out, in which order and what is still stored. The helpers all read that shared state: count
 * scans the path log, rows counts the stored actions of one class, and me finds the logged-in
 * customer through the app's token. Because the pool and the server run on their own threads,
 * every check either polls with Start.waitFor or watches for silence with assertNothingSentFor.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.NetClient.Actions.CardList;
import com.TalraNo.NetClient.Actions.FeedbackReceive;
import com.TalraNo.NetClient.Actions.Form;
import com.TalraNo.NetClient.Actions.FormSave;
import com.TalraNo.NetClient.Actions.OfferList;
import com.TalraNo.RequestPoolManager.RequestPoolManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;
import server.Obj;

/** The request pool's order, offline parking, retries, failures and persistence. */
@RunWith(RobolectricTestRunner.class)
public class RequestPoolTest {

    /**
     * Full paths exactly as the backend logs them; count compares with equals, so the API prefix
     * must be included.
     */
    private static final String CARDS = Backend.API + "/card/list";
    private static final String FORM = Backend.API + "/form";
    private static final String FORM_SAVE = Backend.API + "/form/save";
    private static final String FEEDBACK = Backend.API + "/feedback/receive";

    /**
     * Holds the log's lock while scanning, so a server thread appending at the same time cannot
     * upset the loop; a log holding CARDS twice and FORM once gives 2 for CARDS.
     */
    private static int count(String path) {
        synchronized (Backend.paths) {
            int n = 0;
            for (String p : Backend.paths) if (p.equals(path)) n++;
            return n;
        }
    }

    /** Switches the device's network; with broadcast, the system tells the app as it would. */
    static void network(boolean on, boolean broadcast) {
        // Offline is modelled by a null active network, so the pool sees no connection when it
        // checks.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo built through Robolectric's shadow, used as the active
        // network when on is true.
        NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
        // Without the broadcast, receivers registered for connectivity changes never hear of the
        // switch, which the retry test uses to drop the network unannounced.
        if (broadcast) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so receivers on the main thread have handled the broadcast before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the pool's and the server's threads work for a while, then checks nothing was sent. */
    private static void assertNothingSentFor(long ms) throws Exception {
        // Snapshot of the log length; anything appended after it fails the check, and the
        // assertion message lists those new paths.
        int before = Backend.paths.size();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Advancing the looper's clock 100 ms per round lets delayed posts such as retry
            // timers come due, while the real sleep gives the pool and server threads time to act.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Backend.paths.subList(before, Backend.paths.size()).toString(), before, Backend.paths.size());
    }

    private static FormSave formSave(String name) {
        FormSave save = new FormSave();
        // The saved value sits under field id 1, which the tests read back from the customer's
        // form under key "1"; the name is inserted raw, so it must not contain a quote.
        save.setJsonData("{\"fields\":[{\"id\":1,\"value\":\"" + name + "\"}]}");
        return save;
    }

    private static FeedbackReceive feedback(String message) {
        FeedbackReceive f = new FeedbackReceive();
        f.setMessage(message);
        return f;
    }

    private static long rows(Class<?> action) throws Exception {
        // A row in an action's table means that action is stored and still waiting; success or a
        // dropped request brings the count back to 0.
        return HelperFactory.getHelper().getApiActionDao(action).countOf();
    }

    private static Obj me() {
        return Backend.customers.get(Backend.sessions.get(UserInfo.getToken()));
    }

    /** As at a process start: the pool the app builds anew from its database. */
    private static void restartPool() throws Exception {
        // Clearing the in-memory pool first means only database rows carry over; the tests rely on
        // this leaving FormSave rows in place, since the rebuilt pool must still deliver them.
        RequestPoolManager.getInstance().getPool().clearPool();
        java.lang.reflect.Field instance = RequestPoolManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static singleton field makes the next getInstance build a fresh manager, as
        // a new process would.
        instance.set(null, null);
        RequestPoolManager.getInstance();
    }

    @Test
    public void offlineActionsWaitAndGoInTransitionOrder() throws Exception {
        Start.launch();
        // Going offline with the broadcast before queuing, so all three actions are held back.
        network(false, true);
        int start = Backend.paths.size();
        RequestPoolManager pool = RequestPoolManager.getInstance();
        pool.executeAction(new CardList());
        pool.executeAction(new Form());
        pool.executeAction(formSave("Пётр"));
        // The FormSave row appears only once the pool has stored it; CardList and Form leave no
        // row, so silence is checked separately.
        Start.waitFor(() -> rows(FormSave.class) == 1);
        assertNothingSentFor(1000);

        network(true, true);
        // lastIndexOf at or after start ensures both reads were sent after going back online, not
        // during the launch sync.
        Start.waitFor(() -> Backend.paths.lastIndexOf(CARDS) >= start && Backend.paths.lastIndexOf(FORM) >= start
                && Start.requestsIdle());
        List<String> sent = new ArrayList<>(Backend.paths.subList(start, Backend.paths.size()));
        assertTrue(sent.toString(), sent.indexOf(FORM_SAVE) >= 0);
        // Although queued last, FormSave reaches the server before Form and CardList, so the form
        // fetched afterwards already holds the saved value.
        assertTrue(sent.toString(), sent.indexOf(FORM_SAVE) < sent.indexOf(FORM));
        assertTrue(sent.toString(), sent.indexOf(FORM_SAVE) < sent.indexOf(CARDS));
        assertEquals("Пётр", ((Obj) me().get("form")).get("1"));
        // A delivered persistent action has its row removed.
        assertEquals(0, rows(FormSave.class));
    }

    @Test
    public void retriesFailedOrBlankRepliesAndGivesUpOn400() throws Exception {
        Start.launch();
        // Baselines, since the launch sync has already requested both paths.
        int cards = count(CARDS), offers = count(Backend.API + "/offer/list");
        // Each failOnce entry makes the next request to that path answer once with the given
        // status; the wait below shows a 200 entry is still retried.
        Backend.failOnce.put(CARDS, 503);
        Backend.failOnce.put(Backend.API + "/offer/list", 200);
        RequestPoolManager.getInstance().executeAction(new CardList());
        RequestPoolManager.getInstance().executeAction(new OfferList());
        // Two requests per path: the failed first attempt and one retry.
        Start.waitFor(() -> count(CARDS) == cards + 2 && count(Backend.API + "/offer/list") == offers + 2
                && Start.requestsIdle());
        // After the retry the app's offer table holds every offer the server has.
        assertEquals(Backend.offers.size(), HelperFactory.getHelper().getOfferDao().countOf());

        // 400: no retry, and the persistent action is dropped with its row
        Backend.failOnce.put(FORM_SAVE, 400);
        int saves = count(FORM_SAVE);
        RequestPoolManager.getInstance().executeAction(formSave("Ира"));
        // Exactly one FORM_SAVE request: a 400 reply is not retried.
        Start.waitFor(() -> count(FORM_SAVE) == saves + 1 && Start.requestsIdle());
        assertNothingSentFor(500);
        assertEquals(0, rows(FormSave.class));
        // The server never stored the rejected value, yet the row is gone.
        assertNotEquals("Ира", ((Obj) me().get("form")).get("1"));

        // the network drops unannounced while a retry waits: the request parks until the network returns
        Backend.failOnce.put(CARDS, 500);
        int before = count(CARDS);
        RequestPoolManager.getInstance().executeAction(new CardList());
        // Waits up to 10 s for the first, failing attempt to reach the server, so the network
        // drops while the retry is pending.
        long end = System.currentTimeMillis() + 10000;
        while (count(CARDS) == before && System.currentTimeMillis() < end) Thread.sleep(10);
        network(false, false);
        assertNothingSentFor(1000);
        // Still only that first attempt: the pending retry was held back by the silent offline
        // state.
        assertEquals(before + 1, count(CARDS));
        network(true, true);
        // Once the network returns with a broadcast, the retry goes out.
        Start.waitFor(() -> count(CARDS) >= before + 2 && Start.requestsIdle());
    }

    @Test
    public void persistentActionsOutliveRestartAndMergedOnesGoOnce() throws Exception {
        Start.launch();
        network(false, true);
        RequestPoolManager.getInstance().executeAction(formSave("Олег"));
        // The action is stored before the restart, so the rebuilt pool must take it from the
        // database.
        Start.waitFor(() -> rows(FormSave.class) == 1);
        assertNothingSentFor(500);
        restartPool();
        network(true, true);
        // The server's form holding the value proves the action sent after restart came from the
        // stored row.
        Start.waitFor(() -> "Олег".equals(((Obj) me().get("form")).get("1")) && Start.requestsIdle());
        assertEquals(0, rows(FormSave.class));

        // two pieces of feedback queued offline go as one request
        network(false, true);
        int sent = count(FEEDBACK), kept = Backend.feedback.size();
        RequestPoolManager.getInstance().executeAction(feedback("Быстро"));
        RequestPoolManager.getInstance().executeAction(feedback("Вежливо"));
        // The second feedback is merged into the first stored row: its text appears in that row's
        // additionalMessagesString column, and exactly one such row must exist.
        Start.waitFor(() -> HelperFactory.getHelper().getApiActionDao(FeedbackReceive.class).queryBuilder().where()
                .like("additionalMessagesString", "%Вежливо%").countOf() == 1);
        assertNothingSentFor(500);
        network(true, true);
        Start.waitFor(() -> count(FEEDBACK) > sent && Start.requestsIdle());
        // One request for both queued messages.
        assertEquals(sent + 1, count(FEEDBACK));
        List<Object> got = Backend.feedback.subList(kept, Backend.feedback.size());
        assertEquals(2, got.size());
        // The server received both messages in the order they were queued.
        assertEquals("Быстро", ((Obj) got.get(0)).get("message"));
        assertEquals("Вежливо", ((Obj) got.get(1)).get("message"));
        assertEquals(0, rows(FeedbackReceive.class));

        // and are not sent again after a restart
        restartPool();
        // The merged row was deleted on success, so a rebuilt pool has nothing to resend.
        assertNothingSentFor(1000);
        assertEquals(kept + 2, Backend.feedback.size());
    }
}
