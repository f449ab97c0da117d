/*
 * Registers an account or resets a password through two server actions: a confirmation request for
 * the entered login, then a confirm call with login, password and, in recovery mode only, the
 * typed code. onCreate stores both actions in foregroundApiActions, and addApiListeners attaches
 * result callbacks that advance the flow. requestingConfirmation records which action is current,
 * so the retry and cancel buttons act on the right one. While a request is pending, PCPreferences
 * holds the login and password; success or leaving the screen clears them. In registration mode, a
 * successful confirmation request chains straight into the confirm call.
 */
package com.TalraNo.Views.CabinetScreens;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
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
import com.TalraNo.Views.Widgets.spans.NoUnderlineSpan;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;
import com.TalraNo.Views.cardactivation.ActivationUtil;

import org.json.JSONException;

public class RegistrationActivity extends HelpOverlayActivity {
	private static final String TAG = "RegistrationActivity";
	
    private EditText phoneNumberEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private EditText smsCodeEditText;
    private CustomButton loginButton;
    private CustomButton smsConfirmButton;
    private CustomButton resendSMSButton;
    private CheckBox agreeCheckBox;
    private TextView agreeText;
    private View agreeContainer;
    private RelativeLayout confirmLayout;
    private RelativeLayout requestConfirmationLayout;
    private TextViewWithTypeface title;
    private TextView smsSentMessageTextView;
    
    /**
     * Read from the intent in onCreate; true means recovery mode. In that mode the agreement is
     * pre-checked and hidden, and the SMS code is sent. In registration mode an empty code is
     * sent.
     */
    private boolean isPasswordRecovery;
    /**
     * Defaults to 0 when the extra is absent; only a positive value switches the title to the card
     * activation step.
     */
    private int cardId;
    
    private static final int HELP_BUTTON_ID = 1;
	private static final int BACK_BUTTON_ID = 2;
	private TextView subtitleTextView;
	
	/**
	 * True while the confirmation request is the current step. doRequestConfirmation sets it, and
	 * so does an intent that carries a password; doConfirm clears it.
	 */
	private boolean requestingConfirmation;
	private LinearLayout layout;
    /**
     * Blocks a second confirm from the login button while one is pending. The false-response
     * handlers, cancel and a successful confirmation request reset it.
     */
    private boolean loginButtonClicked;

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        
        // Both actions must be in the map before addApiListeners runs, because it fetches them by
        // class and casts them without a null check.
        foregroundApiActions.put(ConfirmPassword.class, new ConfirmPassword());
        foregroundApiActions.put(RequestPasswordConfirmation.class, new RequestPasswordConfirmation());
        setupActivity();
        initActionBar();
        showRequestConfirmationLayout();
        addApiListeners();

        // A password in the intent fills both password fields and jumps straight to code entry,
        // treating the confirmation request as already done. Without it both fields are set to
        // null text.
        Intent intent = this.getIntent();
        isPasswordRecovery = intent.getBooleanExtra
        		("CabinetConst.ARG_PSW_RECOVERY", false);
        String psw = intent.getStringExtra("CabinetConst.FIELD_PSW");
        passwordEditText.setText(psw);
        confirmPasswordEditText.setText(psw);
        
        if (psw != null) {
            requestingConfirmation = true;
            showConfirmationLayout();
        }
        
        cardId = getIntent().getIntExtra("cardactivation.const.ARG_CARD_ID", 0);
        if (cardId > 0) {
        	title.setText(R.string.cardActivation_TitleStep3);
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();

    	// finish() does not return early, so the rest of onResume still runs for a logged-in user.
    	if (UserInfo.isUserLoggedIn()) this.finish();
    	
    	Intent intent = this.getIntent();
    	// Runs on every resume, so the login field is reset to the intent's value each time the
    	// screen comes back.
    	phoneNumberEditText.setText(intent.getStringExtra("CabinetConst.FIELD_LOGIN"));
    	
    	// Pre-checking the hidden checkbox lets recovery pass the agreement test in
    	// doRequestConfirmation.
    	if (isPasswordRecovery) {
    		subtitleTextView.setText(getResources().getString(R.string.REGISTRATION_ACTIVITY_PASSWORD_RECOVERY_SUBTITLE));
    		agreeCheckBox.setChecked(true);
    		agreeContainer.setVisibility(View.GONE);
    	} else {
    		subtitleTextView.setText(getResources().getString(R.string.REGISTRATION_ACTIVITY_REGISTRATION_SUBTITLE));
    		agreeContainer.setVisibility(View.VISIBLE);
    	}

        // Rebuilt on each resume from the view's current text, so the spans are reapplied over the
        // previous ones.
        setupAgreementLink();
    }
    
