/*
 * Asks for a login, checks with the server through a CheckRegistration action whether it is
 * registered, and opens LoginActivity or RegistrationActivity accordingly. The login, the redirect
 * flag and the card id from the incoming intent are passed on to the next screen. The typed login
 * is saved to UserInfo on pause and put back on resume. The screen closes itself on resume once a
 * user is logged in. Network failures show the STOPPED waiting overlay, whose retry button repeats
 * the check.
 */
package com.TalraNo.Views.CabinetScreens;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.CheckRegistration;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.NetworkManager.NetworkManager;
import com.TalraNo.R;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;

import org.json.JSONException;

public class CheckRegistrationActivity extends HelpOverlayActivity implements EventListener {
    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;

    private static final String TAG = "CheckRegistrationActivity(!@#)";
    private LinearLayout layout;

    private EditText phoneNumber;
    private CustomButton loginButton;
    private TextViewWithTypeface title;
    /**
     * Card id from the intent, 0 when missing. A positive value switches the title to the
     * card-activation step text and is passed on to the next screen.
     */
    private int cardId;
    /**
     * Blocks repeated login taps while a check is pending. It is cleared on invalid input, on
     * cancel and in onResume.
     */
    private boolean loginButtonClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helpIndex = 7;
        setContentView(R.layout.check_registration);
        foregroundApiActions.put(CheckRegistration.class, new CheckRegistration());

        setupActivity();
        initActionBar();
        addApiListeners();

        // Example: an extra of 5 shows the step-2 title, while a missing extra gives 0 and keeps
        // the layout's own title.
        cardId = getIntent().getIntExtra("cardactivation.const.ARG_CARD_ID", 0);
        if (cardId > 0)
            title.setText(R.string.cardActivation_TitleStep2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not end this method, so the flag reset and field refill below still run.
        if (UserInfo.isUserLoggedIn())
            finish();
        // The success callback never clears the flag, so it is reset here when the user comes back
        // from the started screen.
        loginButtonClicked = false;
        phoneNumber.setText(UserInfo.getUiLogin());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the text here lets onResume restore it after the user returns from another
        // screen.
        UserInfo.setUiLogin(phoneNumber.getText().toString());
    }

    @Override
    protected void findViews() {
        super.findViews();
        layout = (LinearLayout)findViewById(R.id.complex_navigation_layout);
        phoneNumber = (EditText) findViewById(R.id.uiPhoneNumber);
        loginButton = (CustomButton) findViewById(R.id.loginButton);
        title = (TextViewWithTypeface) findViewById(R.id.title);
    }

    @Override
    protected void addViewListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!loginButtonClicked) {
                    loginButtonClicked = true;
                    // checkUserDataInput clears loginButtonClicked itself on failure, so the
                    // button stays usable after an empty submit.
                    if(checkUserDataInput()) {
                        doCheckRegistration();
                    }
                }
            }
        });

        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if(checkUserDataInput()) {
                        doCheckRegistration();
                    } else {
                        // Returning true consumes the Done event on empty input, so the default
                        // Done handling does not run.
                        return true;
                    }
                }
                return false;
            }
        });

        waitingLayoutRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!retryButtonClicked) {
                    retryButtonClicked = true;
                    if(checkUserDataInput()) {
                        doCheckRegistration();
                    }
                }
            }
        });

        waitingLayoutCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides the overlay, drops the pending check from requestPool and lets the
                // login button be tapped again.
                CheckRegistration checkRegistration = (CheckRegistration) foregroundApiActions.get(CheckRegistration.class);
                if(!cancelButtonClicked) {
                    cancelButtonClicked = true;
                    setWaitingLayoutState(WaitingLayoutState.NONE);
                    requestPool.removeAction(checkRegistration);
                    loginButtonClicked = false;
                }
            }
        });
    }

    /**
     * The only rule is that the field is not empty. Its format is not checked here.
     */
    private boolean checkUserDataInput() {
        boolean result;
        if(phoneNumber.getText().length() > 0) {
            result = true;
        } else {
            result = false;
        }

        if(!result) {
            toast(getResources().getString(R.string.CHECK_REGISTRATION_ACTIVITY_LOGIN_REQUIRED));
            loginButtonClicked = false;
        }
        return result;
    }

    private void addApiListeners() {
        final CheckRegistration checkRegistration = (CheckRegistration) foregroundApiActions.get(CheckRegistration.class);

        checkRegistration.addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
                // The entered text is stored as the UI login, then the callback's apiAction, cast
                // to CheckRegistration, decides the next screen: registered logins go to
                // LoginActivity, all others to RegistrationActivity.
                String enteredPhoneNumber = phoneNumber.getText().toString();
                UserInfo.setUiLogin(enteredPhoneNumber);
                Intent intent;
                if (((CheckRegistration)apiAction).isRegistered()) {
                    intent = new Intent(CheckRegistrationActivity.this, LoginActivity.class);
                } else {
                    intent = new Intent(CheckRegistrationActivity.this, RegistrationActivity.class);
                }

                intent.putExtra("CabinetConst.FIELD_LOGIN", enteredPhoneNumber);
                // The redirect flag is passed on unchanged and defaults to false when the incoming
                // intent lacks it.
                intent.putExtra("cardactivation.const.ARG_REDIRECT", getIntent().getBooleanExtra("cardactivation.const.ARG_REDIRECT", false));
                intent.putExtra("cardactivation.const.ARG_CARD_ID", cardId);
                startActivity(intent);
            }
        }, CallbackType.ON_SUCCESS);

        checkRegistration.addCallback(new OnFailCallback() {
            @Override
            protected void handleResponse() {
                // When backButtonClicked is set, a failure does not bring up the STOPPED overlay.
                if(!backButtonClicked) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setWaitingLayoutState(WaitingLayoutState.STOPPED);
                        }
                    });
                }
            }
        }, CallbackType.ON_FAIL);
    }

    /**
     * With no connection it shows the STOPPED overlay and sends nothing. Otherwise it sends the
     * typed login and shows WAITING_SERVER until a callback replaces it.
     */
    private void doCheckRegistration() {
        if(!NetworkManager.getInstance().isConnected()) {
            setWaitingLayoutState(WaitingLayoutState.STOPPED);
        } else {
            CheckRegistration checkRegistration = (CheckRegistration) foregroundApiActions.get(CheckRegistration.class);
            checkRegistration.setLogin(phoneNumber.getText().toString());
            requestPool.executeAction(checkRegistration);
            setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
        }
    }

    /**
     * Same action bar as the other cabinet screens: a help button and a back button, inserted
     * above the content at index 0.
     */
    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();
        initHelp();
        addHelpButton(actionBar, HELP_BUTTON_ID);
        ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.addLeftButton(backButton);
        layout.addView(actionBar, 0);
    }

}
