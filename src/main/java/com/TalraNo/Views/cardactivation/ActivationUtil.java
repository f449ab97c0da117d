/*
 * Holds the intent extra keys shared by the activation screens, plus a helper that opens
 * ActivationEnd and forwards the caller's card id, or 0 when the caller has none.
 */
package com.TalraNo.Views.cardactivation;

import android.app.Activity;
import android.content.Intent;

public class ActivationUtil {

    public static final String ARG_CARD_ID = "cardactivation.const.ARG_CARD_ID";
    public static final String ARG_REDIRECT = "cardactivation.const.ARG_REDIRECT";

    public static void startActivationEnd(Activity activity, boolean finishWhenStarted) {
        Intent intent = new Intent(activity, ActivationEnd.class);
        intent.putExtra(ARG_CARD_ID, activity.getIntent().getIntExtra(ARG_CARD_ID, 0));
        activity.startActivity(intent);
        if (finishWhenStarted) {
            activity.finish();
        }
    }

}
