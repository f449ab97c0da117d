/*
 * Drives whole screens under Robolectric against the in-process Backend: registering a phone and
 * filling in the questionnaire with each kind of field, the feedback form's validation and
 * sending, merging of feedback requests, notification switches saved on pause, and the formatting
 * of dates and validity texts. Each test first calls Start.launch. register, fieldView, type and
 * card are helpers for the questionnaire test, which needs a registered customer for the form to
 * stay open and local cards whose filled state the save updates. The server's stored data
 * (customer form, feedback, settings) is read back directly from Backend to check what the app
 * sent.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.TalraNo.Common.DateStringFormater;
import com.TalraNo.Common.DateUtil;
import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.FormField;
import com.TalraNo.Model.helpers.FormDb;
import com.TalraNo.NetClient.Actions.FeedbackReceive;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.TalraNo.Views.CabinetScreens.RegistrationActivity;
import com.TalraNo.Views.FeedbackActivity;
import com.TalraNo.Views.SettingsActivity;
import com.TalraNo.Views.Widgets.CustomButton;
import com.TalraNo.Views.userform.FormActivity;
import com.TalraNo.offernotifyservice.OfferNotifyService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.Obj;

/** The questionnaire, feedback, notification settings, and the date and validity texts. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /** Registers a new phone through the check-registration and registration screens. */
    static Obj register(String phone) throws Exception {
        // Takes the check-registration screen, enters the phone and continues; the password,
        // confirmation and consent checkbox on the next screen are all set before the confirm
        // click.
        CheckRegistrationActivity check = Start.follow(CheckRegistrationActivity.class);
        ((EditText) check.findViewById(R.id.uiPhoneNumber)).setText(phone);
        check.findViewById(R.id.loginButton).performClick();
        RegistrationActivity reg = Start.follow(RegistrationActivity.class);
        ((EditText) reg.findViewById(R.id.password)).setText("secret1");
        ((EditText) reg.findViewById(R.id.confirmPassword)).setText("secret1");
        ((android.widget.CheckBox) reg.findViewById(R.id.agree)).setChecked(true);
        reg.findViewById(R.id.smsConfirmButton).performClick();
        // Waiting for both the login and idle requests means the server has stored the customer
        // before it is looked up.
        Start.waitFor(() -> UserInfo.isUserLoggedIn() && Start.requestsIdle());
        // Returns the first customer in Backend.customers that has a login; if none has one, the
        // AssertionError below fails the test.
        for (Obj c : Backend.customers.values()) {
            if (c.get("login") != null) {
                return c;
            }
        }
        throw new AssertionError("no customer registered");
    }

    /**
     * Each form field's view is tagged with its field id as an Integer, and findViewWithTag
     * compares tags with equals, so the boxed int matches.
     */
    static View fieldView(FormActivity form, int id) {
        return form.findViewById(R.id.formContent).findViewWithTag(id);
    }

    /**
     * Typing goes into the field's ffEditValue box, the same box that text fields and the date
     * field use.
     */
    static void type(FormActivity form, int id, String text) {
        ((EditText) fieldView(form, id).findViewById(R.id.ffEditValue)).setText(text);
    }

    /**
     * Stores a local Card that needs the fields in the given JSON id array, so saving the form can
     * mark it filled or not. Example: with fields 1 and 3 saved and 11 left empty, "[1,3]" becomes
     * filled and "[1,11]" stays unfilled, as the asserts further down check.
     */
    static Card card(String fieldIds) throws Exception {
        Card card = new Card();
        card.setFormFieldIds(fieldIds);
        HelperFactory.getHelper().getCardDao().create(card);
        return card;
    }

    @Test
    public void questionnaire() throws Exception {
        Start.launch();
        // anonymous: the form sends to the registration check and closes
        FormActivity anon = Robolectric.buildActivity(FormActivity.class).setup().get();
        // Without a login the form finishes at once during setup.
        assertTrue(anon.isFinishing());
        Obj customer = register("+7 900 111-22-33");

        FormActivity form = Robolectric.buildActivity(FormActivity.class).setup().get();
        assertFalse(form.isFinishing());
        String shown = Start.screen(form);
        // Every field except checkboxes must show its name on screen.
        for (Obj f : Backend.formFields.values()) {
            if (!"CHECKBOX".equals(f.get("type"))) {
                assertTrue(f.get("name") + " in " + shown, shown.contains((String) f.get("name")));
            }
        }
        type(form, 1, "Анна");
        type(form, 2, "anna@example.com");
        type(form, 6, "2");
        type(form, 7, "1.65");
        type(form, 8, "Люблю кофе");
        type(form, 10, "Садовая");
        // date through its picker
        fieldView(form, 3).findViewById(R.id.ffEditValue).performClick();
        // Clicking the date field opens a DatePickerDialog. Setting 17 May 1990 and confirming
        // must show "17.05.1990", day.month.year with two-digit day and month.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, Calendar.MAY, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Start.waitFor(() -> true);
        assertEquals("17.05.1990", ((TextView) fieldView(form, 3).findViewById(R.id.ffEditValue)).getText().toString());
        // radio
        ((RadioButton) fieldView(form, 4).findViewById(R.id.ffRbRight)).performClick();
        // select: the link in the title opens the list; position 0 is "not chosen"
        TextView select = (TextView) fieldView(form, 5).findViewById(R.id.ffTitle);
        ((Spanned) select.getText()).getSpans(0, select.length(), ClickableSpan.class)[0].onClick(select);
        Start.waitFor(() -> true);
        ListView list = (ListView) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("DialogBase.DLG_FORM_FIELD_SELECTER")).getView().findViewById(R.id.dlgList);
        // Item 2 is picked, and the title then ends with the chosen value, which is also what is
        // saved for field 5.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Start.waitFor(() -> true);
        assertTrue(select.getText().toString(), select.getText().toString().endsWith("Санкт-Петербург"));
        // check list: tick two of three and save
        fieldView(form, 12).findViewById(R.id.ffChange).performClick();
        Start.waitFor(() -> true);
        View chk = ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("DialogBase.DLG_FORM_FIELD_CHECKER")).getView();
        ListView checks = (ListView) chk.findViewById(R.id.dlgList);
        // Ticking items 0 and 2 of three shows them joined as "Спорт, Кино". On the server each
        // option is its own field, so 13 and 15 hold the texts and 14 stays unset, as checked
        // below.
        checks.setItemChecked(0, true);
        checks.setItemChecked(2, true);
        chk.findViewById(R.id.dlgSave).performClick();
        Start.waitFor(() -> true);
        assertEquals("Спорт, Кино", ((TextView) fieldView(form, 12).findViewById(R.id.ffValues)).getText().toString());

        Card filled = card("[1,3]");
        Card unfilled = card("[1,11]");
        // The form's CustomButton saves and closes the screen.
        ShellTest.child(form.getWindow().getDecorView(), CustomButton.class, null).performClick();
        assertTrue(form.isFinishing());
        Obj saved = (Obj) customer.get("form");
        // The server form is filled in over the requests, so the wait needs at least ten entries
        // and no requests in flight.
        Start.waitFor(() -> saved.size() >= 10 && Start.requestsIdle());
        assertEquals("Анна", saved.get("1"));
        assertEquals("17.05.1990", saved.get("3"));
        assertEquals("Женский", saved.get("4"));
        assertEquals("Санкт-Петербург", saved.get("5"));
        assertEquals("1.65", saved.get("7"));
        assertEquals("Спорт", saved.get("13"));
        assertEquals("Кино", saved.get("15"));
        // Fields never filled (14, the unticked option, and 11) are absent, not empty.
        assertNull(saved.get("14"));
        assertNull(saved.get("11"));
        // The street typed into field 10 is checked in the local form store.
        Map<Integer, FormField> local = FormDb.loadFormMapById();
        assertEquals("Садовая", local.get(10).getValue());
        assertTrue(HelperFactory.getHelper().getCardDao().queryForId(filled.getId()).isFormFilled());
        assertFalse(HelperFactory.getHelper().getCardDao().queryForId(unfilled.getId()).isFormFilled());

        // opened again, the form shows what was saved
        FormActivity again = Robolectric.buildActivity(FormActivity.class).setup().get();
        assertEquals("Анна", ((TextView) fieldView(again, 1).findViewById(R.id.ffEditValue)).getText().toString());
        assertTrue(((RadioButton) fieldView(again, 4).findViewById(R.id.ffRbRight)).isChecked());
    }

    @Test
    public void feedback() throws Exception {
        Start.launch();
        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity fb = screen.get();
        EditText name = (EditText) fb.findViewById(R.id.name);
        EditText email = (EditText) fb.findViewById(R.id.email);
        EditText message = (EditText) fb.findViewById(R.id.message);
        TextView brand = (TextView) fb.findViewById(R.id.actBrandSelector);
        // Before a choice, the brand selector shows the app's own name.
        assertEquals(fb.getString(R.string.SkyCard), brand.getText().toString());
        View send = fb.findViewById(R.id.sendButton);
        // each missing field is named, and nothing goes out
        String[][] steps = {{"", "", "", "FEEDBACK_ACTIVITY_NAME_MISSING"}, {"Олег", "", "", "FEEDBACK_ACTIVITY_EMAIL_MISSING"},
            {"Олег", "oleg@example.com", "", "FEEDBACK_ACTIVITY_MESSAGE_MISSING"}};
        for (String[] step : steps) {
            name.setText(step[0]);
            email.setText(step[1]);
            message.setText(step[2]);
            send.performClick();
            // The expected text is looked up by resource name at run time, so the asserts compare
            // against the app's own string.
            assertEquals(fb.getString(fb.getResources().getIdentifier(step[3], "string", fb.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
        // No row passed validation, so the screen stays open.
        assertFalse(fb.isFinishing());

        // brand chosen in the selector (brands with offers are listed after the app's own entry)
        brand.performClick();
        Start.waitFor(() -> true);
        DialogFragment dlg = (DialogFragment) fb.getSupportFragmentManager().findFragmentByTag("FeedbackActivity.SELECTBRAND");
        ListView brands = (ListView) dlg.getView().findViewById(R.id.dlgList);
        // The list is loaded from the cursor, so the wait is for more than the one entry of the
        // app itself.
        Start.waitFor(() -> brands.getCount() > 1);
        // Row 1's cursor gives the brand name in column 2 and its server id in column 1; the sent
        // brandId must equal that id.
        String chosen = ((android.database.Cursor) brands.getItemAtPosition(1)).getString(2);
        int chosenServerId = ((android.database.Cursor) brands.getItemAtPosition(1)).getInt(1);
        brands.performItemClick(brands.getChildAt(1), 1, brands.getItemIdAtPosition(1));
        Start.waitFor(() -> true);
        assertEquals(chosen, brand.getText().toString());
        // the screen paused and resumed keeps the chosen brand and the typed name and email
        screen.pause().resume();
        assertEquals(chosen, brand.getText().toString());

        // Name and email still hold the last step's values, so adding a message makes the form
        // valid.
        message.setText("Хорошие скидки");
        ((RatingBar) fb.findViewById(R.id.ratingBar)).setRating(4);
        send.performClick();
        assertTrue(fb.isFinishing());
        // Exactly one feedback entry must arrive; rating 4 goes out as the string "4".
        Start.waitFor(() -> Backend.feedback.size() == 1 && Start.requestsIdle());
        Obj sent = (Obj) Backend.feedback.get(0);
        assertEquals("Хорошие скидки", sent.get("message"));
        assertEquals("Олег", sent.get("senderName"));
        assertEquals("oleg@example.com", sent.get("senderMail"));
        assertEquals("4", sent.get("mark"));
        assertEquals(String.valueOf(chosenServerId), sent.get("brandId"));
    }

    @Test
    public void feedbackMergeKeepsEachEntrysOwnFields() throws Exception {
        Start.launch();
        // A plain message merged with a survey answer must give a messages array of two entries,
        // each carrying only its own fields. The plain one has no surveyId, and the survey's
        // numeric fields come out as strings.
        FeedbackReceive plain = new FeedbackReceive();
        plain.setMessage("first");
        FeedbackReceive survey = new FeedbackReceive();
        survey.setSurveyId(7);
        survey.setOpinion(3);
        survey.setBrandId(2);
        survey.setMark(5);
        survey.setMessage("second");
        plain.merge(survey);
        JSONArray messages = new JSONArray(plain.getRequestParams().get("messages"));
        assertEquals(2, messages.length());
        assertFalse(messages.getJSONObject(0).has("surveyId"));
        assertEquals("7", messages.getJSONObject(1).getString("surveyId"));
        assertEquals("3", messages.getJSONObject(1).getString("opinion"));
        assertEquals("2", messages.getJSONObject(1).getString("brandId"));
        assertEquals("5", messages.getJSONObject(1).getString("mark"));
    }

    @Test
    public void notificationSettings() throws Exception {
        Start.launch();
        ActivityController<SettingsActivity> ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = ctl.get();
        android.widget.CompoundButton near = (android.widget.CompoundButton) settings.findViewById(R.id.swNearOffers);
        android.widget.CompoundButton birthday = (android.widget.CompoundButton) settings.findViewById(R.id.swBirthdayOffers);
        // Nearby notifications are on by default.
        assertTrue(near.isChecked());
        // leaving without a change sends nothing but still starts the notification pass
        ctl.pause();
        // Pausing without a change still starts OfferNotifyService, and once requests are idle no
        // settings/save request has been made.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OfferNotifyService.class.getName(), service.getComponent().getClassName());
        Start.waitFor(() -> Start.requestsIdle());
        assertFalse(Backend.paths.contains(Backend.API + "/settings/save"));

        ctl.resume();
        // Switching off nearby and birthday takes effect in Settings at once, before the pause.
        near.performClick();
        birthday.performClick();
        assertFalse(Settings.isNearNotifyAction());
        assertFalse(Settings.isBirthdayNotifyAction());
        assertTrue(Settings.isNewNotifyAction());
        // Pausing after a change sends the save. The wait is on PCPreferences.isSettingsSaved, and
        // the test then reads the first customer's stored settings: the two switched off, new
        // offers still on.
        ctl.pause();
        Obj customer = Backend.customers.values().iterator().next();
        Start.waitFor(() -> PCPreferences.isSettingsSaved() && Start.requestsIdle());
        Obj stored = (Obj) customer.get("settings");
        assertEquals(false, stored.get("notifyAboutNearbyOffers"));
        assertEquals(false, stored.get("notifyAboutBirthdayOffers"));
        assertEquals(true, stored.get("notifyAboutNewOffers"));
    }

    @Test
    public void validityTexts() throws Exception {
        Start.launch();
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        java.text.SimpleDateFormat dot = new java.text.SimpleDateFormat("dd.MM.yyyy");
        java.util.Date ahead2 = new java.util.Date(now + 2 * day);
        java.util.Date ahead10 = new java.util.Date(now + 10 * day);
        // Start in 2 days and end in 10 days gives "Действует с <start> по <end>", with dates as
        // dd.MM.yyyy.
        assertEquals("Действует с " + dot.format(ahead2) + " по " + dot.format(ahead10),
                DateStringFormater.getCardValidation(ahead2, ahead10));
        java.util.Date past = new java.util.Date(now - 10 * day);
        // When the start has passed, an end tomorrow or the day after is named in words; a later
        // end is given as a date, also when the start is null.
        assertEquals("Действует до: завтра", DateStringFormater.getCardValidation(past, new java.util.Date(now + day)));
        assertEquals("Действует до: послезавтра", DateStringFormater.getCardValidation(past, ahead2));
        assertEquals("Действует до: " + dot.format(ahead10), DateStringFormater.getCardValidation(null, ahead10));
        // An end one day ago gives the expired text whatever the start.
        assertEquals("Срок действия истёк", DateStringFormater.getCardValidation(past, new java.util.Date(now - day)));
        // Start and end within one day (end 12 hours after start) gives "Действует только <date>".
        assertEquals("Действует только " + dot.format(ahead2),
                DateStringFormater.getCardValidation(ahead2, new java.util.Date(ahead2.getTime() + day / 2)));
        // With no end, a future start gives only "Действует с <date>"; a past or null start gives
        // null.
        assertEquals("Действует с " + dot.format(ahead2), DateStringFormater.getCardValidation(ahead2, null));
        assertNull(DateStringFormater.getCardValidation(past, null));
        assertNull(DateStringFormater.getCardValidation(null, null));

        // expiry alert: only within the next 7 days
        Card card = new Card();
        // The expiry alert appears for an end 3 days ahead, but not for 10 days ahead or for one
        // already past.
        card.setDateTo(new java.util.Date(now + 3 * day));
        assertEquals("Срок действия карты истекает " + dot.format(card.getDateTo()), card.getExpirationAlert());
        card.setDateTo(ahead10);
        assertNull(card.getExpirationAlert());
        card.setDateTo(past);
        assertNull(card.getExpirationAlert());

        // server seconds and birthdays
        assertNull(Utils.apiTimestampToDate(0));
        assertEquals(5000L, Utils.apiTimestampToDate(5).getTime());
        Calendar birthday = Calendar.getInstance();
        // "1990-05-17" is parsed as a birthday and moved to the current year, returned in seconds,
        // hence the *1000. The result must keep month and day.
        birthday.setTimeInMillis(DateUtil.getBirthdayCurYearTimestamp(DateStringFormater.getBirthday("1990-05-17")) * 1000);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), birthday.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birthday.get(Calendar.MONTH));
        assertEquals(17, birthday.get(Calendar.DAY_OF_MONTH));
        // A day.month.year string is not accepted and yields Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, DateStringFormater.getBirthday("17.05.1990"));
    }
}
