/*
 * Shows the account screen for a logged-in user and handles logout. onResume sends a logged-out
 * user to CheckRegistrationActivity, fills the views from UserInfo, and shows the waiting overlay
 * if a logout is pending. When the request pool still holds changing actions, logout asks for
 * confirmation first. The left button defers logout until an API_ACTION_CALLBACKS_FINISHED event
 * finds the pool free of changing actions, and the right button logs out at once. The static
 * waitingForChangingActions flag ties the dialog, the event handler, the cancel button and
 * onResume together, and the listener is only registered between onResume and onPause.
 */
package com.TalraNo.Views.CabinetScreens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Brand;
import com.TalraNo.NetClient.Actions.Logout;
import com.TalraNo.PosLoadManagement.PartialLoadManager;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;
import com.TalraNo.Views.Widgets.FillableTextView;
import com.TalraNo.Views.dialogs.Alert2buttons;
import com.TalraNo.offernotifyservice.OfferNotifyManager;

public class CabinetActivity extends HelpOverlayActivity implements EventListener, Alert2buttons.Alert2buttonsListener
{
	//logging>
	private static final String TAG = LogUtils.makeLogTag(CabinetActivity.class);
	//<logging
	private static final int	HELP_BUTTON_ID = 1;
	private static final int	BACK_BUTTON_ID = 2;
	private static final int	MENU_BUTTON_ID = 3;
	
	private LinearLayout				layout;
	private RelativeLayout				waitingLayout;
	private CustomButton				cancelButton;
	private FillableTextView			txtLogin;
	
	private EventManager eventManager	= EventManager.getInstance();
	
