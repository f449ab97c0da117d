/*
 * Help screen that shows the bundled HTML help page from the app's assets in a WebView, under an
 * action bar whose only button goes back.
 */
package com.TalraNo.Views;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.TalraNo.R;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;

public class HelpActivity extends BaseActivity {

    private static final String TAG = "HelpActivity(!@#)";

    private static final int BACK_BUTTON_ID = 2;

    private LinearLayout layout;

    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();
        ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.addLeftButton(backButton);
        layout.addView(actionBar, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // The layout is set before setupActivity and initActionBar; initActionBar adds the bar at
        // index 0 of the layout found in findViews.
        setupActivity();
        initActionBar();
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/help/index.html");
    }

    @Override
    protected void findViews() {
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
    }

    @Override
    protected void addViewListeners() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // System.gc only requests a collection once the WebView screen is destroyed; the runtime
        // may ignore the request.
        System.gc();
    }
}
