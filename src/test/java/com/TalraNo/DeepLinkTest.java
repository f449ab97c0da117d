package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Views.MainScreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.Obj;

/** talrano://...?sl=... links to MainActivity, new or already running. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Name of the card the cGIFT link issues, counted through ShortLinkTest.cards.
     */
    private static final String GIFT = "Книжный Лист Подарочная";

    @Test
    public void linksIssueCardsAndLogIn() throws Exception {
        MainActivity main = Start.launch();
        String phone = "+7 902 300-40-50";
        AccountTest.register(main, phone, "link33");
        Object user = AccountTest.customer(phone).get("id");
        // Registering a second account and then logging out leaves an anonymous session, so the
        // gift must go to that session's customer and not to either account.
        AccountTest.register(main, "+7 902 300-40-51", "link34"); // the account used last on this device
        AccountTest.logout(main);

        // a card link starts a new MainActivity: the server issues the gift card to this customer
        ActivityController<MainActivity> link = open("talrano://link?sl=cGIFT");
        Start.waitFor(() -> ShortLinkTest.cards(GIFT) == 1 && Start.requestsIdle());
        // The customer behind the anonymous token must appear in the link's _issuedTo list.
        Object anon = Backend.sessions.get(UserInfo.getToken());
        assertTrue(((java.util.List<?>) Backend.shortLinks.get("cGIFT").get("_issuedTo")).contains(anon));
        assertEquals(View.GONE, link.get().findViewById(R.id.waitingLayout).getVisibility());

        // an invite link reaches the running MainActivity: logged in as the invited customer
        Backend.shortLinks.put("iLINK", ShortLinkTest.invite("iLINK", user));
        deliver(link, "talrano://link?sl=iLINK");
        Start.waitFor(() -> phone.equals(UserInfo.getLogin()) && Start.requestsIdle());
        assertEquals(user, Backend.sessions.get(UserInfo.getToken()));
        assertEquals(true, Backend.shortLinks.get("iLINK").get("used"));
        assertTrue(Start.screen(AccountTest.openCabinet(main)).contains(phone));
    }

    @Test
    public void wrongHashAndNoNetwork() throws Exception {
        Start.launch();
        ActivityController<MainActivity> link = open("talrano://link?sl=cNOPE");
        // Both unknown hashes are answered only with a toast: no login and no gift card.
        Start.waitFor(() -> "Ссылка устарела".equals(ShadowToast.getTextOfLatestToast()) && Start.requestsIdle());
        deliver(link, "talrano://link?sl=iNOPE");
        Start.waitFor(() -> "Нет приглашения".equals(ShadowToast.getTextOfLatestToast()) && Start.requestsIdle());
        assertFalse(UserInfo.isUserLoggedIn());
        assertEquals(0, ShortLinkTest.cards(GIFT));
        View overlay = link.get().findViewById(R.id.waitingLayout);
        assertEquals(View.GONE, overlay.getVisibility());

        // offline: the overlay offers retry and cancel, nothing is sent
        RequestPoolTest.network(false, true);
        // Baseline for checking that only the retry at 517 sends an issueCards request.
        int sent = AccountTest.count("/shortLink/issueCards");
        // The gift host also resolves to MainActivity (view asserts this). While offline, the
        // connection-failure layout appears and nothing is sent.
        deliver(link, "talrano://gift?sl=cGIFT");
        assertEquals(View.VISIBLE, link.get().findViewById(R.id.failToConnectLayout).getVisibility());
        link.get().findViewById(R.id.cancel).performClick();
        // Cancel hides the overlay, so the same link can raise it again at 515.
        assertEquals(View.GONE, overlay.getVisibility());
        deliver(link, "talrano://link?sl=cGIFT");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        RequestPoolTest.network(true, true);
        link.get().findViewById(R.id.retry).performClick();
        Start.waitFor(() -> ShortLinkTest.cards(GIFT) == 1 && Start.requestsIdle());
        // Exactly one issueCards request is sent, from the retry after the network came back.
        assertEquals(sent + 1, AccountTest.count("/shortLink/issueCards"));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    private static ActivityController<MainActivity> open(String uri) {
        return Robolectric.buildActivity(MainActivity.class, view(uri)).setup();
    }

    /** A link to the running activity: the system pauses it, hands it the intent, resumes it. */
    private static void deliver(ActivityController<MainActivity> running, String uri) {
        // Follows the system's order for a link to a running activity: pause, then onNewIntent,
        // then resume.
        running.pause().newIntent(view(uri)).resume();
    }

    /** The intent the system delivers for a tapped link, to the activity the manifest names for it. */
    private static Intent view(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the intent the way the system would, and asserts the manifest's filter targets
        // MainActivity before pinning the intent to it.
        ActivityInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), to.name);
        return intent.setClassName(to.packageName, to.name);
    }
}
