/*
 * Settings screen with three switches for new, nearby and birthday offer notifications.
 * addViewListeners sets each switch from the stored Settings values before attaching the listener,
 * so those initial setChecked calls do not mark anything unsaved. A toggle writes its Settings
 * value and sets the saved flag in PCPreferences to false. On pause, a SettingsSave request is
 * queued only while that flag is false, and the offer notify service is started on every pause.
 */
package com.TalraNo.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.NetClient.Actions.SettingsSave;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Settings;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.offernotifyservice.OfferNotifyService;

public class SettingsActivity extends HelpOverlayActivity {

    private static final String TAG = "SettingsActivity(!@#)";

    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;

    //views
    private LinearLayout layout;
    private CompoundButton newOffers;
    private CompoundButton nearOffers;
    private CompoundButton birthdayOffers;

    /**
     * Adds the help button through the base-class helper and a back button, then inserts the bar
     * at index 0 of the navigation layout found in findViews.
     */
    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

        initHelp();
        addHelpButton(actionBar, HELP_BUTTON_ID);

        ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID,
                R.drawable.left_arrow_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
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
        setContentView(R.layout.settings);
        setupActivity();
        addApiListeners();
        initActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This class never sets the flag back to true, so the request is queued on each pause
        // until other code marks the settings saved. Several toggles made in one visit go out in a
        // single request.
        if (!PCPreferences.isSettingsSaved()) {
            SettingsSave action = new SettingsSave();
            RequestPoolManager.getInstance().getPool().executeAction(action);
        }
        // Started on every pause, whether or not any switch changed.
        OfferNotifyService.startService(this);
    }

    @Override
    protected void findViews() {
        super.findViews();

        layout = (LinearLayout)findViewById(R.id.complex_navigation_layout);
        newOffers = (CompoundButton) findViewById(R.id.swNewOffers);
        nearOffers = (CompoundButton) findViewById(R.id.swNearOffers);
        birthdayOffers = (CompoundButton) findViewById(R.id.swBirthdayOffers);

    }

    @Override
    protected void addViewListeners() {
        newOffers.setChecked(Settings.isNewNotifyAction());
        nearOffers.setChecked(Settings.isNearNotifyAction());
        birthdayOffers.setChecked(Settings.isBirthdayNotifyAction());
        // Each change is stored at once and marks the settings unsaved, so onPause sends them.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The final else covers birthdayOffers; any other button given this listener would
                // also write the birthday setting.
                if (button == newOffers) {
                    Settings.setNewNotifyAction(checked);
                } else if (button == nearOffers) {
                    Settings.setNearNotifyAction(checked);
                } else {
                    Settings.setBirthdayNotifyAction(checked);
                }
                PCPreferences.setSettingsSaved(false);
            }
        };
        newOffers.setOnCheckedChangeListener(listener);
        nearOffers.setOnCheckedChangeListener(listener);
        birthdayOffers.setOnCheckedChangeListener(listener);
    }

    protected void addApiListeners() {
    }
}