    protected void findViews() {
    	super.findViews();
        layout = (LinearLayout)findViewById(R.id.complex_navigation_layout);

        subtitleTextView = (TextView)findViewById(R.id.subtitle);
        smsSentMessageTextView = (TextView)findViewById(R.id.smsSentMessage);
        agreeCheckBox = (CheckBox)findViewById(R.id.agree);
        agreeContainer = findViewById(R.id.agreeContainer);
        agreeText = (TextView)findViewById(R.id.agreeText);
        phoneNumberEditText = (EditText)findViewById(R.id.uiPhoneNumber);
        passwordEditText = (EditText)findViewById(R.id.password);
        confirmPasswordEditText = (EditText)findViewById(R.id.confirmPassword);
        smsCodeEditText = (EditText)findViewById(R.id.smsCode);
        confirmLayout = (RelativeLayout)findViewById(R.id.confirmLayout);
        requestConfirmationLayout = (RelativeLayout)findViewById(R.id.requestConfirmationLayout);
        smsConfirmButton = (CustomButton) findViewById(R.id.smsConfirmButton);
        resendSMSButton = (CustomButton) findViewById(R.id.resendSMSButton);
        loginButton = (CustomButton) findViewById(R.id.loginButton);
        title = (TextViewWithTypeface) findViewById(R.id.title);
    }

    @Override
    protected void addViewListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Ignores repeat taps until a response, cancel or successful confirmation
                	// request clears the flag.
                	if (loginButtonClicked) return;
                	loginButtonClicked = true;
                	
