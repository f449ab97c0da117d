/*
 * Help-overlay screen that fills its views from UserInfo each time it resumes. In portrait it also
 * builds an action bar with help and back buttons and inserts it at the top of
 * complex_navigation_layout. Login is checked twice. onCreate starts MainActivity when no user is
 * logged in, and onResume opens CheckRegistrationActivity and finishes this screen.
 */
package com.TalraNo.Views.GetCardFromPosScreen;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.R;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;

public class GetCardFromPosActivity extends HelpOverlayActivity
{
    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;

    @SuppressWarnings("unused")
    private static final String TAG = "GetCardFromPosActivity(!@#)";

    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_card_from_pos);

        setupActivity();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // initActionBar adds to layout, which findViews assigns, so layout must be set before
            // this call.
            initActionBar();
        }

        if (!UserInfo.isUserLoggedIn())
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This screen is not finished here, and onCreate goes on to set helpIndex.
            startActivity(intent);
        }

        helpIndex = 8;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!UserInfo.isUserLoggedIn())
        {
            Intent intent = new Intent(this, CheckRegistrationActivity.class);
            startActivity(intent);
            // There is no return after finish(), so fillViewsWithData still runs on this call.
            finish();
        }
        fillViewsWithData(UserInfo.class);
    }

    @Override
    protected void findViews()
    {
        super.findViews();
        layout = (LinearLayout)findViewById(R.id.complex_navigation_layout);
    }

    /**
     * Deliberately empty; the only listeners on this screen are the action bar buttons set in
     * initActionBar.
     */
    @Override protected void addViewListeners()
    {
    }

    private void initActionBar()
    {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

        initHelp();

        ActionBarButton button;

        // HELP_BUTTON_ID and BACK_BUTTON_ID give the two action bar buttons distinct ids.
        button = new ActionBarButton(this, HELP_BUTTON_ID, R.drawable.help_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                showHelp();
            }
        });
        actionBar.addRightButton(button);

        button = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                onBackPressed();
            }
        });
        actionBar.addLeftButton(button);

        // Index 0 puts the action bar above the layout's existing children.
        layout.addView(actionBar, 0);
    }
}