	/**
	 * True from the moment the user chooses to wait in the confirm dialog until the event handler
	 * performs the logout or the cancel button clears it; being static, it outlives this instance,
	 * so a recreated screen shows the overlay again in onResume.
	 */
	private static boolean waitingForChangingActions;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.simple_cabinet);
		
		setupActivity();
		
		initActionBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Проверяем валидность перехода сюда
		if (!UserInfo.isUserLoggedIn()) {
			// The return below skips listener registration and view filling, so a redirected
			// instance never subscribes to events it would not unsubscribe from after finish.
			startActivity(new Intent(this, CheckRegistrationActivity.class));
			finish();
			return;
		} 
		
		//add listen to events
		eventManager.obtain(EventType.API_ACTION_CALLBACKS_FINISHED).addListener(this);
		
		// Заполняем данные
		fillViewsWithData(UserInfo.class);
		
		// waiting layout
		waitingLayout.setVisibility(waitingForChangingActions ? View.VISIBLE : View.GONE);
		
		// login
		String login = txtLogin.getText().toString();
		
		if ( login != null )
		{
			// Если в логине присутствует символ электронной почты, то чтобы текст не
			// был слишком длинным, отобразим его многоточием посередине и уменьшим 
			// размер шрифта
			if (login.contains("@")) {
				txtLogin.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				txtLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.Cabinet_Login_EmailTextSize));
			} else {
				txtLogin.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so events fired while this screen is paused are
		// not delivered here.
		super.onPause();
		
		//remove listener from events
		eventManager.obtain(EventType.API_ACTION_CALLBACKS_FINISHED).removeListener(this);
	}

	@Override
	protected void findViews() {
		super.findViews();

		// initActionBar inserts the action bar at index 0 of this container, so it must be found
		// before initActionBar runs.
		layout					= (LinearLayout) findViewById(R.id.complex_navigation_layout);
		waitingLayout			= (RelativeLayout) findViewById(R.id.waitingLayout);
		cancelButton			= (CustomButton) findViewById(R.id.cancel);
		txtLogin 				= (FillableTextView) findViewById(R.id.login);
	}

	@Override
	protected void addViewListeners() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling only stops the deferred logout; pending actions stay in the pool and
				// the user stays logged in.
				waitingForChangingActions = false;
				waitingLayout.setVisibility(View.GONE);
			}
		});
	}
	
	// Клик на кнопке Выйти
	public void onClickLogout(View v) {
		// With nothing changing pending there is nothing to lose, so logout is immediate;
		// otherwise the user picks between waiting and dropping the pending actions.
		if (!requestPool.hasChangingActions()) {
			doLogout();
		} else {
			showLogoutConfirmDialog();
		}
	}
	
	// Клик на кнопке изменения логина
	public void onClickChangeLogin(View v) {
		Intent cp = new Intent(this, ChangeLoginActivity.class);
		startActivity(cp);
	}
	
	// Клик на кнопке изменения пароля
	public void onClickChangePassword(View v) {
		Intent cp = new Intent(this, ChangePasswordActivity.class);
		startActivity(cp);
	}

	//events>
	@Override
	public void onEventFired(EventType type, Object data) {
		
		LogUtils.LOGD(TAG, "onEventFired#1");
		LogUtils.LOGD(TAG, "onEventFired#1: " + CabinetActivity.waitingForChangingActions);
		LogUtils.LOGD(TAG, "onEventFired#1: " + !requestPool.hasChangingActions());
		
		// if we are waiting for actions to finish before logout, log out once they are done
		if ( CabinetActivity.waitingForChangingActions ) {

			// Callbacks finishing does not mean the pool is empty, so logout waits until no
			// changing action is left; the flag is cleared first so a later event cannot start a
			// second logout.
			if ( !requestPool.hasChangingActions() ) {
				
				LogUtils.LOGD(TAG, "onEventFired#2");

				CabinetActivity.waitingForChangingActions = false;
				
				doLogout();
			}
		}
	}
	//<events
	
	//-----------------------------------------------------------------------
	//Диалог подтверждения выхода из учетной записи>
	private void showLogoutConfirmDialog() {
		
		// This tag must match the case labels in both alert click handlers, or the buttons do
		// nothing.
		Alert2buttons.newLogoutConfirmDialog().show(getSupportFragmentManager(), "DialogBase.DLG_LOGAUT_CONFIRM");
	}
	
	@Override
	public boolean onClickAlertLeftButton(String dialogTag, Fragment f) {
        switch (dialogTag) {

		case "DialogBase.DLG_LOGAUT_CONFIRM":
			
			// The pool is checked again because actions may have finished while the dialog was
			// open; if none remain, logout need not wait.
			if ( !requestPool.hasChangingActions() ) {
				
				doLogout();
			}
			else {
				
				CabinetActivity.waitingForChangingActions = true;
				waitingLayout.setVisibility(View.VISIBLE);
			}
			
			break;
		}
        return true;
	}

	@Override
	public boolean onClickAlertRightButton(String dialogTag, Fragment f) {
        switch (dialogTag) {
		case "DialogBase.DLG_LOGAUT_CONFIRM":
			
			// Logging out at once means doLogout clears the pool, dropping the still-pending
			// changing actions.
			doLogout();
			
			break;
		}
        return true;
	}
	//<Диалог подтверждения выхода из учетной записи
	//-----------------------------------------------------------------------
	
	//logout>
	private void doLogout() {

        // Очистить пул запросов
        RequestPoolManager.getInstance().getPool().clearPool();
        
        // останавливаем загрузку partial-группы
        PartialLoadManager.getInstance().stopLoad();

		// очистка данных пассажира
		UserInfo.clear();
		
        // очистка метки времени обновления списка эмитентов 
        Brand.clearBrandListUpdateTime();
        
        // Очистить оповещения о предложениях
        OfferNotifyManager.removeAllNotifications();

		// The Logout action is queued after clearPool, so clearing the pool does not remove it.
		RequestPoolManager.getInstance().executeAction(new Logout());
		
		finish();
	}
	//<logout
	
	//actionBar>
	private void initActionBar() 
	{
		// Builds a shaded action bar with help and back buttons and places it first in the layout.
		ActionBar actionBar = new ActionBar(this);
		actionBar.showShadow();

		initHelp();
		
		//button to show help overlay
		addHelpButton(actionBar, HELP_BUTTON_ID);
		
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
}
