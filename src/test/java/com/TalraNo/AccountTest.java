/*
 * Drives the account screens under Robolectric against the in-process test server, whose static
 * records are read directly: request paths, customers, sessions keyed by token with a customer id
 * as value, and the last code sent to each phone. Each test types into fields and clicks through
 * the screens, follows the activities they start with Start.follow, and waits for asynchronous
 * results with Start.waitFor. It then checks both sides: the app's UserInfo, local database and
 * preferences, and the server's hashes, sessions and request counts. Helpers reach the cabinet
 * through the main menu, find views by their title, and recompute the server's password hash.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Views.CabinetScreens.CabinetActivity;
import com.TalraNo.Views.CabinetScreens.ChangeLoginActivity;
import com.TalraNo.Views.CabinetScreens.ChangePasswordActivity;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.TalraNo.Views.CabinetScreens.LoginActivity;
import com.TalraNo.Views.CabinetScreens.RegistrationActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.Widgets.CustomButton;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.Obj;

/** Account jobs: check registration, register, log in, recover, cabinet, logout, change password/login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void registerLogoutAndLogIn() throws Exception {
        MainActivity main = Start.launch();
        String phone = "+7 900 111-22-33";
        // Starting logged out makes the cabinet entry lead to the phone check.
        logout(main);
        CheckRegistrationActivity check = openCheckRegistration(main);

        // an empty login is refused on the screen, nothing is sent
        int checks = count("/auth/checkRegistration");
        type(check, R.id.uiPhoneNumber, "");
        click(check, R.id.loginButton);
        assertEquals(check.getString(R.string.CHECK_REGISTRATION_ACTIVITY_LOGIN_REQUIRED), ShadowToast.getTextOfLatestToast());
        assertEquals(checks, count("/auth/checkRegistration"));
        type(check, R.id.uiPhoneNumber, phone);
        click(check, R.id.loginButton);
        // A phone the server does not know leads to registration.
        RegistrationActivity reg = Start.follow(RegistrationActivity.class);

        type(reg, R.id.password, "secret1");
        type(reg, R.id.confirmPassword, "secret2");
        ((android.widget.CheckBox) reg.findViewById(R.id.agree)).setChecked(true);
        click(reg, R.id.smsConfirmButton);
        assertEquals(reg.getString(R.string.REGISTRATION_ACTIVITY_PASSWORDS_NOT_MATCH), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.confirmPassword, "secret1");
        click(reg, R.id.smsConfirmButton);
        Start.waitFor(() -> phone.equals(UserInfo.getLogin()));
        Start.waitFor(reg::isFinishing);
        Obj customer = customer(phone);
        // Recomputes the hash with the salt the server stored; equality proves that "secret1" was
        // sent and hashed by the same formula.
        assertEquals(hashPassword("secret1", (String) customer.get("salt")), customer.get("passwordHash"));
        assertEquals(customer.get("customerCode"), UserInfo.getCustomerCode());

        // cabinet shows the login; logout clears the local account and the server session
        CabinetActivity cabinet = openCabinet(main);
        assertTrue(Start.screen(cabinet).contains(phone));
        // A card is stored first so that logout's clearing of the local database shows: countOf
        // must drop to 0.
        com.TalraNo.Database.HelperFactory.getHelper().getCardDao().create(new com.TalraNo.Model.Card());
        int logouts = count("/auth/logout");
        titled(cabinet, cabinet.getString(R.string.lt_logout)).performClick();
        // Waits both for the logout request and for the app's requests to finish, so the local and
        // server state below are final.
        Start.waitFor(() -> count("/auth/logout") > logouts && Start.requestsIdle());
        assertTrue(cabinet.isFinishing());
        assertNull(UserInfo.getLogin());
        assertEquals(0, com.TalraNo.Database.HelperFactory.getHelper().getCardDao().countOf());
        // No session token maps to this customer any longer.
        assertFalse(Backend.sessions.containsValue(customer.get("id")));

        // registered now: check registration leads to login; a wrong password first, then the right one
        check = openCheckRegistration(main);
        type(check, R.id.uiPhoneNumber, phone);
        click(check, R.id.loginButton);
        LoginActivity login = Start.follow(LoginActivity.class);
        // The login screen arrives with the checked phone already filled in.
        assertEquals(phone, ((EditText) login.findViewById(R.id.uiPhoneNumber)).getText().toString());
        type(login, R.id.password, "wrong");
        click(login, R.id.loginButton);
        // The server's wrong-password message must show, and the account must stay logged out.
        Start.waitFor(() -> "Неверный пароль".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserInfo.getLogin());
        type(login, R.id.password, "secret1");
        click(login, R.id.loginButton);
        Start.waitFor(() -> phone.equals(UserInfo.getLogin()));
        Start.waitFor(login::isFinishing);
        // Waits for requests to finish so the new session is recorded on the server before it is
        // checked.
        Start.waitFor(Start::requestsIdle);
        assertTrue(Backend.sessions.containsValue(customer.get("id")));
    }


    @Test
    public void forgotPasswordResumedAfterInterruptionWithWrongCodeThenResend() throws Exception {
        MainActivity main = Start.launch();
        String phone = "+7 900 222-33-44";
        // Registering and then logging out makes the phone known, so the check leads to the login
        // screen with its recovery button.
        register(main, phone, "first1");
        logout(main);
        CheckRegistrationActivity check = openCheckRegistration(main);
        type(check, R.id.uiPhoneNumber, phone);
        click(check, R.id.loginButton);
        LoginActivity login = Start.follow(LoginActivity.class);
        click(login, R.id.passwordRecoveryButton);
        // Password recovery reuses the registration screen.
        RegistrationActivity reg = Start.follow(RegistrationActivity.class);
        type(reg, R.id.password, "second2");
        type(reg, R.id.confirmPassword, "second2");
        click(reg, R.id.smsConfirmButton);
        // Both conditions are needed: a code was sent, and the screen has switched to the code
        // form.
        Start.waitFor(() -> Backend.lastCode(phone) != null && reg.findViewById(R.id.confirmLayout).isShown());

        // the app is left here and opened again: the code screen comes back with the typed password
        Robolectric.buildActivity(MainActivity.class).setup();
        RegistrationActivity again = Start.follow(RegistrationActivity.class);
        assertTrue(again.findViewById(R.id.confirmLayout).isShown());
        String first = Backend.lastCode(phone);
        // Picks a code sure to be wrong: "1111" if the real one is "0000", otherwise "0000".
        type(again, R.id.smsCode, first.equals("0000") ? "1111" : "0000");
        click(again, R.id.loginButton);
        Start.waitFor(() -> "Неверный код".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code empties the code field.
        Start.waitFor(() -> ((EditText) again.findViewById(R.id.smsCode)).getText().length() == 0);
        assertNull(UserInfo.getLogin());

        // resend: a new code arrives through the same screen; the right code sets the new password
        int sent = count("/auth/requestPasswordConfirmation");
        click(again, R.id.resendSMSButton);
        Start.waitFor(() -> count("/auth/requestPasswordConfirmation") > sent && Start.requestsIdle());
        // lastCode now gives the resent code, which replaces the first one.
        type(again, R.id.smsCode, Backend.lastCode(phone));
        click(again, R.id.loginButton);
        Start.waitFor(() -> phone.equals(UserInfo.getLogin()));
        Start.waitFor(again::isFinishing);
        assertEquals(again.getString(R.string.REGISTRATION_ACTIVITY_PASSWORD_CHANGED), ShadowToast.getTextOfLatestToast());
        Obj customer = customer(phone);
        assertEquals(hashPassword("second2", (String) customer.get("salt")), customer.get("passwordHash"));
        // Recovery mode back at 0 means a later start does not resume the recovery.
        assertEquals(0, com.TalraNo.Common.PCPreferences.getRecoveryMode());
    }

    @Test
    public void changePasswordAndLoginFromCabinet() throws Exception {
        MainActivity main = Start.launch();
        String phone = "+7 900 333-44-55", newPhone = "+7 900 444-55-66";
        register(main, phone, "old111");
        Obj customer = customer(phone);
        // The salt is read once; the later hash check with it shows a password change keeps the
        // same salt.
        String salt = (String) customer.get("salt");

        CabinetActivity cabinet = openCabinet(main);
        titled(cabinet, cabinet.getString(R.string.lt_change_password)).performClick();
        ChangePasswordActivity change = Start.follow(ChangePasswordActivity.class);
        type(change, R.id.newPassword, "new222");
        click(change, R.id.smsConfirmButton);
        // Only the new password is typed and the confirmation is empty, so the screen refuses the
        // request before sending it.
        assertEquals(change.getString(R.string.CHANGE_PASSWORD_ACTIVITY_PASSWORD_REQUIRED), ShadowToast.getTextOfLatestToast());
        type(change, R.id.newPasswordConfirmation, "new222");
        click(change, R.id.smsConfirmButton);
        Start.waitFor(() -> change.findViewById(R.id.confirmLayout).isShown() && Backend.lastCode(phone) != null);
        // a wrong code brings the request form back; asking again sends a new code
        type(change, R.id.smsCode, Backend.lastCode(phone).equals("0000") ? "1111" : "0000");
        click(change, R.id.save);
        // A wrong code switches the screen back to the request form with the fields editable, and
        // the stored hash is still the old one.
        Start.waitFor(() -> change.findViewById(R.id.requestConfirmationLayout).isShown());
        assertTrue(change.findViewById(R.id.newPassword).isEnabled());
        assertEquals(hashPassword("old111", salt), customer.get("passwordHash"));
        // Asking again reuses the passwords still typed in the form.
        click(change, R.id.smsConfirmButton);
        Start.waitFor(() -> change.findViewById(R.id.confirmLayout).isShown());
        type(change, R.id.smsCode, Backend.lastCode(phone));
        click(change, R.id.save);
        Start.waitFor(change::isFinishing);
        // Reads the Obj fetched before the change, so the server must update that same customer
        // object.
        assertEquals(hashPassword("new222", salt), customer.get("passwordHash"));

        // change login: the old password is refused, the new one passes; the code goes to the new phone
        titled(cabinet, cabinet.getString(R.string.lt_change_login)).performClick();
        ChangeLoginActivity changeLogin = Start.follow(ChangeLoginActivity.class);
        type(changeLogin, R.id.newPhone, newPhone);
        // The old password no longer passes after the change.
        type(changeLogin, R.id.password, "old111");
        click(changeLogin, R.id.smsConfirmButton);
        Start.waitFor(() -> "Неверный пароль".equals(ShadowToast.getTextOfLatestToast()));
        type(changeLogin, R.id.password, "new222");
        click(changeLogin, R.id.smsConfirmButton);
        Start.waitFor(() -> changeLogin.findViewById(R.id.confirmLayout).isShown() && Backend.lastCode(newPhone) != null);
        click(changeLogin, R.id.resendSMSButton);
        // Three confirmation requests in all: one refused for the old password, one that sent the
        // code, and the resend.
        Start.waitFor(() -> count("/auth/requestLoginConfirmation") == 3 && Start.requestsIdle());
        type(changeLogin, R.id.smsCode, Backend.lastCode(newPhone));
        click(changeLogin, R.id.save);
        Start.waitFor(changeLogin::isFinishing);
        assertEquals(newPhone, UserInfo.getLogin());
        // The server's record now carries the new login too.
        assertEquals(newPhone, customer.get("login"));
    }

    @Test
    public void lostSessionReauthenticatesAndSendsToSignIn() throws Exception {
        MainActivity main = Start.launch();
        String phone = "+7 900 555-66-77";
        register(main, phone, "pass55");
        // The customer id is kept to show afterwards that no session points to it.
        Object id = customer(phone).get("id");

        // the server forgets the session while the app shows a screen, here a password change waiting for its code:
        // sign-in opens, a new anonymous session starts, and no later start goes back to the change
        CabinetActivity cabinet = openCabinet(main);
        titled(cabinet, cabinet.getString(R.string.lt_change_password)).performClick();
        ChangePasswordActivity change = Start.follow(ChangePasswordActivity.class);
        type(change, R.id.newPassword, "new555");
        type(change, R.id.newPasswordConfirmation, "new555");
        click(change, R.id.smsConfirmButton);
        Start.waitFor(() -> change.findViewById(R.id.confirmLayout).isShown());
        // Clearing every session on the server stands for the server forgetting the signed-in
        // session.
        Backend.sessions.clear();
        int auths = count("/auth");
        // Rerunning the start-up requests is what makes the app meet the lost session.
        TalraNoApplication.getInstance().startInitialApiActions();
        Start.follow(CheckRegistrationActivity.class);
        // Done when the login is cleared and a new token exists and no request is pending.
        Start.waitFor(() -> UserInfo.getLogin() == null && UserInfo.getToken() != null && Start.requestsIdle());
        // count matches whole paths, so this counts only requests to "/auth" itself and not
        // "/auth/logout" or the like.
        assertTrue(count("/auth") > auths);
        assertFalse(Backend.sessions.containsValue(id));
        // The token the app now holds is a live session on the server, which is the anonymous one.
        assertTrue(Backend.sessions.containsKey(UserInfo.getToken()));
        // The password change waiting for its code is dropped: nothing is set to resume.
        assertEquals(0, com.TalraNo.Common.PCPreferences.getRecoveryMode());

        // with no screen in front the redirect waits for the next screen shown
        register(main, phone, "pass55");
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing leaves no activity in front while the session is lost.
        c.pause();
        Backend.sessions.clear();
        TalraNoApplication.getInstance().startInitialApiActions();
        // With nothing on screen, the logout is only marked on UserInfo and not acted on.
        Start.waitFor(UserInfo::isUnexpectedLogout);
        assertNull(UserInfo.getLogin());
        // Resuming shows a screen again, which triggers the pending redirect and clears the mark.
        c.resume();
        Start.follow(CheckRegistrationActivity.class);
        assertFalse(UserInfo.isUnexpectedLogout());
    }

    // Helpers

    /** Registers through the screens, starting logged out or not. */
    static void register(MainActivity main, String phone, String pw) throws Exception {
        logout(main);
        CheckRegistrationActivity check = openCheckRegistration(main);
        type(check, R.id.uiPhoneNumber, phone);
        click(check, R.id.loginButton);
        // Peeks at the next started activity without using it up, and returns null until one
        // appears; waitFor hands back the non-null result. A known phone leads to LoginActivity, a
        // new one to RegistrationActivity.
        Activity next = Start.waitFor(() -> {
            android.content.Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i == null ? null : i.getComponent().getClassName().endsWith("LoginActivity") ? Start.follow(LoginActivity.class)
                    : i.getComponent().getClassName().endsWith("RegistrationActivity") ? Start.follow(RegistrationActivity.class) : null;
        });
        type(next, R.id.password, pw);
        // Login needs only the password. Registration also needs the confirmation and the
        // agreement box.
        if (next instanceof LoginActivity) {
            click(next, R.id.loginButton);
        } else {
            type(next, R.id.confirmPassword, pw);
            ((android.widget.CheckBox) next.findViewById(R.id.agree)).setChecked(true);
            click(next, R.id.smsConfirmButton);
        }
        // Done when the phone is the current login and no request is pending.
        Start.waitFor(() -> phone.equals(UserInfo.getLogin()) && Start.requestsIdle());
    }

    static void logout(MainActivity main) throws Exception {
        // Does nothing when already logged out.
        if (UserInfo.isUserLoggedIn()) {
            CabinetActivity cabinet = openCabinet(main);
            titled(cabinet, cabinet.getString(R.string.lt_logout)).performClick();
            // After logout the app gets a token again; waiting for it and for the requests to
            // finish leaves a stable logged-out state.
            Start.waitFor(() -> UserInfo.getToken() != null && Start.requestsIdle());
        }
    }

    /**
     * Counts exact matches of the server's API prefix plus the path.
     */
    static int count(String path) {
        int n = 0;
        // Iterates under the list's lock, so paths recorded while it runs cannot change it in the
        // middle of the loop.
        synchronized (Backend.paths) {
            for (String p : Backend.paths) if (p.equals(Backend.API + path)) n++;
        }
        return n;
    }

    /**
     * When logged out, the cabinet goes straight on to the phone check, so both starts are
     * followed in turn.
     */
    static CheckRegistrationActivity openCheckRegistration(MainActivity main) throws Exception {
        openCabinetFromMenu(main);
        Start.follow(CabinetActivity.class);
        return Start.follow(CheckRegistrationActivity.class);
    }

    static CabinetActivity openCabinet(MainActivity main) throws Exception {
        openCabinetFromMenu(main);
        return Start.follow(CabinetActivity.class);
    }

    private static void openCabinetFromMenu(MainActivity main) {
        titled(main, main.getString(R.string.MENU_CABINET)).performClick();
        // Running the main looper's queued work is what makes the click's activity start visible
        // to Start.follow.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The looper is run so the work a click posts, such as a toast or a started screen, is
        // done before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The first view titled so: a CustomButton by its title or a TextView by its text. */
    static View titled(Activity a, String title) {
        // Depth-first from the decor view; the first match in child order wins, and a missing
        // title fails with the title as the message.
        View v = find(a.getWindow().getDecorView(), title);
        assertNotNull(title, v);
        return v;
    }

    private static View find(View v, String title) {
        if (v instanceof CustomButton && title.equals(((CustomButton) v).getTitle())
                || v instanceof TextView && title.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), title);
                if (f != null) return f;
            }
        }
        return null;
    }

    static Obj customer(String login) {
        // Matches on the last ten digits, ignoring formatting and any prefix: "+7 900 111-22-33"
        // gives "9001112233", and a stored "8 900 111 22 33" matches too. The login must have at
        // least ten digits.
        String digits = login.replaceAll("\\D", "");
        for (Obj c : Backend.customers.values()) {
            Object l = c.get("login");
            if (l != null && l.toString().replaceAll("\\D", "").endsWith(digits.substring(digits.length() - 10))) return c;
        }
        // No match fails the test at once.
        throw new AssertionError("no customer " + login);
    }

    /** The hash the server keeps: sha1(pw + md5(salt + pw) + salt). */
    static String hashPassword(String pw, String salt) throws Exception {
        // Both digests are written as lowercase hex of the UTF-8 bytes, so the MD5 part adds 32
        // characters between the password and the salt.
        return hex("SHA-1", pw + hex("MD5", salt + pw) + salt);
    }

    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder b = new StringBuilder();
        // %02x writes a byte as two hex digits with no sign, so the byte -1 becomes "ff".
        for (byte x : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) b.append(String.format("%02x", x));
        return b.toString();
    }
}
