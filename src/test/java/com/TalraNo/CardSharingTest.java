/*
 * Covers cards that need activation, cards lent out or given back, and the customer's own code
 * shown for a point of sale, all against the in-process Backend. The first test carries an
 * unactivated card through a refused and then retried activation, registration of a new customer
 * and the closing web page. It then opens the point-of-sale code screen from the add popup. The
 * second test holds the Backend lock so the activation request waits unanswered while the user
 * cancels, and checks that the screen stays. The third syncs a lent-out card and a returned card,
 * then takes one back and removes the other.
 */
package com.TalraNo;

import static com.TalraNo.CardScreensTest.click;
import static com.TalraNo.CardScreensTest.row;
import static com.TalraNo.CardScreensTest.serverCard;
import static com.TalraNo.CardScreensTest.sync;
import static com.TalraNo.CardScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.ApiAction;
import com.TalraNo.NetClient.Actions.CardActivation;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.TalraNo.Views.CabinetScreens.RegistrationActivity;
import com.TalraNo.Views.GetCardFromPosScreen.GetCardFromPosActivity;
import com.TalraNo.Views.HelpActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.ReturnedCardActivity;
import com.TalraNo.Views.SharedCardActivity;
import com.TalraNo.Views.Widgets.EditTextWithButton;
import com.TalraNo.Views.cardactivation.ActivationEnd;
import com.TalraNo.Views.cardactivation.JavaScriptActivation;
import com.TalraNo.Views.cardactivation.StartActivation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.Backend;
import server.Obj;

/** Activation, shared-out and returned cards, and the customer's own barcode at a point of sale. */
@RunWith(RobolectricTestRunner.class)
public class CardSharingTest {

    static final String PHONE = "+79161234567";

