/*
 * Changes the login in two steps. The user first enters the new login and the current password,
 * and RequestLoginConfirmation asks the server for a confirmation code. The user then enters the
 * code, and ConfirmLogin submits it. Both action instances are created once in onCreate, kept in
 * foregroundApiActions, and get their callbacks once in addApiListeners, so every send and retry
 * reuses them. The saving flag records which step is in flight, so the waiting overlay's retry and
 * cancel act on the right action. Recovery data is stored as LOGINCHANGE once a code is requested
 * and reset to NONE on success or back.
 */
package com.TalraNo.Views.CabinetScreens;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.NetClient.Actions.ApiActionStub;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.ConfirmLogin;
import com.TalraNo.NetClient.Actions.RequestLoginConfirmation;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.NetworkManager.NetworkManager;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;

import org.json.JSONException;

/**
 * Экран изменения логина из личного кабинета
 */
public class ChangeLoginActivity extends HelpOverlayActivity 
{
	private static final int	BACK_BUTTON_ID = 2;
	
	private EditText 			passwordEditText;
	private EditText 			newPhoneEditText;
	private RelativeLayout 		confirmLayout;
	private EditText 			smsCodeEditText;
	private RelativeLayout 		requestConfirmationLayout;
	private CustomButton 		smsConfirmButton;
	private CustomButton 		saveButton;
	private TextView 			smsConfirmMessageTextView;
	private LinearLayout		layout;
	private CustomButton 		resendSmsButton;
	/**
	 * Stops the save button from sending ConfirmLogin twice; it is reset wherever the form becomes
	 * usable again: failed validation, false response, failure, cancel and showConfirmationLayout.
	 */
	private boolean 			saveButtonClicked;
	/**
	 * False after a code request is sent and true after a code is submitted; retry and cancel read
	 * it to choose the action.
	 */
	private	boolean  			saving;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_login);

		// Must run before addApiListeners, which fetches these same instances to attach callbacks.
		foregroundApiActions.put(RequestLoginConfirmation.class, new RequestLoginConfirmation());
		foregroundApiActions.put(ConfirmLogin.class, 			 new ConfirmLogin());

		setupActivity();
		initActionBar();
		addApiListeners();

		Intent intent 	 = getIntent();
		String password  = intent.getStringExtra(CabinetConst.FIELD_PSW);
		String login  	 = intent.getStringExtra(CabinetConst.FIELD_LOGIN);
		
		passwordEditText.setText(password);
		newPhoneEditText.setText(login);

		// Если вернулись из запроса смены логина, то чтобы его снова не запрашивать,
		// Будем показывать окошко ввода кода подтверждения
		if (login != null) {
			// A login extra means the code was already requested, so the code form opens directly
			// with both fields locked and no new request sent.
			showConfirmationLayout();
		}
	}

	protected void findViews() 
	{
		super.findViews();

		newPhoneEditText      		= (EditText) findViewById(R.id.newPhone);
		passwordEditText      		= (EditText) findViewById(R.id.password);
		confirmLayout		  		= (RelativeLayout) findViewById(R.id.confirmLayout);
		smsCodeEditText       		= (EditText) findViewById(R.id.smsCode);
		requestConfirmationLayout	= (RelativeLayout) findViewById(R.id.requestConfirmationLayout);
		smsConfirmButton      		= (CustomButton) findViewById(R.id.smsConfirmButton);
		saveButton         		  	= (CustomButton) findViewById(R.id.save);
		smsConfirmMessageTextView 	= (TextView) findViewById(R.id.smsConfirmMessage);
		layout						= (LinearLayout) findViewById(R.id.complex_navigation_layout);
		resendSmsButton 			= (CustomButton) findViewById(R.id.resendSMSButton);
	}

	protected void addViewListeners() 
	{
		// Resend and confirm both repeat step one, after the same input check.
		final View.OnClickListener requestConfirmationListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (checkUserDataInput()) {
					doRequestConfirmation();
				}
			}
		};
	
		resendSmsButton.setOnClickListener(requestConfirmationListener);

		smsConfirmButton.setOnClickListener(requestConfirmationListener);

		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (!checkUserDataInput()) {
						// Returning true consumes the Done action when input is invalid; a valid
						// send returns false so the default Done handling still runs.
						return true;
					}
					doRequestConfirmation();
				}
				return false;
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!saveButtonClicked) {
					saveButtonClicked = true;
					doSave();
				}
			}
		});

		smsCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done on the code field submits the code just as the save button does.
					saveButtonClicked = true;
					doSave();
				}
				return false;
			}
		});

		waitingLayoutRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!retryButtonClicked) {
					retryButtonClicked = true;
					// The saving flag decides which step to repeat: submitting the code, or
					// requesting it again.
					if (saving) {
						doSave();
					}
					else {
						doRequestConfirmation();
					}
				}
			}
		});

		waitingLayoutCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!cancelButtonClicked) {
					cancelButtonClicked = true;
					if (saving) {
						// removeAction is given the exact instance kept in foregroundApiActions,
						// the same one executeAction queued.
						requestPool.removeAction((ApiActionStub) foregroundApiActions.get(ConfirmLogin.class));
					}
					else {
						requestPool.removeAction((ApiActionStub) foregroundApiActions.get(RequestLoginConfirmation.class));
					}
					setWaitingLayoutState(WaitingLayoutState.NONE);
					saveButtonClicked = false;
				}
			}
		});
	}
	
	private void addApiListeners() 
	{
		final RequestLoginConfirmation requestLoginConfirmation = (RequestLoginConfirmation) foregroundApiActions.get(RequestLoginConfirmation.class);
		final ConfirmLogin confirmLogin = (ConfirmLogin) foregroundApiActions.get(ConfirmLogin.class);
		
		confirmLogin.addCallback(new OnJsonSuccessCallback() {
			@Override
			protected void handleTrueResponse() throws JSONException {
				// The UI work is posted to run on the main thread through the view's queue.
				layout.post(new Runnable() {
					@Override
					public void run() {
						toast(resources.getString(R.string.CHANGE_LOGIN_ACTIVITY_SUCCESS));
						// Clears the stored login and password once the change is confirmed.
						PCPreferences.setRecovery(CabinetConst.RECOVERY_MODE_NONE, null, null);
						finish();
					}
				});
			}
			@Override
			protected void handleFalseResponse() throws JSONException {
				// On a false response the overlay is hidden and the save button re-enabled, so the
				// user can correct the input and send again.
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
		
		requestLoginConfirmation.addCallback(new OnJsonSuccessCallback() {
			@Override
			protected void handleTrueResponse() throws JSONException {
				layout.post(new Runnable() {
					@Override
					public void run() {
						showConfirmationLayout();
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
		
		// One failure callback serves both actions: it leaves the overlay STOPPED, where retry and
		// cancel continue the flow.
		OnFailCallback onFailCallback = new OnFailCallback() {
			@Override
			protected void handleResponse() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setWaitingLayoutState(WaitingLayoutState.STOPPED);
						saveButtonClicked = false;
					}
				});
			}
		};
		requestLoginConfirmation.addCallback(onFailCallback, CallbackType.ON_FAIL);
		confirmLogin.addCallback(onFailCallback, CallbackType.ON_FAIL);
	}
	
	//Перерисовка формы ввода СМС кода
	protected void showConfirmationLayout() 
	{
		confirmLayout.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the request block's space in the layout.
		requestConfirmationLayout.setVisibility(View.INVISIBLE);

		// The login and password are locked so they cannot differ from what the code was requested
		// for.
		passwordEditText.setEnabled(false);
		newPhoneEditText.setEnabled(false);
		setWaitingLayoutState(WaitingLayoutState.NONE);
		saveButtonClicked = false;
	}

	//actionBar>
	private void initActionBar() 
	{
		//create actionBar
		ActionBar actionBar = new ActionBar(this);
		actionBar.showShadow();

		initHelp();
		//button to show help overlay
		addHelpButton(actionBar, 1);
		
		// Кнопка "назад"
		ActionBarButton btnBack = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		actionBar.addLeftButton(btnBack);
		
		// Добавляем панель управления в layout
		layout.addView(actionBar, 0);
	}
	//<actionBar
	private void doSave() {
	
		// With no connection nothing is queued; the overlay is set to STOPPED so the user can
		// retry.
		if (!NetworkManager.getInstance().isConnected()) {
			setWaitingLayoutState(WaitingLayoutState.STOPPED);
			return;
		}
	
		final ConfirmLogin confirmLogin = (ConfirmLogin) foregroundApiActions.get(ConfirmLogin.class);
		// The code is read at send time, so each retry submits the field's current text.
		confirmLogin.setRawConfCode(smsCodeEditText.getText().toString());
	
		RequestPoolManager.getInstance().executeAction(confirmLogin);
		saving = true;
		setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
	}

	private boolean checkUserDataInput() 
	{
		// The login is checked before the password; if both are empty, only the login message
		// shows and focus goes to the login field.
		boolean passed = false;
		if (newPhoneEditText.getText().length() == 0) {
			toast(resources.getString(R.string.CHANGE_LOGIN_ACTIVITY_LOGIN_REQUIRED));
			newPhoneEditText.requestFocus();
			saveButtonClicked = false;
		} else {
			if (passwordEditText.getText().length() == 0) {
				toast(resources.getString(R.string.CHANGE_LOGIN_ACTIVITY_PASSWORD_REQUIRED));
				passwordEditText.requestFocus();
				saveButtonClicked = false;
			}
			else {
				passed = true;
			}
		}
		return passed;
	}

	private void doRequestConfirmation() 
	{
		if (!NetworkManager.getInstance().isConnected()) {
			setWaitingLayoutState(WaitingLayoutState.STOPPED);
			return;
		}
	
		RequestLoginConfirmation requestLoginConfirmation = (RequestLoginConfirmation) foregroundApiActions.get(RequestLoginConfirmation.class);
		String login = newPhoneEditText.getText().toString();
		String psw = passwordEditText.getText().toString();
	
		if (login.indexOf('@') >= 0) {
			resendSmsButton.setTitle(resources.getString(R.string.CHANGE_LOGIN_ACTIVITY_RESEND_EMAIL));
			smsConfirmMessageTextView.setText(resources.getString(R.string.CHANGE_LOGIN_ACTIVITY_EMAIL_CONFIRM_MESSAGE));
		} else {
			resendSmsButton.setTitle(resources.getString(R.string.CHANGE_LOGIN_ACTIVITY_RESEND_SMS));
			smsConfirmMessageTextView.setText(resources.getString(R.string.CHANGE_LOGIN_ACTIVITY_SMS_CONFIRM_MESSAGE));
		}
	
		requestLoginConfirmation.setLogin(login);
		requestLoginConfirmation.setRawPassword(psw);
	
		RequestPoolManager.getInstance().executeAction(requestLoginConfirmation);
		// Сохраняем логин и пароль в настройках для повторного ввода
		PCPreferences.setRecovery(CabinetConst.RECOVERY_MODE_LOGINCHANGE, login, psw);
		saving = false;
		setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
	}

	@Override
	public void onBackPressed() {
		// Leaving by back drops the stored recovery data, discarding the pending login change.
		PCPreferences.setRecovery(CabinetConst.RECOVERY_MODE_NONE, null, null);
		super.onBackPressed();
	}
}
