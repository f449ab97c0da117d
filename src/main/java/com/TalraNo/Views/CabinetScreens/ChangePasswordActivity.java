/*
 * Lets the user set a new password for the login held by UserInfo in two steps: type the new
 * password twice and request a confirmation code, then type the code and submit it together with
 * the password. Both server requests are ConfirmPassword and RequestPasswordConfirmation actions,
 * registered once in onCreate, run through requestPool and answered by callbacks from
 * addApiListeners. Those callbacks switch between the request layout and the code-entry layout and
 * clear the waiting overlay. The `saving` flag remembers which request went out last, so the
 * overlay's retry and cancel buttons act on that same request. A password passed in the intent
 * skips the first step.
 */
package com.TalraNo.Views.CabinetScreens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.ConfirmPassword;
import com.TalraNo.NetClient.Actions.RequestPasswordConfirmation;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.NetworkManager.NetworkManager;
import com.TalraNo.R;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;

import org.json.JSONException;

public class ChangePasswordActivity extends HelpOverlayActivity {
    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;

    private LinearLayout layout;

    private EditText newPasswordEditText;
    private EditText newPasswordConfirmationEditText;

    /**
     * True after doSave sends ConfirmPassword and false after doRequestConfirmation. The retry and
     * cancel buttons of the waiting overlay read it to pick which action to resend or remove.
     */
    private boolean saving;

    /**
     * Blocks repeated save taps while a ConfirmPassword request is pending. Either server answer
     * and the cancel button set it back to false.
     */
    private boolean saveButtonClicked;

    private CustomButton saveButton;

    private RelativeLayout confirmLayout, requestConfirmationLayout;

    private EditText smsCodeEditText;

    private TextView smsConfirmMessageTextView;

    private CustomButton smsConfirmButton;
    private CustomButton resendSmsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        // Both actions are registered before addApiListeners runs, because it looks them up by
        // class to attach callbacks. The same two instances are reused for every request this
        // screen sends.
        foregroundApiActions.put(RequestPasswordConfirmation.class, new RequestPasswordConfirmation());
        foregroundApiActions.put(ConfirmPassword.class, new ConfirmPassword());

        setupActivity();
        initActionBar();
        addApiListeners();

