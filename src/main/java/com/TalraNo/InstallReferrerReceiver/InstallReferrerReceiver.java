/*
 * Handles the install referrer broadcast by reading the "referrer" extra, parsing it into
 * key/value pairs and acting on the "sl" value. The first character of that value picks the
 * action: 'i' submits a ShortLinkLogin and 'c' submits a ShortLinkIssueCards, both to the shared
 * request pool. The value is stored in a field by onReceive and read by the two helper methods, so
 * they depend on onReceive having set it first. When the login succeeds, its callback posts work
 * that resets the POS loaded flag and restarts the application's initial API actions.
 */
package com.TalraNo.InstallReferrerReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.ShortLinkIssueCards;
import com.TalraNo.NetClient.Actions.ShortLinkLogin;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.RequestPoolManager.RequestPoolManager;

import java.util.Map;

import org.json.JSONException;

import pool.RequestPool;

/**
 * Receives installation referrer.
 */

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtils.makeLogTag(InstallReferrerReceiver.class);


    /**
     * Holds the "sl" value of the broadcast being handled; each onReceive that finds an "sl" key
     * overwrites it before calling a helper.
     */
    private String shortLinkHash;

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.sendLogicError(TAG, "onReceive");
        String referrerString = intent.getStringExtra("referrer");
        if (referrerString != null) {
            Utils.sendLogicError(TAG, "referrerString: " + referrerString);
            // Only the "sl" key of the parsed referrer is used; a referrer without it is ignored.
            Map<String, String> paramsMap = Utils.keyValueStringToMap(referrerString);
            if (paramsMap.containsKey("sl")) {
                shortLinkHash = paramsMap.get("sl");
                Utils.sendLogicError(TAG, "shortLinkHash : " + shortLinkHash);
                // The two prefix checks are independent, but one character can match only one of
                // them; any other first character triggers no request.
                if (shortLinkHash.charAt(0) == 'i') {
                    Utils.sendLogicError(TAG, "shortLinkHash.charAt(0) == 'i'");
                    doShortLinkLogin();
                }
                if (shortLinkHash.charAt(0) == 'c') {
                    Utils.sendLogicError(TAG, "shortLinkHash.charAt(0) == 'c'");
                    doShortLinkIssueCards();
                }
            }
        }
    }

    private void doShortLinkIssueCards() {
        Utils.sendLogicError(TAG, "doShortLinkIssueCards: entering method");
        ShortLinkIssueCards shortLinkIssueCards = new ShortLinkIssueCards();
        shortLinkIssueCards.setShortLinkHash(shortLinkHash);
        RequestPoolManager.getInstance().getPool().executeAction(shortLinkIssueCards);
    }

    private void doShortLinkLogin() {
        Utils.sendLogicError(TAG, "doShortLinkLogin: entering method");
        ShortLinkLogin shortLinkLogin = new ShortLinkLogin();
        shortLinkLogin.setShortLinkHash(shortLinkHash);
        // The callback is registered for CallbackType.ON_SUCCESS only, so a failed login leaves
        // the app state untouched.
        shortLinkLogin.addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
                // The reload is handed to the callback's handler as a Runnable instead of running
                // inline while the response is being handled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the all-loaded flag before the initial actions run again, so POS
                        // loading starts over rather than being treated as already done.
                        Pos.setAllPosesLoaded(false);
                        TalraNoApplication.getInstance().startInitialApiActions();
                    }
                });
            }
        }, CallbackType.ON_SUCCESS);
        RequestPoolManager.getInstance().getPool().executeAction(shortLinkLogin);
    }
}
