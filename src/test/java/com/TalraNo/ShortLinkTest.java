/*
 * Checks how the app follows short links from the install referrer broadcast: a customer is
 * registered and logged out through AccountTest, then link records are put into Backend.shortLinks
 * and a referrer naming them is broadcast. A card link copied from cGIFT must add its card to the
 * local database and report the referrer and hash as logic errors on the server; an invite link
 * must log the invited customer back in, shown by the app's login and the server's session for its
 * token.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Views.MainScreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;
import server.Obj;

/** Short links: talrano:// deep links to MainActivity and the install referrer broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ShortLinkTest {

    @Test
    public void installReferrerSendsTheShortLink() throws Exception {
        MainActivity main = Start.launch();
        String phone = "+7 901 200-30-40";
        AccountTest.register(main, phone, "refer22");
        AccountTest.logout(main);
        Object user = AccountTest.customer(phone).get("id");

        // Copies the cGIFT link under the new hash cREF and removes _issuedTo, so the copy is
        // issued afresh.
        Obj gift = new Obj(Backend.shortLinks.get("cGIFT"));
        gift.put("hash", "cREF");
        gift.remove("_issuedTo");
        Backend.shortLinks.put("cREF", gift);
        RuntimeEnvironment.getApplication().sendBroadcast(referrer("utm_source=shop&sl=cREF"));
        Start.waitFor(() -> cards("Книжный Лист Подарочная") == 1);
        assertTrue(logicError("referrerString: utm_source=shop&sl=cREF"));
        assertTrue(logicError("shortLinkHash : cREF"));

        Backend.shortLinks.put("iREF", invite("iREF", user));
        RuntimeEnvironment.getApplication().sendBroadcast(referrer("sl=iREF"));
        Start.waitFor(() -> phone.equals(UserInfo.getLogin()));
        assertEquals(user, Backend.sessions.get(tokenOf()));
    }

    /**
     * Targeted at the app's own package, carrying the referrer string in the "referrer" extra.
     */
    private static Intent referrer(String value) {
        return new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("referrer", value);
    }

    static Obj invite(String hash, Object customer) {
        Obj link = new Obj();
        link.put("hash", hash);
        link.put("customer", customer);
        link.put("used", false);
        // Expiry is one day ahead in epoch seconds (now/1000 + 86400).
        link.put("expires", System.currentTimeMillis() / 1000 + 86400);
        return link;
    }

    private static String tokenOf() {
        return UserInfo.getToken();
    }

    private static boolean logicError(String details) {
        // Holds the Backend class lock while iterating its error list; the details must start with
        // the text followed by a newline, so "shortLinkHash : cREF" does not match a detail
        // beginning "shortLinkHash : cREF2".
        synchronized (Backend.class) {
            for (Object e : Backend.logicErrors) if (String.valueOf(((Obj) e).get("details")).startsWith(details + "\n")) return true;
        }
        return false;
    }

    /** Cards of that name in the app's database. */
    static long cards(String name) throws Exception {
        // A bound parameter keeps the name out of the SQL text; the cursor is closed in finally
        // even when reading fails.
        android.database.Cursor c = HelperFactory.getHelper().getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM card WHERE name = ?", new String[]{name});
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
