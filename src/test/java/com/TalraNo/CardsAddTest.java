/*
 * Robolectric tests for the card list, adding a card by photographing it, retaking photos, the
 * brand-name check and barcode scanning, all run against the in-process Backend. Each test starts
 * with Start.launch and moves through screens with Start.follow. Buttons are pressed by their
 * visible text through click and find. The shoot helper fakes the camera: it fires the autofocus
 * callback and builds a white JPEG at the camera's picture size, optionally with a ZXing barcode
 * painted on it. It then passes that JPEG to the screen's picture callback. Results on the server
 * side are read from Backend's static collections under the same locks the server code uses, and
 * rows, mine and row convert between server ids and list positions.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.Views.AddCardScreen.AddCardActivity;
import com.TalraNo.Views.AddCardScreen.NewPhoto.CardBackPreview;
import com.TalraNo.Views.AddCardScreen.NewPhoto.CardFrontPreview;
import com.TalraNo.Views.AddCardScreen.NewPhoto.TakeCardBackPhoto;
import com.TalraNo.Views.AddCardScreen.NewPhoto.TakeCardFrontPhoto;
import com.TalraNo.Views.CardScreen.CardActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.ReturnedCardActivity;
import com.TalraNo.Views.SharedCardActivity;
import com.TalraNo.Views.Widgets.EditTextWithButton;
import com.TalraNo.Views.cardactivation.StartActivation;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.Backend;
import server.Obj;

/** Browse and search my cards, add a card by photographing it, retake photos, scan a number. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = CardsAddTest.RegionDecoder.class)
public class CardsAddTest {

    /**
     * Stands in for the device's BitmapRegionDecoder: Robolectric's legacy one throws on null
     * options and gives blank pixels; this one crops the decoded picture.
     */
    @Implements(BitmapRegionDecoder.class)
    public static class RegionDecoder extends ShadowBitmapRegionDecoder {
        /**
         * Holds the encoded bytes this decoder was created from, so decodeRegion can decode the
         * whole picture again and crop it.
         */
        private byte[] data;

        @Implementation
        protected static BitmapRegionDecoder newInstance(byte[] data, int offset, int length, boolean shareable) throws IOException {
            // The base shadow still creates the decoder object. Only the offset..offset+length
            // slice is copied onto this shadow, so later crops see the same bytes even if the
            // caller reuses its array.
            BitmapRegionDecoder decoder = ShadowBitmapRegionDecoder.newInstance(data, offset, length, shareable);
            ((RegionDecoder) Shadow.extract(decoder)).data = Arrays.copyOfRange(data, offset, offset + length);
            return decoder;
        }

        @Implementation
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            // Decodes the full picture on every call and ignores options, so null options are
            // accepted. The Rect is read as origin plus size: Rect(10, 20, 110, 70) yields a
            // 100×50 bitmap starting at (10, 20).
            Bitmap full = BitmapFactory.decodeByteArray(data, 0, data.length);
            return Bitmap.createBitmap(full, rect.left, rect.top, rect.width(), rect.height());
        }
    }

    // ---- browse and search my cards ----

    @Test
    public void browseSearchAndOpenCards() throws Exception {
        // serverCard borrows the first token in Backend.sessions, and iterator().next() throws on
        // an empty map, so a session must exist before it is called.
        Start.launch();
        Obj coffee = serverCard("Кофейня Зерно", "1001");
        Obj books = serverCard("Книжный Лист", "1002");
        Obj drugs = serverCard("Аптека Здоровье", "1003");
        Obj bakery = serverCard("Пекарня Колос", "1004");
        // drugs becomes the only card that is not activated, so it sorts first and a tap on it
        // should open StartActivation.
        drugs.put("isActivated", false);
        drugs.put("activationType", 1);
        ((Map<String, Object>) coffee.get("sharing")).put("status", "SHARED");
        ((Map<String, Object>) bakery.get("sharing")).put("status", "RETURNED");
        // Launches again after the four server cards exist, so the list built here includes them.
        MainActivity main = Start.launch();
        // The expected order of these four cards. The loop at the end also pairs mine.get(i) with
        // screens[i], so both arrays must keep the same order.
        List<Object> mine = Arrays.asList(drugs.get("id"), coffee.get("id"), books.get("id"), bakery.get("id"));

        // not activated first, then by offers of the brand (coffee 2, books 1), then by name
        Start.waitFor(() -> rows(main).containsAll(mine));
        // mine() drops any other cards the list shows, so only the relative order of these four is
        // compared.
        assertEquals(mine, mine(main, mine));
        ListView list = main.findViewById(R.id.cardList);
        View drugsRow = row(main, drugs), coffeeRow = row(main, coffee), booksRow = row(main, books);
        assertEquals(View.VISIBLE, drugsRow.findViewById(R.id.txtActivated).getVisibility());
        assertEquals(View.GONE, booksRow.findViewById(R.id.txtActivated).getVisibility());
        assertEquals(View.VISIBLE, coffeeRow.findViewById(R.id.offerIcon).getVisibility());
        assertEquals(View.GONE, row(main, bakery).findViewById(R.id.offerIcon).getVisibility());
        // coffee's sharing status is SHARED and its row is drawn at half opacity. books has no
        // such status and stays fully opaque.
        assertEquals(0.5f, coffeeRow.findViewById(R.id.layout).getAlpha(), 0.01);
        assertEquals(1f, booksRow.findViewById(R.id.layout).getAlpha(), 0.01);
        assertTrue(Start.screen(main).contains("Аптека Здоровье"));

        // search by the start of the brand name, in any case; a quote is only a character
        TextView search = main.findViewById(R.id.searchView);
        // "Кн" matches only Книжный Лист. The lowercase "к" at 139 also matches Кофейня, while
        // Аптека and Пекарня start with other letters and stay hidden.
        search.setText("Кн");
        Start.waitFor(() -> !rows(main).contains(coffee.get("id")));
        assertEquals(Arrays.asList(books.get("id")), mine(main, mine));
        search.setText("к");
        Start.waitFor(() -> rows(main).contains(coffee.get("id")));
        assertEquals(Arrays.asList(coffee.get("id"), books.get("id")), mine(main, mine));
        // A trailing quote must match literally, so nothing matches and the whole list, other
        // cards included, must become empty.
        search.setText("Кн'");
        Start.waitFor(() -> rows(main).isEmpty());
        search.setText("");
        Start.waitFor(() -> rows(main).containsAll(mine));

        // a tap opens the screen for the card's state
        Class<?>[] screens = {StartActivation.class, SharedCardActivity.class, CardActivity.class, ReturnedCardActivity.class};
        for (int i = 0; i < 4; i++) {
            // rows() skips adapter position 0, so adding 1 turns an index in rows() back into an
            // adapter position.
            int position = rows(main).indexOf(mine.get(i)) + 1;
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the activity its own tap started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Card card = HelperFactory.getHelper().getCardDao().findByServerId(((Number) mine.get(i)).intValue());
            // The activation screen reads its card id under a different extra key than the other
            // three screens. -1 as the default makes a missing extra fail the comparison.
            assertEquals(card.getId(), next.getIntExtra(i == 0 ? "cardactivation.const.ARG_CARD_ID" : "CARD_ID", -1));
        }
    }

    // ---- add a card by photographing it ----

    @Test
    public void addCardByPhotographingIt() throws Exception {
        MainActivity main = Start.launch();
        // Baseline count of recognize requests. The front and back photos should add exactly two,
        // which is checked at 190.
        int recognizes = count("/card/recognize");
        TakeCardBackPhoto back = photographFront(main);
        // the device is slow: the back photo's barcode is recognized only after the form is open
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        // Only the back photo carries a barcode, EAN-13 4006381333931; the front is plain white.
        AsyncTask<?, ?, ?> task = shoot(back, BarcodeFormat.EAN_13, "4006381333931");
        // Blocks until the back photo's task finishes, so the transaction below begins after the
        // task's work is done.
        task.get();
        // The transaction on the shared helper is held while the form opens and is checked with an
        // empty number and the overlay showing. The number is checked only after it ends.
        db.beginTransaction();
        AddCardActivity add;
        try {
            click(Start.follow(CardBackPreview.class), R.string.lt_next);
            add = Start.follow(AddCardActivity.class);
            assertEquals("", number(add).getText().toString());
            // Advances the main looper by exactly the configured delay, so the waiting overlay has
            // had its chance to appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.getWaitingLayoutDelay()));
            assertEquals(View.VISIBLE, add.findViewById(R.id.waitingLayout).getVisibility());
            db.setTransactionSuccessful();
        } finally {
            // Ending the transaction in finally keeps a failed assertion from leaving the database
            // inside an open transaction for the rest of the test.
            db.endTransaction();
        }
        Start.waitFor(() -> "4006381333931".equals(number(add).getText().toString()));
        // A number filled in from recognition is locked against editing.
        assertEquals(EditTextWithButton.State.NOT_EDITABLE, number(add).getState());
        assertEquals(View.GONE, add.findViewById(R.id.waitingLayout).getVisibility());
        Card card = HelperFactory.getHelper().getCardDao().queryForId(add.getIntent().getIntExtra("CARD_ID", 0));
        assertEquals(BarcodeFormat.EAN_13, card.getBarCodeType());
        // The front and back photos each produce a full image and a thumbnail, and all four must
        // exist as files in the app's "img" directory.
        for (String image : new String[] {card.getFrontFull(), card.getFrontThumb(), card.getBackFull(), card.getBackThumb()}) {
            assertTrue(image, main.getDir("img", 0).toPath().resolve(image).toFile().isFile());
        }
        Start.waitFor(() -> Start.requestsIdle() && count("/card/recognize") == recognizes + 2);
        int tmp = HelperFactory.getHelper().getCardDao().queryForId(card.getId()).getTmpCardId();
        assertTrue(tmp > 0);
        // The temporary card on the server must hold all four uploaded images.
        assertEquals(4, ((Map<?, ?>) Backend.tmpCards.get(tmp).get("images")).size());

        // no brand: refused with a hint, nothing sent
        click(add, R.string.lt_save);
        assertEquals(main.getString(R.string.EDIT_CARD_ACTIVITY_BRAND_NAME_REQUIRED), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((TextView) add.findViewById(R.id.brandName)).setText("Книжный Лист");
        ((TextView) add.findViewById(R.id.description)).setText("семейная");
        click(add, R.string.lt_save);
        assertTrue(add.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        // The card is created on the server asynchronously after the activity finishes, so the
        // test polls for it by number.
        Obj created = Start.waitFor(() -> serverCardWithNumber("4006381333931"));
        assertEquals(2, ((Number) created.get("_brand")).intValue());
        assertEquals("EAN_13", created.get("barCodeType"));
        assertEquals("семейная", created.get("description"));
        Map<?, ?> images = (Map<?, ?>) created.get("actualImages");
        assertFalse(images.get("frontFull").toString().isEmpty());
        assertFalse(images.get("backThumb").toString().isEmpty());
        // The local row gets its server id only after the create request returns, so the test
        // waits for it to become non-zero.
        Start.waitFor(() -> HelperFactory.getHelper().getCardDao().queryForId(card.getId()).getServerId() != 0);
        Card saved = HelperFactory.getHelper().getCardDao().queryForId(card.getId());
        assertEquals(((Number) created.get("id")).intValue(), saved.getServerId());
        assertEquals("Книжный Лист", saved.getBrand().getName());
        // After saving, the local thumbnail name is the server's actualImages path.
        assertEquals(images.get("frontThumb"), saved.getFrontThumb());
        Start.waitFor(() -> rows(main).contains(saved.getServerId()));
    }

    // ---- retake photos ----

    @Test
    public void retakePhotosWhileAdding() throws Exception {
        MainActivity main = Start.launch();
        TakeCardBackPhoto back = photographFront(main);
        // A plain white front photo with no barcode, so the form opens without a number.
        shoot(back, null, null);
        click(Start.follow(CardBackPreview.class), R.string.lt_next);
        AddCardActivity add = Start.follow(AddCardActivity.class);
        int id = add.getIntent().getIntExtra("CARD_ID", 0);
        // Waits until the temporary card exists, so before captures its tmp id and original image
        // names.
        Start.waitFor(() -> Start.requestsIdle() && HelperFactory.getHelper().getCardDao().queryForId(id).getTmpCardId() != 0);
        Card before = HelperFactory.getHelper().getCardDao().queryForId(id);
        int recognizes = count("/card/recognize");

        // no number: the dialog offers to enter it
        ((TextView) add.findViewById(R.id.brandName)).setText("Аптека Здоровье");
        click(add, R.string.lt_save);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its fragment tag. Pressing its right button must leave the form
        // open.
        DialogFragment dialog = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("DialogBase.DLG_NO_CARD_NUMBER");
        assertNotNull(dialog);
        dialog.getDialog().findViewById(R.id.rightButton).performClick();
        assertFalse(add.isFinishing());

        click(add, R.string.lt_change_photo);
        // Changing the photo goes through the EditPhoto screens, which are separate classes from
        // the NewPhoto screens used when adding.
        click(Start.follow(com.TalraNo.Views.AddCardScreen.EditPhoto.CardFrontPreview.class), R.string.lt_retake_photo);
        shoot(Start.follow(com.TalraNo.Views.AddCardScreen.EditPhoto.TakeCardFrontPhoto.class), BarcodeFormat.EAN_8, "96385074");
        click(Start.follow(com.TalraNo.Views.AddCardScreen.EditPhoto.CardFrontPreview.class), R.string.lt_next);
        click(Start.follow(com.TalraNo.Views.AddCardScreen.EditPhoto.CardBackPreview.class), R.string.lt_next);
        AddCardActivity again = Start.follow(AddCardActivity.class);
        Start.waitFor(() -> "96385074".equals(number(again).getText().toString()));
        Card after = HelperFactory.getHelper().getCardDao().queryForId(id);
        // Only the front was retaken, so the front image name changes and the back stays the same.
        assertNotEquals(before.getFrontFull(), after.getFrontFull());
        assertEquals(before.getBackFull(), after.getBackFull());
        // Only the new front photo is recognized again, so exactly one more recognize request is
        // sent.
        Start.waitFor(() -> Start.requestsIdle() && count("/card/recognize") == recognizes + 1);
        // The retake reuses the existing temporary card instead of creating another one.
        assertEquals(before.getTmpCardId(), HelperFactory.getHelper().getCardDao().queryForId(id).getTmpCardId());

        ((TextView) again.findViewById(R.id.brandName)).setText("Аптека Здоровье");
        click(again, R.string.lt_save);
        Obj created = Start.waitFor(() -> serverCardWithNumber("96385074"));
        assertEquals("EAN_8", created.get("barCodeType"));
        assertEquals(3, ((Number) created.get("_brand")).intValue());
    }

    // ---- the brand check of the card form ----

    @Test
    public void unknownBrandNameAsksBeforeSaving() throws Exception {
        MainActivity main = Start.launch();
        shoot(photographFront(main), null, null);
        click(Start.follow(CardBackPreview.class), R.string.lt_next);
        AddCardActivity add = Start.follow(AddCardActivity.class);
        // The number is typed by hand, so only the brand name can hold the save back.
        number(add).setText("5550123");
        ((TextView) add.findViewById(R.id.brandName)).setText("Пекарня Колос");
        click(add, R.string.lt_save);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("DialogBase.DLG_SUSPICIOUS_BRAND_NAME");
        assertNotNull(dialog);
        // Pressing the right button keeps the form open.
        dialog.getDialog().findViewById(R.id.rightButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());

        // the same name once more is taken as meant
        click(add, R.string.lt_save);
        assertTrue(add.isFinishing());
        Obj created = Start.waitFor(() -> serverCardWithNumber("5550123"));
        // The server brand that the new card points to carries the typed name.
        assertEquals("Пекарня Колос", Backend.brands.get(((Number) created.get("_brand")).intValue()).get("name"));
    }

    // ---- scan a number ----

    @Test
    public void scanTheCardNumber() throws Exception {
        MainActivity main = Start.launch();
        shoot(photographFront(main), null, null);
        click(Start.follow(CardBackPreview.class), R.string.lt_next);
        AddCardActivity add = Start.follow(AddCardActivity.class);

        // no scanner app yet: the app offers to install one
        while (shadowOf(add).getNextStartedActivityForResult() != null) continue;
        // While nothing resolves the SCAN intent, the app shows an alert dialog instead of
        // starting an activity.
        click(add, R.string.lt_scan);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(add).getNextStartedActivityForResult());

        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers an activity for the SCAN action with the DEFAULT category, so the package
        // manager now reports a scanner app.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

        // the scanner app is left without a result: nothing changes
        click(add, R.string.lt_scan);
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A cancelled result with null data must leave the number field empty.
        shadowOf(add).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("", number(add).getText().toString());

        click(add, R.string.lt_scan);
        scan = shadowOf(add).getNextStartedActivityForResult().intent;
        // The SCAN_RESULT text becomes the card number, and SCAN_RESULT_FORMAT ends up as the
        // card's barCodeType on the server at 327.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "CARD-7781").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        assertEquals("CARD-7781", number(add).getText().toString());
        assertEquals(EditTextWithButton.State.NOT_EDITABLE, number(add).getState());

        ((TextView) add.findViewById(R.id.brandName)).setText("Кофейня Зерно");
        click(add, R.string.lt_save);
        Obj created = Start.waitFor(() -> serverCardWithNumber("CARD-7781"));
        assertEquals("CODE_128", created.get("barCodeType"));
    }

    // ---- helpers ----

    /** From the main screen's add button to the back photo screen, the front (a picture, no barcode) taken. */
    private static TakeCardBackPhoto photographFront(MainActivity main) throws Exception {
        main.findViewById(R.id.addCardButton).performClick();
        // The add button opens a popup window, and newCard inside it starts the photo flow.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.newCard).performClick();
        shoot(Start.follow(TakeCardFrontPhoto.class), null, null);
        click(Start.follow(CardFrontPreview.class), R.string.lt_next);
        return Start.follow(TakeCardBackPhoto.class);
    }

    /** Presses the shutter; the camera (the device) answers with a JPEG of the card, a barcode over most of it. */
    private static AsyncTask<?, ?, ?> shoot(Activity screen, BarcodeFormat format, String number) throws Exception {
        // Reads the private fields "camera" here and "task" at 361 by reflection, so the photo
        // screens must keep these field names.
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        screen.findViewById(R.id.takePhotoButton).performClick();
        // Reports autofocus success. The JPEG callback the screen registered with the camera is
        // then read from its mJpegCallback field.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
        Camera.Size size = camera.getParameters().getPictureSize();
        BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        // Every pixel starts white, so a call with a null number gives a picture with nothing to
        // recognize.
        for (int y = 0; y < size.height; y++) for (int x = 0; x < size.width; x++) img.setRGB(x, y, 0xffffff);
        if (number != null) {
            // The code is 90% of the width and half of the height, offset by width/20 and height/4
            // so it sits centred. For a 640×480 picture, the 576×240 code starts at (32, 120) and
            // leaves 32 pixels at the sides and 120 above and below.
            BitMatrix m = new MultiFormatWriter().encode(number, format, size.width * 9 / 10, size.height / 2);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) img.setRGB(size.width / 20 + x, size.height / 4 + y, 0);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        // Passes the encoded JPEG to the screen exactly as the camera would deliver a taken
        // picture.
        jpeg.onPictureTaken(out.toByteArray(), camera);
        // Returns the task the screen started for this photo, so callers can wait on it with
        // get().
        return ReflectionHelpers.getField(screen, "task");
    }

    private static EditTextWithButton number(Activity add) {
        return add.findViewById(R.id.number);
    }

    /** Clicks the view showing this text (or its nearest clickable parent). */
    private static void click(Activity a, int text) {
        // Depth-first search from the decor view. The first TextView whose text equals the string
        // wins.
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull(a.getString(text), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        // contentEquals compares the text as a CharSequence, so styled text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Server ids of the card list's rows, in list order. */
    private static List<Object> rows(MainActivity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.cardList)).getAdapter();
        List<Object> ids = new ArrayList<>();
        // Adapter positions 0 and count-1 are skipped as rows that are not cards. An adapter with
        // two or fewer items gives an empty list.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            // Ids are added as boxed Integers, so contains and equals against the ids in Obj match
            // only if the server stores them as Integer.
            ids.add(row.getInt(row.getColumnIndex("cardServerId")));
        }
        return ids;
    }

    private static List<Object> mine(MainActivity main, List<Object> mine) {
        List<Object> shown = rows(main);
        // retainAll keeps the list order of shown, which is the order being compared.
        shown.retainAll(mine);
        return shown;
    }

    private static View row(MainActivity main, Obj card) {
        ListView list = main.findViewById(R.id.cardList);
        // +1 maps the index in rows() back to an adapter position. A card that isn't listed gives
        // indexOf -1, which becomes position 0.
        return list.getAdapter().getView(rows(main).indexOf(card.get("id")) + 1, null, list);
    }

    private static int count(String action) {
        // Server threads append to Backend.paths, so the count is taken while holding the list's
        // own lock.
        synchronized (Backend.paths) {
            // Counts only exact matches of Backend.API plus the action path.
            return (int) Backend.paths.stream().filter((Backend.API + action)::equals).count();
        }
    }

    private static Obj serverCardWithNumber(String number) {
        synchronized (Backend.class) {
            // Returns the first card with this number, or null while no such card exists.
            for (Obj k : Backend.cards.values()) if (number.equals(k.get("cardNumber"))) return k;
        }
        return null;
    }

    /** A card of the app's customer, made on the server (as by another device of the customer). */
    private static Obj serverCard(String brand, String number) throws Exception {
        String token;
        synchronized (Backend.class) {
            // Takes whichever session token the map iterates first, so the card belongs to the
            // customer of that session.
            token = Backend.sessions.keySet().iterator().next();
        }
        HttpURLConnection c = (HttpURLConnection) new URL(Config.getBaseUrl() + "/card/create").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", "token=" + token);
        try (OutputStream out = c.getOutputStream()) {
            // The Cyrillic brand name is URL-encoded. The number is sent as it stands, and the
            // numbers used here are plain digits.
            out.write(("brandName=" + URLEncoder.encode(brand, "UTF-8") + "&cardNumber=" + number).getBytes("UTF-8"));
        }
        // getResponseCode sends the request and waits for the reply. The card is then looked up in
        // Backend by its number.
        assertEquals(200, c.getResponseCode());
        return serverCardWithNumber(number);
    }
}
