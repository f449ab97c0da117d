/*
 * Tests offer notifications and surveys by running the app under Robolectric against the
 * in-process Backend. A test first edits the Backend's offers, rules or surveys with rule() and
 * rules(), then launches the app. It then sets a position fix with at() and fires the single
 * repeating alarm or leaving the settings screen, and runs the started OfferNotifyService pass by
 * hand. Results are read back from the OfferNotification table (timeNotify), the not-viewed
 * counts, the notification manager's slots and the main screen's dialog. Backend maps, the
 * location manager singleton and the database helper are shared state that every step reads or
 * changes.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.widget.CompoundButton;

import com.TalraNo.Common.DateUtil;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.NetClient.Actions.Init;
import com.TalraNo.NetClient.Actions.OfferList;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.OfferActivity;
import com.TalraNo.Views.SettingsActivity;
import com.TalraNo.offernotifyservice.OfferNotifyService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import server.Backend;
import server.Obj;

/** Offer notifications and surveys. */
@RunWith(RobolectricTestRunner.class)
public class OfferNotifyTest {

    /**
     * The last second of a day counted from midnight (24 × 3600 − 1). As allowedPeriodTo with
     * allowedPeriodFrom 0, it allows a rule at any time of day.
     */
    static final int ALL_DAY_TO = 86399;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Whole seconds since the epoch, the unit that the rules' from, to and value fields use here.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A notification rule as the server sends it, allowed all day. */
    static Obj rule(int id, String type, Object... options) {
        // The options arrive as key/value pairs, so rule(11, "POS_CLOSENESS", "distance", 300)
        // gives options {distance: 300}. An odd count fails at options[i + 1], and a non-String
        // key fails the cast.
        Obj o = new Obj();
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        Obj n = new Obj();
        n.put("id", id);
        n.put("type", type);
        n.put("allowBackground", true);
        // One hour between notifications of a rule. The first test's second alarm, fired right
        // after the first, relies on this to see nothing new.
        n.put("minInterval", 3600);
        n.put("allowedPeriodFrom", 0);
        n.put("allowedPeriodTo", ALL_DAY_TO);
        n.put("options", o);
        return n;
    }

    static void rules(int offerId, Obj... rules) {
        // Replaces the offer's whole notification list. With no rules, as in rules(100002), the
        // offer is left with an empty list and can notify nothing.
        Backend.offers.get(offerId).put("notifications", new ArrayList<Object>(Arrays.asList(rules)));
    }

    /** The device's position fix, as the location service hands it on. */
    static void at(double lat, double lng) {
        Location l = new Location("network");
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix goes straight into the location manager's listener method, as a system location
        // update would.
        TalraNoLocationManager.getInstance().onLocationChanged(l);
    }

