/*
 * Shows the last card activation screen. onCreate reads the card id from the launching intent,
 * loads that card from the database, and loads a bundled HTML page into a WebView with JavaScript
 * enabled. The page can call a JavaScriptActivation bound to the loaded card through the name
 * Activation. Links from the page are handled by SCWebViewClient, which is given a help page
 * address and HelpActivity. The action bar's only button passes through to onBackPressed.
 */
package com.TalraNo.Views.cardactivation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.TalraNo.Common.SCWebViewClient;
import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.HelpActivity;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;

import java.sql.SQLException;

public class ActivationEnd extends HelpOverlayActivity  {

    private static final int BACK_BUTTON_ID = 2;
    private LinearLayout layout;
    protected WebView webView;
    private Card card;
    private int cardId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // If the extra is missing, the id falls back to 0, and that value is used for the database
        // lookup as it is.
        cardId = intent.getIntExtra(ActivationUtil.ARG_CARD_ID, 0);

        setContentView(R.layout.card_activated3);
        setupActivity();
        initActionBar();
        // This must run before the JavaScript interface is built, because JavaScriptActivation
        // keeps the card reference it is handed below.
        readDataFromDb();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptActivation(card), "Activation");
        webView.loadUrl("file:///android_asset/card_activation/ledigentlemens.html");
        webView.setWebViewClient(
                new SCWebViewClient(this, "http://cards.example/help.html", HelpActivity.class));



    }

    protected void readDataFromDb() {
        try {
            CardDao cardDao = HelperFactory.getHelper().getCardDao();
            card = cardDao.queryForId(cardId);
        } catch (SQLException e) {
            // A database failure is rethrown unchecked with only its message, so it ends onCreate
            // instead of leaving a half-built screen.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }

    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

        ActionBarButton leftButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.addLeftButton(leftButton);
        layout.addView(actionBar, 0);   //first child
    }


    @Override
    protected void findViews() {
        super.findViews();
        webView = (WebView) findViewById(R.id.webView);
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
    }

    @Override
    protected void addViewListeners() {
        super.addViewListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



}
