/*
 * Exercises the card screens end to end under Robolectric: viewing a card and its details,
 * deleting it, refusing it at the till, coupons, and editing. The helpers at the top build a card
 * on the in-process Backend and run the app's CardList action. They wait for the stored row, find
 * that row in the main screen's drawer list and follow the activity a tap starts. find and click
 * walk the shown view tree by text, and menuKey followed by click reaches options-menu items. Each
 * test then checks both the app's views and rows and the Backend objects the app's requests
 * changed.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.view.KeyEvent;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;


import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.CardCoupone;
import com.TalraNo.NetClient.Actions.CardList;
import com.TalraNo.Views.CardInfoActivity;
import com.TalraNo.Views.EditCardScreen.EditCardActivity;
import com.TalraNo.Views.EditCardScreen.EditPhoto.CardBackPreview;
import com.TalraNo.Views.EditCardScreen.EditPhoto.CardFrontPreview;
import com.TalraNo.Views.EditCardScreen.EditPhoto.TakeCardFrontPhoto;
import com.TalraNo.Views.Widgets.EditTextWithButton;
import com.TalraNo.Views.CardScreen.CardActivity;
import com.TalraNo.Views.MainScreen.MainActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.Backend;
import server.Obj;

@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

    /** A card of a catalogue brand for the app's customer, made as the server makes cards, with changed fields. */
    static Obj serverCard(int brandId, Object... kv) throws Exception {
        // The card is built under the Backend lock, the same lock these tests take before reading
        // Backend's lists. This keeps the server from changing its maps while the card is made.
        synchronized (Backend.class) {
            // The customer of the last entry in the sessions map's iteration order is taken as the
            // app's customer.
            Integer[] owners = Backend.sessions.values().toArray(new Integer[0]);
            Obj k = Backend.newCard(Backend.customers.get(owners[owners.length - 1]), Backend.brands.get(brandId));
            // kv holds alternating name and value pairs, so it must have an even length:
            // serverCard(1, "cardNumber", "123") sets one field over Backend's defaults.
            for (int i = 0; i < kv.length; i += 2) k.put((String) kv[i], kv[i + 1]);
            return k;
        }
    }

    /** Runs the app's CardList and gives the stored row of the server card, once the reply is handled. */
    static Card sync(Obj k) throws Exception {
        // The row can appear after the answer is in, so row(k) is passed to waitFor. waitFor, here
        // and below, is given suppliers that return null or false until ready and hands back the
        // first ready value.
        Start.answered(new CardList(), "/card/list");
        return Start.waitFor(() -> row(k));
    }

    static Card row(Obj k) throws Exception {
        // Cards are matched by the server's id in serverId, not the local id. An empty result
        // gives null, which keeps a waitFor polling.
        List<Card> l = HelperFactory.getHelper().getCardDao().queryForEq("serverId", k.get("id"));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Taps the card's row in the drawer's list and builds the screen it opens. */
    static <T extends Activity> T tap(MainActivity main, Card card, Class<T> screen) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.cardList);
        // The drawer's adapter fills later than the call, so the position is polled. Matching
        // getItemId against the local id makes the result independent of the list's order.
        int pos = Start.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItemId(i) == card.getId()) return i;
            return null;
        });
        // The view argument is null; the list's item click listener still gets the position and
        // id.
        list.performItemClick(null, pos, card.getId());
        return Start.follow(screen);
    }

    /** The shown view with this text. */
    static View find(View root, String text) {
        // Hidden subtrees are skipped whole, so text on a gone or invisible view is never found.
        // The first shown match in depth-first order is returned.
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks the shown view with this text, or its nearest clickable parent. */
    static void click(View root, String text) {
        View v = find(root, text);
        // The message names the missing text. The loop after it climbs from a label to its nearest
        // parent with a click listener, such as the row around a menu title.
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling the main looper runs what the click posted, such as a menu action or a dialog,
        // before the caller checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    static String string(Activity a, int id) {
        // The text comes from the app's resources, so clicks match whatever strings the app shows.
        return a.getString(id);
    }

    @Test
    public void viewCardAndDetails() throws Exception {
        MainActivity main = Start.launch();
        // Server times are in seconds: now - 86400 is one day back and now + 30 * 86400 is thirty
        // days ahead.
        long now = System.currentTimeMillis() / 1000;
        Obj k = serverCard(1, "cardNumber", "4006381333931", "barCodeType", "EAN_13",
                "dateFrom", now - 86400, "dateTo", now + 30 * 86400, "description", "у кассы 3");
        Card card = sync(k);
        CardActivity screen = tap(main, card, CardActivity.class);
        String shown = Start.screen(screen);
        // The screen's title shows brand 1's name and its discount in one string.
        assertTrue(shown, shown.contains("Кофейня Зерно, 5%"));
        // number in colour groups 1-6-6
        TextView number = (TextView) screen.findViewById(R.id.cardNumber);
        // Thirteen digits are grouped 1-6-6: 4006381333931 becomes "4 006381 333931", with a space
        // between groups.
        assertEquals("4 006381 333931", number.getText().toString());
        ForegroundColorSpan[] spans = ((Spanned) number.getText()).getSpans(0, number.length(), ForegroundColorSpan.class);
        // There is one colour span per group, and neighbouring groups differ in colour.
        assertEquals(3, spans.length);
        assertTrue(spans[0].getForegroundColor() != spans[1].getForegroundColor());
        // The expected end date is formatted day.month.year from the dateTo seconds times 1000.
        String till = new SimpleDateFormat("dd.MM.yyyy").format(new Date((now + 30 * 86400) * 1000));
        assertTrue(shown, ((TextView) screen.findViewById(R.id.dateFrom)).getText().toString().contains(till));
        // front, barcode, back: opens on the barcode; the arrows walk round
        View front = screen.findViewById(R.id.frontThumb), code = screen.findViewById(R.id.barcodeContainer),
                back = screen.findViewById(R.id.backThumb);
        RadioGroup radios = (RadioGroup) screen.findViewById(R.id.imageSelection);
        assertEquals(3, radios.getChildCount());
        // Alpha tells which face is in front, 1 for shown and 0 for hidden. The barcode face, the
        // middle radio, is where a card with a number opens.
        assertEquals(1f, code.getAlpha(), 0);
        assertEquals(0f, front.getAlpha(), 0);
        assertTrue(((RadioButton) radios.getChildAt(1)).isChecked());
        screen.findViewById(R.id.rightArrow).performClick();
        // This second tap comes while the first flip is still running and must not move a second
        // step. idleFor then lets the animation finish.
        screen.findViewById(R.id.rightArrow).performClick(); // ignored while the flip runs
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((RadioButton) radios.getChildAt(2)).isChecked());
        assertEquals(1f, back.getAlpha(), 0);
        assertEquals(0f, code.getAlpha(), 0);
        screen.findViewById(R.id.rightArrow).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Right from the back wraps to the front (index 0), and left from the front wraps to the
        // back (index 2).
        assertTrue(((RadioButton) radios.getChildAt(0)).isChecked());
        assertEquals(1f, front.getAlpha(), 0);
        screen.findViewById(R.id.leftArrow).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((RadioButton) radios.getChildAt(2)).isChecked());
        // buttons: offers as the brand has offers, no coupons for this brand
        assertEquals(card.getOffersCount() > 0 ? View.VISIBLE : View.INVISIBLE, screen.findViewById(R.id.offerButton).getVisibility());
        // Brand 1 has offers, so the line above checked the VISIBLE case. The coupon button stays
        // INVISIBLE because this brand has none.
        assertTrue(card.getOffersCount() > 0);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btCoupone).getVisibility());
        // details
        screen.findViewById(R.id.infoButton).performClick();
        CardInfoActivity info = Start.follow(CardInfoActivity.class);
        String details = Start.screen(info);
        assertTrue(details, details.contains("у кассы 3"));
        assertTrue(details, details.contains(till));

        // a card with no number: no barcode view, opens on the front, no validity
        Obj plain = serverCard(3);
        Card plainCard = sync(plain);
        CardActivity second = tap(main, plainCard, CardActivity.class);
        assertEquals(View.GONE, second.findViewById(R.id.cardNumber).getVisibility());
        assertEquals(2, ((RadioGroup) second.findViewById(R.id.imageSelection)).getChildCount());
        assertEquals(1f, second.findViewById(R.id.frontThumb).getAlpha(), 0);
        assertEquals(View.GONE, second.findViewById(R.id.dateContainer).getVisibility());
    }

    /** The view of the support dialog fragment shown under this tag. */
    static View dialog(android.support.v4.app.FragmentActivity a, String tag) throws Exception {
        // The fragment's view exists only after its transaction runs, so the lookup by tag is
        // polled.
        return Start.waitFor(() -> {
            android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            return f == null ? null : f.getView();
        });
    }

    static void menuKey(Activity a) {
        // The test relies on this key-down and key-up pair to open the options menu. click then
        // picks the item by its title.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void deleteCard() throws Exception {
        MainActivity main = Start.launch();
        Obj k = serverCard(1, "cardNumber", "12345678");
        Card card = sync(k);
        // from the details screen, answered "no": nothing changes
        CardActivity screen = tap(main, card, CardActivity.class);
        screen.findViewById(R.id.infoButton).performClick();
        CardInfoActivity info = Start.follow(CardInfoActivity.class);
        menuKey(info);
        click(info, string(info, R.string.MENU_ITEM_DELETE_TITLE));
        // rightButton is the dialog's no: nothing is flagged and no delete request leaves.
        dialog(info, "DeleteCardDialogFragment").findViewById(R.id.rightButton).performClick();
        // Waiting until requests are idle makes the absence of /card/delete below meaningful
        // rather than early.
        Start.waitFor(() -> Start.requestsIdle());
        assertFalse(info.isFinishing());
        assertFalse(row(k).isDeleted());
        assertFalse(Backend.paths.contains(Backend.API + "/card/delete"));
        // from the card screen, answered "yes": flagged, screen closed, server told, row gone
        menuKey(screen);
        click(screen, string(screen, R.string.MENU_ITEM_DELETE_TITLE));
        // leftButton is yes. The screen finishes at once, and the row disappears only after the
        // server has been told.
        dialog(screen, "DeleteCardDialogFragment").findViewById(R.id.leftButton).performClick();
        assertTrue(screen.isFinishing());
        Start.waitFor(() -> row(k) == null);
        // The server's card object carries _deleted TRUE once the app's delete has reached it.
        assertEquals(Boolean.TRUE, k.get("_deleted"));
    }

    @Test
    public void refuseAtTill() throws Exception {
        MainActivity main = Start.launch();
        Obj k = serverCard(1, "cardNumber", "87654321");
        Card card = sync(k);
        CardActivity screen = tap(main, card, CardActivity.class);
        View layout = screen.findViewById(R.id.refuseLayout);
        screen.findViewById(R.id.refuse).performClick();
        assertEquals(View.VISIBLE, layout.getVisibility());
        // While the comment box is open, back only hides it and leaves the screen open.
        screen.onBackPressed(); // back closes the comment box first
        assertEquals(View.GONE, layout.getVisibility());
        assertFalse(screen.isFinishing());
        // Refusals from earlier tests may already be listed, so only those after this index are
        // checked.
        int before = Backend.refusals.size();
        long now = System.currentTimeMillis() / 1000;
        screen.findViewById(R.id.refuse).performClick();
        ((EditText) screen.findViewById(R.id.refuseComment)).setText("кассир не нашёл карту");
        screen.findViewById(R.id.sendRefuse).performClick();
        assertEquals(View.GONE, layout.getVisibility());
        screen.findViewById(R.id.refuse).performClick();
        ((EditText) screen.findViewById(R.id.refuseComment)).setText("");
        // An empty comment is still sent, so two refusals are expected.
        screen.findViewById(R.id.sendRefuse).performClick();
        List<String> comments = new ArrayList<>();
        Start.waitFor(() -> {
            comments.clear();
            // Backend.refusals is read under the Backend lock, the same lock serverCard takes.
            synchronized (Backend.class) {
                for (Object o : Backend.refusals.subList(before, Backend.refusals.size())) {
                    Obj r = (Obj) o;
                    assertEquals(String.valueOf(k.get("id")), r.get("cardId"));
                    // refuseTime arrives as a string of seconds.
                    long refuseTime = Long.parseLong((String) r.get("refuseTime"));
                    // the app reads Robolectric's clock, which the looper drives away from the test's
                    assertTrue(Math.abs(refuseTime - now) < 3600);
                    comments.add((String) r.get("comment"));
                }
            }
            // This is true only once both comments are in and no request is running. comments is
            // rebuilt on each poll so that entries are not doubled.
            return Start.requestsIdle() && comments.contains("кассир не нашёл карту") && comments.contains("");
        });
        assertTrue(comments.toString(), comments.contains("кассир не нашёл карту") && comments.contains(""));
    }

    @Test
    public void coupons() throws Exception {
        MainActivity main = Start.launch();
        Obj k = serverCard(2, "cardNumber", "55554444");
        Card card = sync(k);
        // CardList asked for the card's coupons: ten stored, none used
        ArrayList<CardCoupone> stored = new ArrayList<>();
        // loadCoupones fills the given list with the stored coupons of the card's server id; ten
        // were fetched for brand 2's card during the sync.
        CardCoupone.loadCoupones(stored, (Integer) k.get("id"));
        assertEquals(10, stored.size());
        CardActivity screen = tap(main, card, CardActivity.class);
        View button = screen.findViewById(R.id.btCoupone);
        // The coupon button's visibility changes after the screen starts, so it is polled.
        Start.waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        TextView shown = (TextView) dialog(screen, "dlgCouponNumber").findViewById(R.id.dlgMessage);
        Obj first = null;
        synchronized (Backend.class) {
            // The coupon expected on screen is the first one of this card in Backend.coupons'
            // iteration order.
            for (Obj c : Backend.coupons.values()) if (first == null && c.get("idCard").equals(k.get("id"))) first = c;
        }
        assertEquals(first.get("number"), shown.getText().toString());
        // the use is reported, the server hands out one more: ten unused again
        Obj used = first;
        // _usedAt on the server's coupon shows that the app reported the use.
        Start.waitFor(() -> used.get("_usedAt") != null && Start.requestsIdle());
        Start.waitFor(() -> {
            ArrayList<CardCoupone> l = new ArrayList<>();
            CardCoupone.loadCoupones(l, (Integer) k.get("id"));
            // Ten again means the used coupon was dropped locally and the extra one the server
            // handed out was stored.
            return l.size() == 10 && Start.requestsIdle();
        });
        ArrayList<CardCoupone> now = new ArrayList<>();
        CardCoupone.loadCoupones(now, (Integer) k.get("id"));
        for (CardCoupone c : now) assertTrue(c.getIdServer() != (Integer) used.get("idCoupon"));
    }

    /** A JPEG the camera would give: a card-coloured picture of the given size. */
    static byte[] jpeg(int w, int h) throws Exception {
        // Draws a blue rectangle covering the middle three quarters of a black picture and writes
        // it as JPEG through ImageIO, so the bytes decode like a real photo.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(30, 90, 160));
        g.fillRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The next started activity of this class, built with its controller. */
    static <T extends Activity> org.robolectric.android.controller.ActivityController<T> next(Class<T> cls) throws Exception {
        android.content.Intent i = Start.waitFor(() -> {
            // getNextStartedActivity takes started intents in order. Intents for other classes are
            // thrown away until one for cls appears; null keeps waitFor polling.
            android.content.Intent n = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (n != null && !cls.getName().equals(n.getComponent().getClassName())) {
                n = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return n;
        });
        // setup runs the activity built from that intent through its lifecycle until it is
        // visible.
        return org.robolectric.Robolectric.buildActivity(cls, i).setup();
    }

    /**
     * This test installs CardsAddTest.RegionDecoder as a Robolectric shadow.
     */
    @Test
    @Config(shadows = CardsAddTest.RegionDecoder.class)
    public void editCard() throws Exception {
        MainActivity main = Start.launch();
        Obj k = serverCard(1, "cardNumber", "11112222", "description", "старое");
        Card card = sync(k);
        CardActivity screen = tap(main, card, CardActivity.class);
        menuKey(screen);
        click(screen, string(screen, R.string.MENU_ITEM_EDIT_TITLE));
        // The editor is built with next rather than follow because the photo flow later hands it a
        // new intent through this controller.
        org.robolectric.android.controller.ActivityController<EditCardActivity> editor = next(EditCardActivity.class);
        EditCardActivity edit = editor.get();
        assertEquals("Кофейня Зерно", ((TextView) edit.findViewById(R.id.brandName)).getText().toString());
        assertEquals("11112222", ((EditTextWithButton) edit.findViewById(R.id.number)).getText().toString());
        // new front photo: preview, retake, the camera's JPEG, preview, next, back preview, next
        click(edit, string(edit, R.string.lt_change_photo));
        CardFrontPreview frontPreview = Start.follow(CardFrontPreview.class);
        click(frontPreview, string(edit, R.string.lt_retake_photo));
        TakeCardFrontPhoto camera = Start.follow(TakeCardFrontPhoto.class);
        // pictureCallback is a private field of TakeCardPhoto. Reflection reaches it, and a JPEG
        // is fed to it as if the camera had fired.
        java.lang.reflect.Field f = com.TalraNo.Views.TakeCardPhoto.class.getDeclaredField("pictureCallback");
        f.setAccessible(true);
        ((android.hardware.Camera.PictureCallback) f.get(camera)).onPictureTaken(jpeg(1280, 960), null);
        click(Start.follow(CardFrontPreview.class), string(edit, R.string.lt_next));
        click(Start.follow(CardBackPreview.class), string(edit, R.string.lt_next));
        // The photo flow ends by starting EditCardActivity again, and that intent is delivered to
        // the existing editor through newIntent.
        editor.newIntent(next(EditCardActivity.class).getIntent());
        String front = row(k).getFrontFull();
        // Before saving, the row's front points at a tmp_ file.
        assertTrue(front, front.startsWith("tmp_"));
        Start.waitFor(() -> !com.TalraNo.BarcodeRecognition.BarcodeRecognitionManager.getInstance().isRecognizing());
        ((EditTextWithButton) edit.findViewById(R.id.number)).setText("99998888");
        ((EditText) edit.findViewById(R.id.description)).setText("новое");
        click(edit, string(edit, R.string.lt_save));
        // Saving closes the editor at once; the upload and /card/update follow in the background.
        assertTrue(edit.isFinishing());
        Start.waitFor(() -> Start.requestsIdle() && Backend.paths.contains(Backend.API + "/card/update"));
        // the server got the fields and the front photo only
        assertEquals("99998888", k.get("cardNumber"));
        assertEquals("новое", k.get("description"));
        Obj images = (Obj) k.get("actualImages");
        // The new front has an /upload/ server path, while the back, never retaken, stays empty.
        assertTrue(images.toString(), ((String) images.get("frontFull")).startsWith("/upload/"));
        assertEquals("", images.get("backFull"));
        Card stored = row(k);
        assertEquals("99998888", stored.getCardNumber());
        assertEquals(images.get("frontFull"), stored.getFrontFull());
        // Both the stored front and its loaded copy now name the server path instead of the tmp_
        // file.
        assertEquals(images.get("frontFull"), stored.getLoadedFrontFull());
    }
}