                    doConfirm();
                }
            });
        
        smsCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    				public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
    					if (keyCode == EditorInfo.IME_ACTION_DONE) {
    						loginButtonClicked = true;
    						doConfirm();
    					}
    					// Returning false leaves the action unconsumed, so the editor's default
    					// handling still runs after doConfirm.
    					return false;
    				}
    			});
        	
        // The first send and the resend share one listener, so both repeat the full validation and
        // request.
        View.OnClickListener smsClickListener = new View.OnClickListener() {
			public void onClick(View v) {
                doRequestConfirmation();
			}
        };
        smsConfirmButton.setOnClickListener(smsClickListener);
        resendSMSButton.setOnClickListener(smsClickListener);
        
        // Retries whichever action requestingConfirmation marks as current. For example, after a
        // failed confirm the flag is false, so doConfirm runs again.
        waitingLayoutRetryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (retryButtonClicked) return;
				retryButtonClicked = true;
				
				if (requestingConfirmation) {
		            doRequestConfirmation();
				} else {
		            doConfirm();
				}
			}
		});

        // Hides the waiting layout and drops the pending action from requestPool. It then unlocks
        // the login button so the user can submit again.
        waitingLayoutCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cancelButtonClicked) return;
				cancelButtonClicked = true;
				
				setWaitingLayoutState(WaitingLayoutState.NONE);
				if (requestingConfirmation) {
					requestPool.removeAction((ApiActionStub) foregroundApiActions.get(RequestPasswordConfirmation.class));
				} else {
					requestPool.removeAction((ApiActionStub) foregroundApiActions.get(ConfirmPassword.class));
				}
				loginButtonClicked = false;
			}
		});
    }
    
    /**
     * Editable state for the first step: password and agreement can still change before the
     * request is sent.
     */
    private void showRequestConfirmationLayout() {
		agreeCheckBox.setEnabled(true);
		passwordEditText.setEnabled(true);
		confirmPasswordEditText.setEnabled(true);
		
		confirmLayout.setVisibility(View.GONE);
		requestConfirmationLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Locks the password and agreement fields so the values sent with the confirmation request
	 * stay as they were. Focus moves to the code field.
	 */
	private void showConfirmationLayout() {
		agreeCheckBox.setEnabled(false);
		passwordEditText.setEnabled(false);
		confirmPasswordEditText.setEnabled(false);
		
		confirmLayout.setVisibility(View.VISIBLE);
		requestConfirmationLayout.setVisibility(View.GONE);
		
		smsCodeEditText.requestFocus();
	}
    
    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();
        initHelp();
        addHelpButton(actionBar, HELP_BUTTON_ID);
    	ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
    	backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RegistrationActivity.this.onBackPressed();
			}
		});
    	actionBar.addLeftButton(backButton);
    	layout.addView(actionBar, 0);
    }
    
    /**
     * The network check comes first. The field checks then run in order, and only the first
     * failure shows a toast. For example, an empty login together with mismatched passwords
     * reports only the missing login.
     */
    private void doRequestConfirmation() {
		if (!NetworkManager.getInstance().isConnected()) {
			setWaitingLayoutState(WaitingLayoutState.STOPPED);
		} else {
			RequestPasswordConfirmation requestPasswordConfirmation = (RequestPasswordConfirmation) foregroundApiActions.get(RequestPasswordConfirmation.class);

			if (phoneNumberEditText.getText().length() == 0) {
				toast(resources.getString(R.string.REGISTRATION_ACTIVITY_LOGIN_REQUIRED));
			}
			else if (passwordEditText.getText().length() == 0) {
				toast(resources.getString(R.string.REGISTRATION_ACTIVITY_PASSWORD_REQUIRED));
			}
			else if (!passwordEditText.getText().toString().equals
					(confirmPasswordEditText.getText().toString())) {
				toast(resources.getString(R.string.REGISTRATION_ACTIVITY_PASSWORDS_NOT_MATCH));
			}
			else if (agreeCheckBox.isChecked()) {
				requestPasswordConfirmation.setLogin(phoneNumberEditText.getText().toString());
				requestPool.executeAction(requestPasswordConfirmation);

                // A login containing '@' is treated as an email address, so the resend button and
                // sent message use email wording. Any other login gets SMS wording.
                if (phoneNumberEditText.getText().toString().indexOf('@') >= 0) {
                	resendSMSButton.setTitle(resources.getString(R.string.REGISTRATION_ACTIVITY_RESEND_EMAIL));
                	smsSentMessageTextView.setText(resources.getString(R.string.REGISTRATION_ACTIVITY_EMAIL_SENT_MESSAGE));
                } else {
                	resendSMSButton.setTitle(resources.getString(R.string.REGISTRATION_ACTIVITY_RESEND_SMS));
                	smsSentMessageTextView.setText(resources.getString(R.string.REGISTRATION_ACTIVITY_SMS_SENT_MESSAGE));
                }
                requestingConfirmation = true;
                // Stores the pending recovery with its login and password. The confirm success
                // handler and onBackPressed reset it with 0 and nulls.
                PCPreferences.setRecovery(1, 
                		phoneNumberEditText.getText().toString(), passwordEditText.getText().toString());
				// The waiting layout stays until a callback sets NONE or STOPPED.
				setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
			}
			else {
				toast(resources.getString(R.string.REGISTRATION_ACTIVITY_AGREEMENT));
			}
		}
    }
    
    /**
     * Does no field validation of its own. It relies on doRequestConfirmation having checked the
     * login and passwords, and sends an empty code outside recovery mode.
     */
    private void doConfirm() {
		if (!NetworkManager.getInstance().isConnected()) {
			setWaitingLayoutState(WaitingLayoutState.STOPPED);
		} else {
			ConfirmPassword confirmPassword = (ConfirmPassword) foregroundApiActions.get(ConfirmPassword.class);
			confirmPassword.setLogin(phoneNumberEditText.getText().toString());
			if (isPasswordRecovery) {
				confirmPassword.setRawSmsCode(smsCodeEditText.getText().toString());
			} else {
				confirmPassword.setRawSmsCode("");
			}
			confirmPassword.setRawPassword(passwordEditText.getText().toString());
	
			requestPool.executeAction(confirmPassword);
			
			// Cleared before waiting, so a retry after failure repeats the confirm, not the
			// request.
			requestingConfirmation = false;
			setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
		}
    }
    
    private void addApiListeners() {
        ConfirmPassword confirmPassword = (ConfirmPassword) foregroundApiActions.get(ConfirmPassword.class);
        RequestPasswordConfirmation requestPasswordConfirmation = 
    		(RequestPasswordConfirmation) foregroundApiActions.get(RequestPasswordConfirmation.class);

    	// Each handler posts its UI work through handler and does not touch views directly from
    	// the callback.
    	confirmPassword.addCallback(new OnJsonSuccessCallback(){
			@Override
			protected void handleTrueResponse() throws JSONException {
                handler.post(new Runnable() {
					public void run() {
						if (isPasswordRecovery) {
							toast(resources.getString
									(R.string.REGISTRATION_ACTIVITY_PASSWORD_CHANGED));
						} else {
							toast(resources.getString
									(R.string.REGISTRATION_ACTIVITY_REGISTERED));
							
							// Registration only: an optional intent flag hands off to the card
							// activation end step before this screen finishes.
							boolean redirectToInputCardNumber = getIntent().getBooleanExtra(
									"cardactivation.const.ARG_REDIRECT", false);
							if (redirectToInputCardNumber) {
								ActivationUtil.startActivationEnd(
										RegistrationActivity.this, false);
							}
						}
						// Both modes then start the app's initial API actions, clear the stored
						// recovery and close the screen.
						app.startInitialApiActions();
						
						PCPreferences.setRecovery(0, null, null);
						RegistrationActivity.this.finish();
					}
				});
			}
			protected void handleFalseResponse() throws JSONException {
				handler.post(new Runnable(){
					public void run() {
						// A rejected confirm clears the code for re-entry and unlocks the login
						// button. The passwords stay locked on the code layout.
						smsCodeEditText.setText("");
						
						loginButtonClicked = false;
						setWaitingLayoutState(WaitingLayoutState.NONE);
					}
				});
				// The base handling runs after the UI work has been posted.
				super.handleFalseResponse();
			}
		}, CallbackType.ON_SUCCESS);
    	
    	requestPasswordConfirmation.addCallback(new OnJsonSuccessCallback(){
			@Override
			protected void handleTrueResponse() throws JSONException {
                handler.post(new Runnable() {
					public void run() {
						setWaitingLayoutState(WaitingLayoutState.NONE);
						
						loginButtonClicked = false;
						// Recovery waits for the user to type the received code. Registration
						// needs no code, so it calls doConfirm at once, which clears
						// requestingConfirmation and shows waiting again.
						if (isPasswordRecovery) {
							showConfirmationLayout();
							smsCodeEditText.requestFocus();
						} else {
							doConfirm();
						}
					}
				});
			}
			// A rejected request only unlocks the form; the request layout and fields stay as the
			// user left them.
			protected void handleFalseResponse() throws JSONException {
				handler.post(new Runnable(){
					public void run() {
						loginButtonClicked = false;
						setWaitingLayoutState(WaitingLayoutState.NONE);
					}
				});
				super.handleFalseResponse();
			}
		}, CallbackType.ON_SUCCESS);
    	
    	// Shared by both actions
    	OnFailCallback failCallback = new OnFailCallback(){
			@Override
			protected void handleResponse() {
                // A failed transport shows the stopped state. Its retry button repeats the step
                // that requestingConfirmation marks as current.
                handler.post(new Runnable() {
					public void run() {
						setWaitingLayoutState(WaitingLayoutState.STOPPED);
					}
    			});
			}
		};
    	requestPasswordConfirmation.addCallback(failCallback, CallbackType.ON_FAIL);
    	confirmPassword.addCallback(failCallback, CallbackType.ON_FAIL);
    }
    
    private void setupAgreementLink() {
    	// LinkMovementMethod is needed for the ClickableSpan to receive taps.
    	agreeText.setMovementMethod(LinkMovementMethod.getInstance());
    	SpannableString spannableString = new SpannableString(agreeText.getText());
    	ClickableSpan clickableSpan = new ClickableSpan() {
			public void onClick(View widget) {
				// The checkbox toggles only while enabled, so it cannot change on the code-entry
				// layout, where the terms were already accepted with the request.
				if (agreeCheckBox.isEnabled()) {
					agreeCheckBox.toggle();
				}
			}
		};
    	// The same fixed range of the first 20 characters gets the click, the dark gray colour and
    	// the no-underline span. The rest of the text stays plain.
    	spannableString.setSpan(clickableSpan, 0, 20, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    	spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cGrayDark)), 0, 20, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    	spannableString.setSpan(new NoUnderlineSpan(), 0, 20, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    	agreeText.setText(spannableString);
    }
    
    @Override
    public void onBackPressed() {
    	// Leaving the screen drops the stored pending recovery, just as a successful confirm does.
    	PCPreferences.setRecovery(0, null, null);
    	super.onBackPressed();
    }
}
