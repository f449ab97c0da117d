/*
 * Login screen that validates a phone number and password and sends them with a Login network
 * action through the shared request pool, showing a waiting layout while the request runs.
 * onCreate registers one Login instance in foregroundApiActions, and doLogin, the cancel button
 * and the response callbacks all fetch that same instance. When undeleted cards exist, a
 * confirmation dialog pauses the flow, and its right button resumes doLogin. A true response
 * closes the screen and restarts the app's initial API actions, while false responses and failures
 * only change the waiting layout state.
 */
package com.TalraNo.Views.CabinetScreens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.Login;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.NetworkManager.NetworkManager;
import com.TalraNo.R;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;
import com.TalraNo.Views.cardactivation.ActivationUtil;
import com.TalraNo.Views.dialogs.Alert2buttons;

import org.json.JSONException;

public class LoginActivity extends HelpOverlayActivity implements
        Alert2buttons.Alert2buttonsListener
{
    private static final int BACK_BUTTON_ID = 2;
    private static final int HELP_BUTTON_ID = 1;

    private static final String TAG = "LoginActivity(!@#)";
    private LinearLayout     layout;
    private EditText         phoneNumberEditText;
    private EditText         passwordEditText;
    private CustomButton     loginButton;
    private TextView         passwordRecoveryButton;
    private int              cardId;
    private TextViewWithTypeface  title;
    private TextViewWithTypeface  subtitle;


    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Set before super.onCreate so the value is already in place while the base class runs its
        // own setup.
        helpIndex = 7;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        // Must be registered before addApiListeners and any doLogin call, since both cast this map
        // entry to Login and would get null without it.
        foregroundApiActions.put(Login.class, new Login());

        setupActivity();
        initActionBar();

        // Prefills the phone number passed by the caller; a missing extra gives null.
        String phoneNumber =
                getIntent().getStringExtra("CabinetConst.FIELD_LOGIN");
        phoneNumberEditText.setText(phoneNumber);

        addApiListeners();

        // 0 is the default when no card id is passed, so only a positive id switches the title to
        // the card activation step; INVISIBLE hides the subtitle but keeps its space in the
        // layout.
        cardId = getIntent()
                .getIntExtra("cardactivation.const.ARG_CARD_ID", 0);
        if(cardId > 0)
        {
            title.setText(R.string.cardActivation_TitleStep3);
            subtitle.setVisibility(View.INVISIBLE);
        }
    }


    @Override protected void onResume ()
    {
        super.onResume();

        // Runs on every return to the screen, so a session that became logged in elsewhere closes
        // this screen instead of asking again.
        if (UserInfo.isUserLoggedIn())
        {
            finish();
        }
    }


    @Override
    protected void findViews ()
    {
        super.findViews();

        layout = (LinearLayout) findViewById(
                R.id.complex_navigation_layout);

        phoneNumberEditText = (EditText)
                findViewById(R.id.uiPhoneNumber);

        passwordEditText = (EditText)
                findViewById(R.id.password);

        loginButton = (CustomButton)
                findViewById(R.id.loginButton);

        passwordRecoveryButton = (TextView)
                findViewById(R.id.passwordRecoveryButton);
        title = (TextViewWithTypeface)
                findViewById(R.id.title);
        subtitle = (TextViewWithTypeface)
                findViewById(R.id.subtitle);
    }


    @Override
    protected void addViewListeners ()
    {
        // Opens registration in password-recovery mode and carries over whatever phone number is
        // typed so far.
        passwordRecoveryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                Intent intent = new Intent(LoginActivity.this,
                        RegistrationActivity.class);

                intent.putExtra("CabinetConst.FIELD_LOGIN",
                        phoneNumberEditText.getText().toString());
                intent.putExtra("CabinetConst.ARG_PSW_RECOVERY", true);

                startActivity(intent);
            }
        });

        passwordEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction (
                            TextView v, int actionId, KeyEvent event)
                    {
                        // Only the keyboard's done action is handled; returning true on invalid
                        // input consumes it, while after doLogin false lets the default done
                        // handling continue.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            if (!checkUserInput())
                            {
                                return true;
                            }
                            else
                            {
                                doLogin();
                            }
                        }
                        return false;
                    }
                });

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick (View view)
            {
                if (checkUserInput())
                {
                    doLogin();
                }
            }
        });

        // The flag turns repeated taps into a single retry request.
        waitingLayoutRetryButton.setOnClickListener(new CustomButton.OnClickListener()
        {
            @Override public void onClick (View view)
            {
                if (!retryButtonClicked)
                {
                    retryButtonClicked = true;
                    doLogin();
                }
            }
        });

        waitingLayoutCancelButton.setOnClickListener(new CustomButton.OnClickListener()
        {
            @Override public void onClick (View view)
            {
                // Cancel hides the waiting layout and removes this same Login instance from the
                // request pool.
                Login login = (Login)foregroundApiActions.get(Login.class);
                if (!cancelButtonClicked)
                {
                    cancelButtonClicked = true;
                    setWaitingLayoutState(WaitingLayoutState.NONE);
                    requestPool.removeAction(login);
                }
            }
        });
    }


    /**
     * Checks run in order and stop at the first hit: empty phone, empty password, then existing
     * cards. For example, both fields filled and 2 undeleted cards show the binding dialog and
     * return false, so login then waits for the dialog's continue button.
     */
    private boolean checkUserInput()
    {
        boolean result = false;
        if (phoneNumberEditText.getText().length() == 0)
        {
            toast(resources.getString(R.string.LOGIN_ACTIVITY_LOGIN_REQUIRED));
        }
        else if (passwordEditText.getText().length() == 0)
        {
            toast(resources.getString(R.string.LOGIN_ACTIVITY_PASSWORD_REQUIRED));
        }
        else if (Card.getNotDeletedCardsCount() > 0)
        {
            showCardsBindingDialog();
        }
        else
        {
            result = true;
        }
        return result;
    }


    /**
     * Uses layout, so it must run after the views are looked up; onCreate calls it after
     * setupActivity.
     */
    private void initActionBar ()
    {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

        initHelp();
        addHelpButton(actionBar, HELP_BUTTON_ID);

        // Back button
        ActionBarButton backButton = new ActionBarButton(this,
                BACK_BUTTON_ID,
                R.drawable.left_arrow_button);
        backButton.setOnClickListener(new ActionBarButton.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                onBackPressed();
            }
        });
        actionBar.addLeftButton(backButton);
        // Index 0 puts the action bar above the layout's existing children.
        layout.addView(actionBar, 0);
    }


    /**
     * Does not validate input itself, so the dialog's continue button and the retry button can
     * call it directly. With no connection it only shows the STOPPED state. Otherwise it copies
     * the current field text into the shared Login before executing it.
     */
    private void doLogin ()
    {
        if (!NetworkManager.getInstance().isConnected())
        {
            setWaitingLayoutState(WaitingLayoutState.STOPPED);
        }
        else
        {
            Login login = (Login) foregroundApiActions
                    .get(Login.class);

            login.setLogin(phoneNumberEditText.getText().toString());
            login.setRawPassword(passwordEditText.getText().toString());
            requestPool.executeAction(login);
            setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
        }
    }


    private void addApiListeners()
    {
        Login login = (Login)foregroundApiActions.get(Login.class);
        // The callback results are posted through layout, which runs them on the UI thread where
        // the views may be changed.
        login.addCallback(new OnJsonSuccessCallback()
        {
            @Override
            protected void handleTrueResponse() throws JSONException {
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(resources.getString(R.string.LOGIN_ACTIVITY_LOGIN_SUCCESS));

                        // Set by the card activation flow; when true, the activation end screen is
                        // started before this one finishes.
                        boolean redirectToInputCardNumber =
                                getIntent().getBooleanExtra("cardactivation.const.ARG_REDIRECT", false);
                        if(redirectToInputCardNumber)
                        {
                            ActivationUtil.startActivationEnd(LoginActivity.this, false);
                        }

                        finish();
                        // Clearing the loaded flag before startInitialApiActions makes the app
                        // treat point-of-sale data as not yet loaded for the new session.
                        Pos.setAllPosesLoaded(false);
                        app.startInitialApiActions();

                    }
                });
            }

            @Override
            protected void handleFalseResponse() throws JSONException {
                super.handleFalseResponse();
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        setWaitingLayoutState(WaitingLayoutState.NONE);
                    }
                });
                super.handleFalseResponse();
            }
        }, CallbackType.ON_SUCCESS);

        login.addCallback(new OnFailCallback() {
            @Override
            protected void handleResponse() {
                // Failure returns the waiting layout to STOPPED rather than NONE, unlike a false
                // response.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setWaitingLayoutState(WaitingLayoutState.STOPPED);
                    }
                });
            }
        }, CallbackType.ON_FAIL);
    }

    /*****************************  Alerts: callbacks  ***************************/

    @Override
    public boolean onClickAlertLeftButton (String tag, Fragment f)
    {
        // The cancel side of the binding dialog does nothing more, so no login is sent.
        return true;
    }


    @Override
    public boolean onClickAlertRightButton (String tag, Fragment f)
    {
        // Only the binding dialog's tag starts the login; the string must match the tag passed in
        // showCardsBindingDialog, and other tags are ignored.
        switch (tag)
        {
        case "DialogBase.DLG_BINDCARDS":
            doLogin();
        break;
        default:
        break;
        }

        return true;
    }


    /*****************************  Alerts:  ***************************/
    public static final String DLG_TAG_CARDS_EXIST  =
            "LoginActivity.DLG_TAG_CARDS_EXIST";


    /**
     * The message, cancel and continue strings map to the dialog's left and right buttons, handled
     * in the two alert callbacks above.
     */
    protected void showCardsBindingDialog()
    {
        Alert2buttons
                .newInstance(R.string.LOGIN_ACTIVITY_ANONYMOUS_CARDS_BINDING_MESSAGE,
                        R.string.LOGIN_ACTIVITY_ANONYMOUS_CARDS_BINDING_CANCEL,
                        R.string.LOGIN_ACTIVITY_ANONYMOUS_CARDS_BINDING_CONTINUE)
                .show(getSupportFragmentManager(),
                        "DialogBase.DLG_BINDCARDS");
    }
}