    @Test
    public void activateThenRegisterThenShowCodeAtPos() throws Exception {
        MainActivity main = Start.launch();
        // isActivated false with activationType 1 makes a tap on the card open the activation
        // screen instead of the card screen.
        Obj k = serverCard(3, "isActivated", false, "activationType", 1);
        Card card = sync(k);
        assertFalse(card.isActivated());
        StartActivation start = tap(main, card, StartActivation.class);
        assertTrue(Start.screen(start).contains("Аптека Здоровье"));
        EditTextWithButton number = (EditTextWithButton) start.findViewById(R.id.number);
        assertEquals(View.VISIBLE, number.getVisibility());
        // Eleven digits are typed and ten are kept, because the field stops at ten.
        number.setText("12345678901"); // one digit too many: the field keeps ten
        assertEquals("1234567890", number.getText().toString());
        // the server refuses once: the screen offers retry, which sends again
        Backend.failOnce.put(Backend.API + "/card/activation", 400);
        click(start, start.getString(R.string.lt_activate));
        Start.waitFor(() -> start.findViewById(R.id.failToConnectLayout).isShown());
        start.findViewById(R.id.retry).performClick();
        // anonymous: step 1 is stored, then registration
        CheckRegistrationActivity check = Start.follow(CheckRegistrationActivity.class);
        // With no one logged in, activation saves the number and step 1 on the server, then hands
        // over to registration and closes.
        assertTrue(start.isFinishing());
        assertEquals("1234567890", k.get("cardNumber"));
        assertEquals(1, k.get("activationStep"));
        ((EditText) check.findViewById(R.id.uiPhoneNumber)).setText(PHONE);
        check.findViewById(R.id.loginButton).performClick();
        RegistrationActivity reg = Start.follow(RegistrationActivity.class);
        ((EditText) reg.findViewById(R.id.password)).setText("secret1");
        ((EditText) reg.findViewById(R.id.confirmPassword)).setText("secret1");
        ((CheckBox) reg.findViewById(R.id.agree)).setChecked(true);
        reg.findViewById(R.id.smsConfirmButton).performClick(); // a new customer: no code asked
        ActivationEnd end = Start.follow(ActivationEnd.class);
        assertTrue(UserInfo.isUserLoggedIn());
        assertEquals(Boolean.TRUE, k.get("isActivated"));
        Start.waitFor(() -> Start.requestsIdle() && row(k).isActivated());
        // the closing page, its bridge and its links
        WebView web = (WebView) end.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        // The closing page is loaded from the app's assets.
        assertEquals("file:///android_asset/card_activation/ledigentlemens.html", shadow.getLastLoadedUrl());
        // The page's script reads the brand through the Activation JavaScript interface.
        assertEquals("Аптека Здоровье", ((JavaScriptActivation) shadow.getJavascriptInterface("Activation")).getBrand());
        // true means the app handles the link itself: the help link opens HelpActivity, and the
        // close link finishes the screen.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://host.example/help.html"));
        Start.follow(HelpActivity.class);
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://host.example/close.html");
        assertTrue(end.isFinishing());

        // logged in, the add popup's "card at a point of sale" shows the customer's code
        main.findViewById(R.id.addCardButton).performClick();
        // The add button opens a popup window whose content holds the point-of-sale entry.
        View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.posCard).performClick();
        GetCardFromPosActivity pos = Start.follow(GetCardFromPosActivity.class);
        String code = UserInfo.getCustomerCode();
        // The code shown must be the one the server holds for the customer registered with PHONE.
        assertEquals(Backend.customers.values().stream().filter(c -> PHONE.equals(c.get("login"))).findFirst().get().get("customerCode"), code);
        assertTrue(Start.screen(pos), Start.screen(pos).contains(code));
        com.TalraNo.Views.GetCardFromPosScreen.BarcodeImageView barcode = find(pos.getWindow().getDecorView());
        // Measured with an exact width of 480 and a height of at most 480, the barcode view must
        // give itself a non-zero size.
        barcode.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
        assertTrue(barcode.getMeasuredWidth() > 0 && barcode.getMeasuredHeight() > 0);
        assertFalse(pos.isFinishing());
    }

    @Test
    public void activationCancelledBeforeTheAnswerStaysOnTheScreen() throws Exception {
        MainActivity main = Start.launch();
        StartActivation start = tap(main, sync(serverCard(3, "isActivated", false, "activationType", 1)), StartActivation.class);
        ((EditTextWithButton) start.findViewById(R.id.number)).setText("1234567890");
        String path = Backend.API + "/card/activation";
        int before = AccountTest.count("/card/activation");
        // While the test holds the Backend lock the server cannot answer, so the request stays in
        // flight during the cancel.
        synchronized (Backend.class) { // the server answers nothing meanwhile
            click(start, start.getString(R.string.lt_activate));
            // The count is taken on a copy of Backend.received, as the server side can still
            // append to it.
            Start.waitFor(() -> java.util.Collections.frequency(new java.util.ArrayList<>(Backend.received), path) > before); // sent, held
            start.findViewById(R.id.cancel).performClick();
            // Cancel must take the action out of the request pool while its request is still
            // unanswered.
            Start.waitFor(() -> !RequestPoolManager.getInstance().getPool().hasActionWithName("CardActivation"));
        }
        // foregroundApiActions is private in BaseActivity. Reflection fetches the activation
        // action so its cancelled state can be read.
        java.lang.reflect.Field actions = com.TalraNo.Views.BaseActivity.class.getDeclaredField("foregroundApiActions");
        actions.setAccessible(true);
        ApiAction activation = ((java.util.Map<?, ApiAction>) actions.get(start)).get(CardActivation.class);
        // the held request answered, and the action either cancelled or its answer handled
        Start.waitFor(() -> AccountTest.count("/card/activation") > before && Start.requestsIdle()
                && (activation.isCancelled() || start.isFinishing()));
        assertFalse(start.findViewById(R.id.waitingLayout).isShown());
        // The wait above accepted either outcome so it could not hang, and this line requires the
        // cancelled one.
        assertFalse(start.isFinishing());
        // Intents started in the meantime are drained; neither the closing screen nor registration
        // may be among them.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), i.getComponent().getClassName().equals(ActivationEnd.class.getName())
                    || i.getComponent().getClassName().equals(CheckRegistrationActivity.class.getName()));
        }
        click(start, start.getString(R.string.lt_activate)); // sent again, it goes through
        // The screen finishing shows that the second send went through and was handled.
        Start.waitFor(start::isFinishing);
    }

    static com.TalraNo.Views.GetCardFromPosScreen.BarcodeImageView find(View v) {
        // Searches the view tree depth first for the first barcode view, whether shown or not, and
        // returns null when there is none.
        if (v instanceof com.TalraNo.Views.GetCardFromPosScreen.BarcodeImageView) return (com.TalraNo.Views.GetCardFromPosScreen.BarcodeImageView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                com.TalraNo.Views.GetCardFromPosScreen.BarcodeImageView b = find(((android.view.ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void takeBackSharedCardAndRemoveReturnedOne() throws Exception {
        MainActivity main = Start.launch();
        // sharing carries the lending type, status, time and borrower's phone as the server sends
        // them. The returned card has no time field.
        long now = System.currentTimeMillis() / 1000;
        Obj shared = serverCard(1, "cardNumber", "31313131",
                "sharing", new Obj(java.util.Map.of("type", "NON_DISTRIBUTABLE", "status", "SHARED", "time", now, "customer", "+79035550101")));
        Obj returned = serverCard(2, "cardNumber", "42424242",
                "sharing", new Obj(java.util.Map.of("type", "UNLIMITED", "status", "RETURNED", "customer", "+79035550202")));
        Card sharedCard = sync(shared);
        Card returnedCard = sync(returned);
        // a shared-out card: who has it, and taking it back
        SharedCardActivity out = tap(main, sharedCard, SharedCardActivity.class);
        String shown = Start.screen(out);
        assertTrue(shown, shown.contains("Кофейня Зерно") && shown.contains("+79035550101"));
        out.findViewById(R.id.returnButton).performClick();
        assertTrue(out.isFinishing());
        // Taking the card back clears the local sharing status at once, before the /card/return
        // request completes.
        assertNull(row(shared).getSharingStatus());
        Start.waitFor(() -> Start.requestsIdle() && Backend.paths.contains(Backend.API + "/card/return"));
        // The server's card has its sharing status cleared as well.
        assertNull(((Obj) shared.get("sharing")).get("status"));
        // a card given back to its owner: shown, then removed
        ReturnedCardActivity back = tap(main, returnedCard, ReturnedCardActivity.class);
        // The returned card's screen names brand 2 and the phone the card came back from.
        assertEquals("Книжный Лист", ((TextView) back.findViewById(R.id.brandName)).getText().toString());
        assertEquals("+79035550202", ((TextView) back.findViewById(R.id.customerPhone)).getText().toString());
        back.findViewById(R.id.removeButton).performClick();
        assertTrue(back.isFinishing());
        // The local row goes only after the server is told, and the server's object then carries
        // _deleted TRUE.
        Start.waitFor(() -> row(returned) == null);
        assertEquals(Boolean.TRUE, returned.get("_deleted"));
    }
}
