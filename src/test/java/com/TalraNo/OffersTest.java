/*
 * Drives the main screen and OfferActivity under Robolectric against Backend to check offer
 * listing, brand filtering, offer details, the offer survey and the view report. Helpers find a
 * shown view by its text, fake a tap, switch tabs, sync a server card into the local database
 * through CardList, and read the offer list's adapter. views(offerId) counts the local
 * OfferViewStat rows. Tests open offers through openOffer, which goes through the tab and the
 * list, so each opening adds a view row that the tests count before and after.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.Offer;
import com.TalraNo.NetClient.Actions.CardList;
import com.TalraNo.NetClient.Actions.OfferList;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.OfferActivity;
import com.TalraNo.Views.Widgets.TabBar.UberTabView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;
import server.Obj;

/** Browsing offers, offer details, the offer's survey, the view report. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /** The first shown view holding exactly this text, or null. */
    static View byText(View v, String text) {
        // A view that is not shown ends the search of its whole subtree, so text on hidden tabs or
        // pages never matches.
        if (!v.isShown()) return null;
        // contentEquals compares the characters of any CharSequence, so styled text matches its
        // plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The first match in child order wins.
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger down and up on the view. */
    static void touch(View v) {
        // Both events share the down time t; the up event is stamped 50 ms later, at point (1, 1)
        // in the view's coordinates, with no meta state.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Selects the tab bar's tab with this title. */
    static void tab(MainActivity main, String title) throws Exception {
        // Finds the title's text view, then climbs through its parents to the UberTabView that
        // holds it, and touches that tab rather than its label.
        View v = byText(main.getWindow().getDecorView(), title);
        while (!(v instanceof UberTabView)) v = (View) v.getParent();
        touch(v);
        Start.waitFor(() -> true);
    }

    /** A card of the catalogue brand for the app's customer, made as the server makes cards. */
    static Obj serverCard(int brandId) throws Exception {
        return CardScreensTest.serverCard(brandId);
    }

    /** Runs the app's CardList and gives the stored row of the server card. */
    static Card sync(Obj k) throws Exception {
        // The card list request must be answered before the stored row is looked up.
        Start.answered(new CardList(), "/card/list");
        int serverId = (Integer) k.get("id");
        return Start.waitFor(() -> {
            // The local row is found by serverId, which must equal the backend card's id.
            List<Card> l = HelperFactory.getHelper().getCardDao().queryForEq("serverId", serverId);
            return l.isEmpty() ? null : l.get(0);
        });
    }

    /** The offers the list shows, in its order, once it shows n of them. */
    static Offer[] shownOffers(MainActivity main, int n) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.offerList);
        // Waits for an exact count of n, so a list that is still loading, or one holding more
        // rows, keeps the wait going.
        return Start.waitFor(() -> list.getAdapter().getCount() == n ? titles(list) : null);
    }

    /**
     * Adapter items in position order, each cast to Offer.
     */
    static Offer[] titles(ListView list) {
        Offer[] out = new Offer[list.getAdapter().getCount()];
        for (int i = 0; i < out.length; i++) out[i] = (Offer) list.getAdapter().getItem(i);
        return out;
    }

    static String title(int offerId) {
        return (String) Backend.offers.get(offerId).get("promoTitle");
    }

    @Test
    public void browseOffersAllAndOfCard() throws Exception {
        MainActivity main = Start.launch();
        // A card of brand 1 is synced first, so that the card list below has a row with an offers
        // icon.
        Card card = sync(serverCard(1));
        tab(main, "Акции");
        ListView list = (ListView) main.findViewById(R.id.offerList);
        // The unfiltered list must reach the full backend offer count.
        Offer[] all = shownOffers(main, Backend.offers.size());
        String shown = Start.screen(main);
        assertTrue(shown, shown.contains(title(100001)) && shown.contains("Кофейня Зерно"));
        // only the offer starting in 3 days is marked "coming soon"
        for (int i = 0; i < all.length; i++) {
            // Each row is built with a null convertView, so a row's visibility reflects only its
            // own offer. Offer 100004 is the one expected to show the mark.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(all[i].getPromoTitle(), all[i].getId() == 100004, row.findViewById(R.id.comingSoon).getVisibility() == View.VISIBLE);
        }
        // Without a filter, the brand header stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.brandInfoContainer).getVisibility());

        // the card row's offers icon: the offers of the card's brand under a brand header
        ListView cards = (ListView) main.findViewById(R.id.cardList);
        // Position of the synced card, found by matching the adapter's item id to the local Card
        // id, not the server id.
        int pos = Start.waitFor(() -> {
            for (int i = 0; i < cards.getAdapter().getCount(); i++) if (cards.getAdapter().getItemId(i) == card.getId()) return i;
            return null;
        });
        View row = cards.getAdapter().getView(pos, null, cards);
        assertEquals(View.VISIBLE, row.findViewById(R.id.offerIcon).getVisibility());
        row.findViewById(R.id.offerIcon).performClick();
        // The icon starts a new MainActivity, given by Start.follow, and that screen lists only
        // brand 1's offers.
        MainActivity filtered = Start.follow(MainActivity.class);
        // Brand 1 has two offers, listed as 100001 and then 100004.
        Offer[] ofCard = shownOffers(filtered, 2);
        assertEquals(100001, ofCard[0].getId());
        assertEquals(100004, ofCard[1].getId());
        assertEquals(View.VISIBLE, filtered.findViewById(R.id.brandInfoContainer).getVisibility());
        assertEquals("Кофейня Зерно", ((TextView) filtered.findViewById(R.id.brandName)).getText().toString());

        // removing the filter lists every offer again and hides the header
        filtered.findViewById(R.id.removeFilter).performClick();
        // After the filter is removed, the same activity lists every offer again.
        assertEquals(Backend.offers.size(), shownOffers(filtered, Backend.offers.size()).length);
        assertEquals(View.GONE, filtered.findViewById(R.id.brandInfoContainer).getVisibility());

        // a tap opens the offer's details
        ListView offers = (ListView) filtered.findViewById(R.id.offerList);
        // Clicks position 2 with its adapter id; no row view is passed.
        offers.performItemClick(null, 2, offers.getAdapter().getItemId(2));
        OfferActivity details = Start.follow(OfferActivity.class);
        // The details screen must show the title of the offer at the clicked position.
        assertTrue(Start.screen(details).contains(((Offer) offers.getAdapter().getItem(2)).getPromoTitle()));
    }

    /** Opens the offer from the offers tab as a user does. */
    static OfferActivity openOffer(MainActivity main, int offerId) throws Exception {
        tab(main, "Акции");
        ListView list = (ListView) main.findViewById(R.id.offerList);
        // Matches adapter item ids to the offer id, so the adapter's ids are expected to be offer
        // ids.
        int pos = Start.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItemId(i) == offerId) return i;
            return null;
        });
        list.performItemClick(null, pos, offerId);
        return Start.follow(OfferActivity.class);
    }

    static long views(int offerId) {
        // Counts the OfferViewStat rows for the id with a raw SQL query on the readable database.
        return android.database.DatabaseUtils.longForQuery(HelperFactory.getHelper().getReadableDatabase(),
                "select count(*) from OfferViewStat where offerId = ?", new String[] {String.valueOf(offerId)});
    }

    @Test
    public void offerDetails() throws Exception {
        Backend.start();
        // Link and button text are set before launch, so that the app's offer data includes them.
        Backend.offers.get(100001).put("actionLink", "http://127.0.0.1/promo");
        Backend.offers.get(100001).put("actionText", "Забрать скидку");
        MainActivity main = Start.launch();
        // Baseline counts, because rows left by earlier openings may already be there.
        long seen1 = views(100001), seen4 = views(100004);
        OfferActivity details = openOffer(main, 100001);
        String shown = Start.screen(details);
        assertTrue(shown, shown.contains(title(100001)) && shown.contains("Кофейня Зерно")
                && shown.contains("Подробнее: " + Backend.offers.get(100001).get("description")) && shown.contains("Действует до:"));
        // Opening the offer once adds exactly one view row.
        assertEquals(seen1 + 1, views(100001));
        // the title is laid out bold
        assertSame(Fonts.getBoldFont(), ((TextView) byText(details.getWindow().getDecorView(), title(100001))).getTypeface());

        details.findViewById(R.id.shareButton).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the share text.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Кофе −20% в Кофейне Зерно", send.getStringExtra(Intent.EXTRA_TEXT));

        // The action button takes its title from the offer's actionText.
        assertEquals("Забрать скидку", ((com.TalraNo.Views.Widgets.CustomButton) details.findViewById(R.id.actionButton)).getTitle());
        details.findViewById(R.id.actionButton).performClick();
        // The action button opens the offer's actionLink with ACTION_VIEW.
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/promo", link.getDataString());

        details.findViewById(R.id.gotoMap).performClick();
        // The map button starts MainActivity with the offer id and the brand's server id (1) as
        // filter extras. 0 is the value read when an extra is missing.
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(100001, map.getIntExtra("FILTER_POS_LIST_BY_OFFER", 0));
        assertEquals(1, map.getIntExtra("FILTER_POS_LIST_BY_OFFER_BRAND_SERVERID", 0));

        // an offer that starts later: both dates, no link button, share text made from the offer
        OfferActivity soon = openOffer(main, 100004);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("dd.MM.yyyy");
        // Backend times are in seconds, hence the factor of 1000. Both dates are formatted
        // dd.MM.yyyy in the JVM's default zone and joined with the screen's fixed words.
        String dates = "С " + day.format(new java.util.Date(1000L * ((Number) Backend.offers.get(100004).get("startTime")).longValue()))
                + " по " + day.format(new java.util.Date(1000L * ((Number) Backend.offers.get(100004).get("finishTime")).longValue()));
        assertTrue(Start.screen(soon), Start.screen(soon).contains(dates));
        // This offer has no action link, so the whole button row is GONE.
        assertEquals(View.GONE, soon.findViewById(R.id.offersButtons).getVisibility());
        assertEquals(seen4 + 1, views(100004));
        // Opening 100004 leaves the view count of 100001 unchanged.
        assertEquals(seen1 + 1, views(100001));
    }

    @Test
    public void offerSurvey() throws Exception {
        MainActivity main = Start.launch();
        OfferActivity details = openOffer(main, 100001);
        // The survey that the backend attaches to offer 100001.
        Obj opros = (Obj) Backend.offers.get(100001).get("opros");
        String shown = Start.screen(details);
        // The survey's question and its second answer label are both on screen.
        assertTrue(shown, shown.contains((String) opros.get("content")) && shown.contains((String) opros.get("txtButton2")));
        // the screen turned shows the survey once, so one answer removes it
        details = Robolectric.buildActivity(OfferActivity.class, details.getIntent()).setup().recreate().get();
        ((View) byText(details.getWindow().getDecorView(), (String) opros.get("txtButton2")).getParent()).performClick();
        Start.waitFor(() -> true);
        // The answer is confirmed with a toast, and the question leaves the recreated screen.
        assertEquals("Спасибо за вашу оценку", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(Start.screen(details).contains((String) opros.get("content")));

        // answered once: a new offer sync keeps it answered, and the offer no longer asks
        Start.answered(new OfferList(), "/offer/list");
        OfferActivity again = openOffer(main, 100001);
        // Neither the reopened offer nor offer 100002 may show the survey.
        assertFalse(Start.screen(again).contains((String) opros.get("content")));
        // an offer without a survey shows none
        assertNull(byText(openOffer(main, 100002).getWindow().getDecorView(), (String) opros.get("txtButton1")));
    }

    @Test
    public void offerViewReport() throws Exception {
        MainActivity main = Start.launch();
        openOffer(main, 100002);
        openOffer(main, 100003);
        // Both openings left local view rows, which the report should later send.
        assertTrue(views(100002) > 0 && views(100003) > 0);
        // Time of the views in epoch seconds, the unit in which viewTime is compared below.
        long viewed = System.currentTimeMillis() / 1000;
        Thread.sleep(1100);
        // Only the views that reach the backend after this point are checked.
        int before = Backend.offerViews.size();
        // the next start of the main screen reports the views, and the reported rows go
        Start.launch();
        // Waits for the report request and for offer 100002's rows to be gone, so the report has
        // been handled before the sent views are read.
        Start.waitFor(() -> Backend.paths.contains(Backend.API + "/offer/offerViewReport") && views(100002) == 0);
        List<Object> sent = Backend.offerViews.subList(before, Backend.offerViews.size());
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (Object o : sent) {
            ids.add(((Number) ((Obj) o).get("offerId")).intValue());
            // Each reported viewTime must lie within an hour of the time of the views.
            assertTrue(Math.abs(((Number) ((Obj) o).get("viewTime")).longValue() - viewed) < 3600);
        }
        assertTrue(sent.toString(), ids.contains(100002) && ids.contains(100003));
        // The reported rows of 100003 are removed too, not just those of 100002.
        assertEquals(0, views(100003));
    }
}