        // When the extra is present, both fields are filled with it and the screen opens on the
        // code step. When it is absent, setText(null) leaves both fields empty and the request
        // layout stays as inflated.
        String psw = getIntent().getStringExtra("CabinetConst.FIELD_PSW");
        newPasswordEditText.setText(psw);
        newPasswordConfirmationEditText.setText(psw);
        if(psw != null){
            showConfirmationLayout();
        }

    }

    @Override
    protected void findViews() {
        super.findViews();
        layout = (LinearLayout)findViewById(R.id.complex_navigation_layout);
        newPasswordEditText = (EditText) findViewById(R.id.newPassword);
        newPasswordConfirmationEditText = (EditText) findViewById(R.id.newPasswordConfirmation);
        confirmLayout = (RelativeLayout) findViewById(R.id.confirmLayout);
        smsCodeEditText = (EditText) findViewById(R.id.smsCode);
        requestConfirmationLayout = (RelativeLayout) findViewById(R.id.requestConfirmationLayout);
        smsConfirmButton = (CustomButton) findViewById(R.id.smsConfirmButton);
        saveButton = (CustomButton) findViewById(R.id.save);
        smsConfirmMessageTextView = (TextView) findViewById(R.id.smsConfirmMessage);
        resendSmsButton = (CustomButton) findViewById(R.id.resendSMSButton);
    }

    @Override
    protected void addViewListeners() {
        smsConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code is requested only when checkInputData passes. On failure it has already
                // shown a toast naming the problem.
                if(checkInputData()) {
                    doRequestConfirmation();
                }
            }
        });

        newPasswordConfirmationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done with invalid input, returning true consumes the event so the default
                // Done handling does not run. Valid input, or any other action, returns false and
                // the default handling proceeds.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if(checkInputData()) {
                        doRequestConfirmation();
                    } else {
                        return true;
                    }

                }
                return false;
            }
        });

        resendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resending goes straight to doRequestConfirmation without calling checkInputData.
                doRequestConfirmation();
            }
        });

        smsCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Done in the code field submits at once. It sets saveButtonClicked so that a
                    // save-button tap during the request is ignored.
                    saveButtonClicked = true;
                    doSave();
                }
                return false;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!saveButtonClicked) {
                    saveButtonClicked = true;
                    doSave();
                }
            }
        });

        waitingLayoutRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!retryButtonClicked) {
                    retryButtonClicked = true;

                    // The retry button resends whichever request was last sent, as recorded by
                    // `saving`.
                    if(saving) {
                        doSave();
                    } else {
                        doRequestConfirmation();
                    }
                }
            }
        });

        waitingLayoutCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!cancelButtonClicked) {
                    cancelButtonClicked = true;
                    setWaitingLayoutState(WaitingLayoutState.NONE);

                    // Cancel drops the pending action that matches `saving` from requestPool. It
                    // then clears saveButtonClicked so the save button works again.
                    if(saving) {
                         requestPool.removeAction((ApiActionStub) foregroundApiActions.get(ConfirmPassword.class));
                    } else {
                        requestPool.removeAction((ApiActionStub) foregroundApiActions.get(RequestPasswordConfirmation.class));
                    }

                    saveButtonClicked = false;
                }
            }
        });
    }

    /**
     * Checks run in order: empty new password, empty confirmation, then mismatch, and only the
     * first failure gets a toast. Focus moves to an empty field but stays put on a mismatch.
     * Example: "abc" and "abd" are both non-empty, so the mismatch toast shows and the result is
     * false.
     */
    private boolean checkInputData() {
        boolean result = false;
        if(newPasswordEditText.getText().length() == 0) {
            toast(resources.getString(R.string.CHANGE_PASSWORD_ACTIVITY_PASSWORD_REQUIRED));
            newPasswordEditText.requestFocus();
        } else if(newPasswordConfirmationEditText.getText().length() == 0) {
            toast(resources.getString(R.string.CHANGE_PASSWORD_ACTIVITY_PASSWORD_REQUIRED));
            newPasswordConfirmationEditText.requestFocus();
        } else if(!newPasswordConfirmationEditText.getText().toString().equals(newPasswordEditText.getText().toString())) {
            toast(resources.getString(R.string.CHANGE_PASSWORD_ACTIVITY_PASSWORDS_NOT_MATCH));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Each callback posts its view changes through handler rather than touching the views inside
     * the callback itself.
     */
    private void addApiListeners() {
        final ConfirmPassword confirmPassword = (ConfirmPassword) foregroundApiActions.get(ConfirmPassword.class);
        final RequestPasswordConfirmation requestPasswordConfirmation = (RequestPasswordConfirmation) foregroundApiActions.get(RequestPasswordConfirmation.class);

        confirmPassword.addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(resources.getString(R.string.CHANGE_PASSWORD_ACTIVITY_SUCCESS));
                        // After a successful change the recovery values are cleared with the same
                        // call onBackPressed uses, and the screen closes.
                        PCPreferences.setRecovery(0,null,null);
                        finish();
                    }
                });
            }

            @Override
            protected void handleFalseResponse() throws JSONException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A rejected code returns to the request layout with the password fields
                        // enabled again, so the password can be edited and a new code requested.
                        showRequestConfirmationLayout();
                        setWaitingLayoutState(WaitingLayoutState.NONE);
                        saveButtonClicked = false;
                    }
                });
                super.handleFalseResponse();
            }
        }, CallbackType.ON_SUCCESS);

        requestPasswordConfirmation.addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The server accepted the request, so the screen switches to code entry
                        // and the waiting overlay is hidden.
                        showConfirmationLayout();
                        smsCodeEditText.requestFocus();
                        setWaitingLayoutState(WaitingLayoutState.NONE);
                        saveButtonClicked = false;
                    }
                });
            }

            @Override
            protected void handleFalseResponse() throws JSONException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setWaitingLayoutState(WaitingLayoutState.NONE);
                        saveButtonClicked = false;
                    }
                });
                super.handleFalseResponse();
            }
        }, CallbackType.ON_SUCCESS);

        // One fail callback is shared by both actions. Any failure shows the STOPPED overlay,
        // whose retry button then picks the request by `saving`.
        OnFailCallback failCallback = new OnFailCallback() {
            @Override
            protected void handleResponse() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setWaitingLayoutState(WaitingLayoutState.STOPPED);
                    }
                });
            }
        };
        confirmPassword.addCallback(failCallback, CallbackType.ON_FAIL);
        requestPasswordConfirmation.addCallback(failCallback, CallbackType.ON_FAIL);
    }

    /**
     * The action bar holds the help button and a back button that routes through onBackPressed. It
     * is inserted at index 0 so it sits above the rest of the layout.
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

    /**
     * The password fields are disabled here, so the password sent with the code is the one that
     * was in the field when the code was requested.
     */
    private void showConfirmationLayout(){
        confirmLayout.setVisibility(View.VISIBLE);
        requestConfirmationLayout.setVisibility(View.INVISIBLE);
        newPasswordEditText.setEnabled(false);
        newPasswordConfirmationEditText.setEnabled(false);
        smsCodeEditText.requestFocus();
    }

    private void showRequestConfirmationLayout(){
        confirmLayout.setVisibility(View.INVISIBLE);
        requestConfirmationLayout.setVisibility(View.VISIBLE);
        newPasswordEditText.setEnabled(true);
        newPasswordConfirmationEditText.setEnabled(true);
        newPasswordEditText.requestFocus();
    }

    /**
     * With no connection it shows the STOPPED overlay and sends nothing. Otherwise it fills
     * ConfirmPassword with the login, the code as typed and the new password, sends it, and marks
     * `saving` before showing WAITING_SERVER.
     */
    private void doSave() {
        if(!NetworkManager.getInstance().isConnected()) {
            setWaitingLayoutState(WaitingLayoutState.STOPPED);
        } else {
            ConfirmPassword confirmPassword = (ConfirmPassword) foregroundApiActions.get(ConfirmPassword.class);
            confirmPassword.setLogin(UserInfo.getLogin());
            confirmPassword.setRawSmsCode(smsCodeEditText.getText().toString());
            confirmPassword.setRawPassword(newPasswordEditText.getText().toString());

            requestPool.executeAction(confirmPassword);
            saving = true;
            setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
        }
    }

    /**
     * Apart from choosing the e-mail or SMS wording, it stores the new password through
     * PCPreferences.setRecovery before any reply arrives. It also sets `saving` to false so retry
     * and cancel target this request.
     */
    private void doRequestConfirmation() {
        if(!NetworkManager.getInstance().isConnected()) {
            setWaitingLayoutState(WaitingLayoutState.STOPPED);
        } else {
            RequestPasswordConfirmation requestPasswordConfirmation = (RequestPasswordConfirmation) foregroundApiActions.get(RequestPasswordConfirmation.class);
            // A login containing '@' is an e-mail address, otherwise a phone number
            if(UserInfo.getLogin().indexOf('@') >= 0) {
                resendSmsButton.setTitle(resources.getString(R.string.CHANGE_PASSWORD_ACTIVITY_RESEND_EMAIL));
                smsConfirmMessageTextView.setText(resources.getString(R.string.REGISTRATION_ACTIVITY_EMAIL_SENT_MESSAGE));
            } else {
                resendSmsButton.setTitle(resources.getString(R.string.CHANGE_PASSWORD_ACTIVITY_RESEND_SMS));
                smsConfirmMessageTextView.setText(resources.getString(R.string.REGISTRATION_ACTIVITY_SMS_SENT_MESSAGE));
            }
            requestPasswordConfirmation.setLogin(UserInfo.getLogin());
            requestPool.executeAction(requestPasswordConfirmation);
            PCPreferences.setRecovery(2, null, newPasswordEditText.getText().toString());
            saving = false;
            setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
        }
    }

    @Override
    public void onBackPressed() {
        PCPreferences.setRecovery(0, null, null);
        super.onBackPressed();
    }
}
