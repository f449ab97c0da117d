/*
 * Base click listener for links. A subclass supplies the URL through getTargetUrl, and onClick
 * sends it to the system as a VIEW intent started from the context given at construction, so any
 * app that handles the URL can open it.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the URL given by getTargetUrl in a browser on click. A null or empty URL does nothing.
 */
public abstract class AbsUrlClickListener implements View.OnClickListener {
    private final Context context;

    public AbsUrlClickListener(Context context) {
        this.context = context;
    }

    public abstract String getTargetUrl();

    @Override
    public void onClick(View v) {
        // Asked again on every click, so a subclass may return a different URL each time.
        String url = getTargetUrl();
        if (url == null || url.length() == 0)
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context may be the application rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