    /** Runs the OfferNotifyService the app started last, and waits for its pass to end. */
    static void runStartedService() throws Exception {
        // The started-services queue may also hold other services, so the loop drops those until
        // it finds an OfferNotifyService intent. It returns null once the queue is empty.
        Intent i = Start.waitFor(() -> {
            Intent next = shadowOf(app()).getNextStartedService();
            while (next != null && !OfferNotifyService.class.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(app()).getNextStartedService();
            }
            return next;
        });
        OfferNotifyService service = Robolectric.buildIntentService(OfferNotifyService.class, i).create().get();
        // onHandleIntent is called through reflection on a service built from the found intent, so
        // the pass runs on the test thread. Exceptions from inside it come back wrapped in
        // InvocationTargetException.
        java.lang.reflect.Method handle = OfferNotifyService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, i);
        Start.waitFor(() -> true);
    }

    /** Fires the app's repeating alarm (ServiceAwaker) and runs the service it starts. */
    static void fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm must be scheduled. A missing or doubled alarm fails here instead of
        // firing the wrong one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedService();
    }

    static long timeNotify(int ruleId) {
        // timeNotify is 0 until the rule has notified and is set once it does. longForQuery throws
        // SQLiteDoneException when no row exists for the rule id.
        return DatabaseUtils.longForQuery(HelperFactory.getHelper().getReadableDatabase(),
                "select timeNotify from OfferNotification where _id = ?", new String[] {String.valueOf(ruleId)});
    }

    static long notViewed(int offerId) {
        return com.TalraNo.Model.helpers.OfferNotifyNotViewedDb.countNotViewed(offerId);
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts the activity the implicit intent resolves to, as the system does. */
    static OfferActivity resolve(Intent intent) {
        // Checks that the intent is implicit, carrying the show-offer action, and that the package
        // manager resolves it to OfferActivity. This exercises the manifest's intent filter before
        // the activity is built and set up with the same intent.
        assertEquals(OfferActivity.ACTION_SHOW_OFFER, intent.getAction());
        ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, ri);
        assertEquals(OfferActivity.class.getName(), ri.activityInfo.name);
        return Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
    }

    @Test
    public void nearbyOfferInForegroundOpensOfferFromDialog() throws Exception {
        Backend.start();
        Obj near = rule(11, "POS_CLOSENESS", "distance", 300);
        // the catalogue's region: 500 m around the coffee shop on Red Square
        near.put("regions", ((Obj) ((java.util.List<?>) Backend.offers.get(100001).get("notifications")).get(0)).get("regions"));
        rules(100001, near);
        // Offer 100002 gets an empty list, so only rule 11 can notify.
        rules(100002);
        MainActivity main = Start.launch();
        // A row with 0 after launch shows that the launch stored rule 11 and that it has not yet
        // notified.
        assertEquals(0, timeNotify(11));
        // 60 m from the coffee shop's point of sale, inside the rule's region
        at(55.7544, 37.6208);
        // The main activity is in front, so the pass is expected to show a dialog and post no
        // notification in slot 0.
        fireAlarm();
        DialogFragment dlg = Start.waitFor(() -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OfferNotifyDlg"));
        assertEquals("Кофейня Зерно: Кофе −20% до полудня",
                ((android.widget.TextView) dlg.getDialog().findViewById(R.id.textView)).getText().toString());
        assertTrue(timeNotify(11) > 0);
        assertNull(shadowOf(notifications()).getNotification(0)); // no offer notification (a survey's may come)

        // The dialog's more button starts an implicit intent, which resolve() follows to the offer
        // screen.
        dlg.getDialog().findViewById(R.id.more).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        OfferActivity offer = resolve(more);
        assertTrue(Start.screen(offer).contains("Кофе −20% до полудня"));

        // within the minimum interval the same point of sale notifies no more
        Start.answered(new OfferList(), "/offer/list");
        fireAlarm();
        assertNull(shadowOf(notifications()).getNotification(0));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("OfferNotifyDlg"));
    }

    @Test
    public void backgroundNotificationsFollowTypesPeriodAndSettings() throws Exception {
        // The default zone is fixed before the seconds-from-midnight reading that the period
        // bounds below are built from.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Backend.start();
        long sec = DateUtil.getSecFromMidnight();
        Obj outOfPeriod = rule(6, "TIME_INTERVAL", "from", now() - 86400, "to", now() + 86400);
        // The period is always an hour away from now. With sec = 10000 it is 0..6400, so it ended
        // an hour ago. With sec = 3000 it is 6600..86399, so it starts an hour ahead. The 7200
        // test keeps both bounds within the day.
        outOfPeriod.put("allowedPeriodFrom", sec > 7200 ? 0 : sec + 3600);
        outOfPeriod.put("allowedPeriodTo", sec > 7200 ? sec - 3600 : ALL_DAY_TO);
        // a birthday today, told a year and a day ahead of next year's: only next year's date can match
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        // Days from now to the same moment next year. Adding 12 h before the integer division
        // rounds to the nearest whole day, giving 365 or 366.
        long yearDays = (next.getTimeInMillis() - System.currentTimeMillis() + 43200000L) / 86400000L;
        rules(100001, rule(1, "POS_CLOSENESS", "distance", 300));
        rules(100002, rule(2, "BIRTHDAY", "shift", -(yearDays + 1), "time", 0));
        Obj notInBackground = rule(7, "TIME_INTERVAL", "from", now() - 86400, "to", now() + 86400);
        notInBackground.put("allowBackground", false); // rule 3, but not for the background
        rules(100003, rule(3, "TIME_INTERVAL", "from", now() - 86400, "to", now() + 86400),
                rule(5, "TIME_POINT", "value", now() + 3 * 86400), notInBackground);
        // Rule 4 is a time point a day ago and is expected to notify. Rule 6 is in an interval
        // that covers now, but outside its allowed period.
        rules(100004, rule(4, "TIME_POINT", "value", now() - 86400), outOfPeriod);
        Start.launch();
        // The customer is the one behind the last session value. Its form field "3" is set to
        // today as dd.MM.yyyy, and Init is answered again so the app gets the new value.
        Obj customer = Backend.customers.get(Backend.sessions.values().toArray(new Integer[0])[Backend.sessions.size() - 1]);
        ((Obj) customer.get("form")).put("3", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        Start.answered(new Init(), "/init");
        // The fix is at the point of sale, so rule 1 is held back only by the switch turned off
        // next.
        at(55.7544, 37.6208);

        // the settings screen: nearby offers off; leaving it runs a pass, with the app in the background
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        CompoundButton nearSwitch = (CompoundButton) settings.get().findViewById(R.id.swNearOffers);
        assertTrue(nearSwitch.isChecked());
        nearSwitch.performClick();
        settings.pause().stop();
        runStartedService();
        // Birthday, interval and past-point rules notify. The nearby rule (switch off), the future
        // point, the out-of-period interval and the foreground-only rule 7 do not.
        for (int id : new int[] {2, 3, 4}) assertTrue("rule " + id, timeNotify(id) > 0);
        for (int id : new int[] {1, 5, 6, 7}) assertEquals("rule " + id, 0, timeNotify(id));
        ((java.util.List<?>) Backend.offers.get(100003).get("notifications")).remove(notInBackground); // a later test's start shows it in front
        // Each offer that notified gets exactly one not-viewed mark.
        for (int offer : new int[] {100002, 100003, 100004}) assertEquals(1, notViewed(offer));
        assertNotNull(shadowOf(notifications()).getNotification(0));
        assertNotNull(shadowOf(notifications()).getNotification(1));
        // The background pass also vibrates.
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // nearby offers on again: the point of sale notifies; the time rules have had their one go
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((CompoundButton) settings.get().findViewById(R.id.swNearOffers)).performClick();
        settings.pause().stop();
        runStartedService();
        assertTrue(timeNotify(1) > 0);
        // Slot 0 now carries the nearby offer's text.
        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals("Кофейня Зерно: Кофе −20% до полудня", shadowOf(n).getContentText().toString());
        assertEquals(1, notViewed(100001));

        // the notification opens the offer, which clears its not-viewed mark
        OfferActivity offer = resolve(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(100001, offer.getIntent().getIntExtra(OfferActivity.OFFER_ID, 0));
        assertEquals(0, notViewed(100001));
        assertEquals(1, notViewed(100003));
    }

    @Test
    public void surveyNotificationAnswered() throws Exception {
        Backend.start();
        // two new surveys of the coffee shop: one allowed now, one outside its daytime period
        long sec = DateUtil.getSecFromMidnight();
        // Surveys 3 and 4 are built from survey 1 and differ only in id and, for survey 4, in
        // allowed period.
        Obj now = new Obj(Backend.surveys.get(1));
        now.put("id", 3);
        Obj later = new Obj(Backend.surveys.get(1));
        later.put("id", 4);
        // The same out-of-period pattern as the rules, but with 86400 as the all-day upper bound.
        later.put("allowedPeriodFrom", sec > 7200 ? 0 : sec + 3600);
        later.put("allowedPeriodTo", sec > 7200 ? sec - 3600 : 86400);
        Backend.surveys.put(3, now);
        Backend.surveys.put(4, later);
        Start.launch();
        String rows = "select count(*) from OprosNotify where _id in (3, 4)";
        // Both surveys are stored, whatever their period.
        assertEquals(2, DatabaseUtils.longForQuery(HelperFactory.getHelper().getReadableDatabase(), rows, null));
        // Only the in-period survey notifies: slot 14 stays empty while slot 13 shows survey 3.
        assertNull(shadowOf(notifications()).getNotification(14));
        Notification n = shadowOf(notifications()).getNotification(13);
        assertEquals("Кофейня Зерно: Как вам наш кофе?", shadowOf(n).getContentText().toString());

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's intent must resolve to the survey activity, which is then built and
        // set up with it.
        ResolveInfo ri = app().getPackageManager().resolveActivity(open, 0);
        assertEquals(com.TalraNo.Views.opros.OprosActivity.class.getName(), ri.activityInfo.name);
        com.TalraNo.Views.opros.OprosActivity survey = Robolectric.buildActivity(com.TalraNo.Views.opros.OprosActivity.class, open).setup().get();
        // Returns null until an answer option's text is on screen, then the whole screen text, so
        // the next assert can print it on failure.
        String shown = Start.waitFor(() -> Start.screen(survey).contains("Отлично") ? Start.screen(survey) : null);
        assertTrue(shown, shown.contains("Кофейня Зерно") && shown.contains("Красная пл., 3") && shown.contains("Как вам наш кофе?"));
        ((android.view.View) OffersTest.byText(survey.getWindow().getDecorView(), "Отлично").getParent()).performClick();
        assertEquals("Спасибо за отзыв!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(survey.isFinishing());
        // Takes the newest feedback the Backend received. It must name survey 3 with opinion 1.
        Obj answer = Start.waitFor(() -> Backend.feedback.isEmpty() ? null : (Obj) Backend.feedback.get(Backend.feedback.size() - 1));
        assertEquals(3, Integer.parseInt(answer.get("surveyId").toString()));
        assertEquals(1, Integer.parseInt(answer.get("opinion").toString()));

        // answered: the next survey list leaves it out and the app drops it
        RequestPoolManager.getInstance().exeSurveyList();
        // The survey list is fetched again. The wait ends once no requests are pending and one of
        // the two rows remains, the answered survey having been dropped.
        Start.waitFor(() -> Start.requestsIdle() && DatabaseUtils.longForQuery(HelperFactory.getHelper().getReadableDatabase(), rows, null) == 1);
    }
}
