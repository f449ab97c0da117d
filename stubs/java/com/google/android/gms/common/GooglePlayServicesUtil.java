// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not served as a jar).
// The stand-in maps need no Play services, so they are always available.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Opens the store page of Play services, as the real one does to install or update them. */
    public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
        // errorCode is ignored, so every code gets the store page; the real method picks the
        // intent by the code and may give null.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
