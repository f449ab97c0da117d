/*
 * Base class for screens that share foreground tracking, a network-aware waiting overlay and a
 * local broadcast that shows offer notifications. Subclasses call setupActivity after setting
 * their layout. onResume and onPause pair each step: they flip a static foreground flag and the
 * current-activity reference, switch the location strategy, subscribe to and drop network events
 * and the local receiver, and on pause schedule delayed saves that the next resume cancels.
 * Actions a screen puts into foregroundApiActions drive the overlay: while the pool still holds
 * one by name the overlay waits for the server, and loss of the network turns it into a failure
 * panel.
 */
package com.TalraNo.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.TalraNo.Common.AppModeManager;
import com.TalraNo.Common.CancellableDelayedTask;
import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.NetClient.Actions.ApiAction;
import com.TalraNo.NetClient.Actions.ShortLinkLogin;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.PosLoadManagement.PartialLoadManager;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.Widgets.SingleClickButton;
import com.TalraNo.Views.dialogs.OfferNotifyDlg;

import java.util.HashMap;

import pool.RequestPool;

public abstract class BaseActivity extends FragmentActivity implements EventListener {

    public static final String KILL_APP_PREFERENCE_NAME = "killApp";
    public static final String ACTION_SHOW_NOTIFICATION_DLG =
            "TalraNo.ACTION_SHOW_NOTIFICATION_DLG";
    private static final String TAG = "BaseActivity(!@#)";
    /**
     * Set in onResume and cleared in onPause, so it is null whenever no BaseActivity is resumed.
     */
    private static BaseActivity currentActivity;
    /**
     * Volatile because it is read through static methods that are not tied to this activity.
     */
    private static volatile boolean isForeground;
    protected ImageCache imageCache;
    protected Resources resources;
    /**
     * Assigned only in setupActivity; the loops in onResume and onEventFired touch it only when
     * foregroundApiActions has entries.
     */
    protected RequestPool requestPool;
    protected TalraNoLocationManager locationManager = TalraNoLocationManager.getInstance();
    protected TalraNoApplication app = TalraNoApplication.getInstance();
    protected EventManager eventManager = EventManager.getInstance();
    protected int orientation;
    protected int helpId;
    protected boolean backButtonClicked;
    protected boolean cancelButtonClicked;
    protected boolean retryButtonClicked;
    private Toast prevToast;
    /**
     * Starts as NONE, so the overlay stays hidden until a subclass or
     * showWaitingForServerIfNecessary changes the state.
     */
    private WaitingLayoutState waitingLayoutState = WaitingLayoutState.NONE;
    private RelativeLayout waitingLayout;
    protected View waitingLayoutRetryButton;
    protected View waitingLayoutCancelButton;
    private LinearLayout awaitingServerLayout;
    private LinearLayout awaitingClientLayout;
    private RelativeLayout failToConnectLayout;
    /**
     * Shows the waiting panels only after Config.getWaitingLayoutDelay, so a request that finishes
     * sooner never flashes the overlay; NONE and STOPPED remove the pending posts.
     */
    private Handler waitingLayoutHandler = new Handler(Looper.getMainLooper());
    private Runnable showWaitingServerLayout = new Runnable() {
        @Override
        public void run() {
            waitingLayout.setVisibility(View.VISIBLE);
            awaitingServerLayout.setVisibility(View.VISIBLE);
            awaitingClientLayout.setVisibility(View.GONE);
            failToConnectLayout.setVisibility(View.GONE);
        }
    };
    private Runnable showWaitingClientLayout = new Runnable() {
        @Override
        public void run() {
            waitingLayout.setVisibility(View.VISIBLE);
            awaitingServerLayout.setVisibility(View.GONE);
            awaitingClientLayout.setVisibility(View.VISIBLE);
            failToConnectLayout.setVisibility(View.GONE);
        }
    };
    /**
     * At most one action per class; each action's name is looked up in the pool to decide whether
     * the screen is still waiting for the server.
     */
    protected HashMap<Class<? extends ApiAction>, ApiAction> foregroundApiActions =
            new HashMap<Class<? extends ApiAction>, ApiAction>();
    /**
     * Created in onPause and cancelled in the next onResume, so each save runs only if the app
     * stays away for the whole 3000 ms delay.
     */
    private CancellableDelayedTask saveTotalPosLoadedTask;
    private CancellableDelayedTask saveCurrentLocationTask;
    private BroadcastReceiverOfActivity broadcastReceiver;

    public static boolean isAppForeground() {
        return isForeground;
    }

    public static boolean isAppBackground() {
        return !isForeground;
    }

    public void toast(String text) {
        // Cancelling the previous toast keeps only the newest message on screen.
        if (prevToast != null) prevToast.cancel();
        prevToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        prevToast.show();
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * A null model shows failMessage, closes the screen and returns false so the caller can stop
     * setting up.
     */
    public boolean checkMainModel(Object model, String failMessage) {
        if (model == null) {
            toast(failMessage);
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that onResume can register it; subclasses overriding onCreate must call
        // super.
        broadcastReceiver = new BroadcastReceiverOfActivity();
    }

    protected void setWaitingLayoutState(WaitingLayoutState state) {
        waitingLayoutState = state;
        reconfigureWaitingLayout();
    }

    protected WaitingLayoutState getWaitingLayoutState() {
        return waitingLayoutState;
    }

    // каллбеки / интерфейсы не оставлять в сеттупе, а внести в код, чтобы можно было посмотреть какой
    // код выполняется в каллбеке / интерфейсе
    protected void setupActivity() {

        // Order matters: shared fields first, then the subclass views, then the waiting overlay
        // views; fonts and listeners come last, because both need every view already found.
        resources = getResources();

        requestPool = RequestPoolManager.getInstance().getPool();
        orientation = resources.getConfiguration()
                .orientation;
        imageCache = ImageCache.getInstance();

        findViews();

        findWaitingLayout();

        setupFonts();

        addViewListeners();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so that isAppForeground is already true for anything the
        // superclass call triggers.
        isForeground = true;
        AppModeManager.getInstance().incActivity();
        super.onResume();
        broadcastReceiver.register();
        // Matched by removeListener in onPause, so a paused screen gets no network events.
        eventManager.obtain(EventType.NETWORK_DISCONNECTED).addListener(this);
        eventManager.obtain(EventType.NETWORK_CONNECTED).addListener(this);

        currentActivity = this;

        /*
         * Покажем регистрационное окно, если это неожиданно произошедший
         * выход из программы
         */
        if (UserInfo.isUnexpectedLogout()) {
            // The flag is cleared first so that the registration screen opens only once per
            // unexpected logout.
            UserInfo.setUnexpectedLogout(false);
            currentActivity.startActivity(new Intent(currentActivity, CheckRegistrationActivity.class));
            //если текущая активити не является главной то завершим её
            if (!(currentActivity instanceof MainActivity))
                finish();
        }
        // Re-applies the stored state, for example re-posting the delayed waiting panel for
        // WAITING_SERVER after the screen comes back.
        reconfigureWaitingLayout();
        locationManager.switchToForegroundUpdatingStrategy();

        // A pending ShortLinkLogin on any screen other than MainActivity sends the user back to
        // MainActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance and removes the
        // screens above it.
        if (foregroundApiActions.containsKey(ShortLinkLogin.class) && !(currentActivity instanceof MainActivity)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            // The user returned within the delay, so the saves scheduled by onPause are dropped.
            if (null != saveTotalPosLoadedTask)
                saveTotalPosLoadedTask.cancel();
            if (null != saveCurrentLocationTask)
                saveCurrentLocationTask.cancel();

            showWaitingForServerIfNecessary();
        }
    }

    abstract protected void addViewListeners();

    abstract protected void findViews();

    @Override
    protected void onPause() {
        isForeground = false;
        AppModeManager.getInstance().decActivity();
        super.onPause();
        broadcastReceiver.unregister();

        currentActivity = null;

        locationManager.switchToBackgroundUpdatingStrategy();

        eventManager.obtain(EventType.NETWORK_DISCONNECTED).removeListener(this);
        eventManager.obtain(EventType.NETWORK_CONNECTED).removeListener(this);

        // Slow devices skip saving the total of loaded points.
        if (!DeviceInfo.getInstance().isSlowDevice()) {
            saveTotalPosLoadedTask = new CancellableDelayedTask(new Runnable() {
                @Override
                public void run() {
                    PartialLoadManager.getInstance().saveTotalPosLoaded();
                }
            }, 3000L);
        }

        // After 3000 ms the last known location is cached as floats; if there is no location, the
        // cached values are left as they were.
        saveCurrentLocationTask = new CancellableDelayedTask(new Runnable() {
            @Override
            public void run() {
                Location location = TalraNoLocationManager.getInstance().getCurrentLocation();
                if (location != null) {
                    UserInfo.setCachedLatitude((float) location.getLatitude());
                    UserInfo.setCachedLongitude((float) location.getLongitude());
                }
            }
        }, 3000L);
    }

    @Override
    public void onBackPressed() {
        // The superclass runs first; then every foreground action of this screen is removed from
        // the pool.
        super.onBackPressed();

        backButtonClicked = true;
        cancelForegroundApiActions();
    }

    @Override
    public void onEventFired(EventType eventType, Object param) {
        switch (eventType) {
            // For each foreground action still in the pool, a screen that is waiting for the
            // server switches to the STOPPED failure panel; other states are left alone.
            case NETWORK_DISCONNECTED:
                for (ApiAction apiAction : foregroundApiActions.values()) {
                    if (requestPool.hasActionWithName(apiAction.getName())) {
                        if (getWaitingLayoutState() == WaitingLayoutState.WAITING_SERVER)
                            setWaitingLayoutState(WaitingLayoutState.STOPPED);
                    }
                }
                break;
            case NETWORK_CONNECTED:
                LogUtils.LOGD("scheisse", "NETWORK_CONNECTED");
                // A new connection clears the retry and cancel flags so the user can press those
                // buttons again.
                retryButtonClicked = false;
                cancelButtonClicked = false;
                break;
        }
    }

    protected void fillViewsWithData(Object model) {
        Utils.fillViewsWithData(model, (ViewGroup) findViewById(android.R.id.content));
    }

    protected void rearmButtons() {
        // Walks the whole content view tree and re-arms every SingleClickButton found.
        Utils.walkViewTree((ViewGroup) findViewById(android.R.id.content), SingleClickButton.class, new Utils.OnViewFoundListener() {
            @Override
            public void onViewFound(View view) {
                ((SingleClickButton) view).rearm();
            }
        });
    }

    protected void cancelForegroundApiActions() {
        // Removes each action from the pool; the entries stay in foregroundApiActions.
        for (ApiAction apiAction : foregroundApiActions.values()) {
            requestPool.removeAction(apiAction);
        }
    }

    /**
     * The first action still in the pool shows WAITING_SERVER. Otherwise the state becomes NONE,
     * unless it is STOPPED, so a failure panel stays up until something changes it.
     */
    protected void showWaitingForServerIfNecessary() {
        for (ApiAction apiAction : foregroundApiActions.values()) {
            if (requestPool.hasActionWithName(apiAction.getName())) {
                setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
                return;
            }
        }
        if (getWaitingLayoutState() != WaitingLayoutState.STOPPED)
            setWaitingLayoutState(WaitingLayoutState.NONE);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any exception from the start is printed and swallowed, so the caller carries on with no
        // activity started.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findWaitingLayout() {
        // Any of these views can be null when the layout lacks them; reconfigureWaitingLayout
        // checks only waitingLayout.
        waitingLayout = (RelativeLayout) findViewById(R.id.waitingLayout);
        waitingLayoutRetryButton = findViewById(R.id.retry);
        waitingLayoutCancelButton = findViewById(R.id.cancel);
        awaitingServerLayout = (LinearLayout) findViewById(R.id.awaitingServerLayout);
        awaitingClientLayout = (LinearLayout) findViewById(R.id.awaitingClientLayout);
        failToConnectLayout = (RelativeLayout) findViewById(R.id.failToConnectLayout);
    }

    private void reconfigureWaitingLayout() {
        // Without a waiting layout every state change is stored but not shown.
        if (null != waitingLayout) {
            switch (waitingLayoutState) {
                case NONE:
                    waitingLayoutHandler.removeCallbacks(showWaitingServerLayout);
                    waitingLayoutHandler.removeCallbacks(showWaitingClientLayout);
                    waitingLayout.setVisibility(View.GONE);
                    break;
                case STOPPED:
                    waitingLayoutHandler.removeCallbacks(showWaitingClientLayout);
                    waitingLayoutHandler.removeCallbacks(showWaitingServerLayout);
                    waitingLayout.setVisibility(View.VISIBLE);
                    awaitingServerLayout.setVisibility(View.GONE);
                    awaitingClientLayout.setVisibility(View.GONE);
                    failToConnectLayout.setVisibility(View.VISIBLE);
                    retryButtonClicked = false;
                    cancelButtonClicked = false;
                    break;
                case WAITING_SERVER:
                    // Each call posts a new delayed show; only NONE and STOPPED remove pending
                    // posts.
                    waitingLayoutHandler.postDelayed(showWaitingServerLayout, Config.getWaitingLayoutDelay());
                    break;
                case WAITING_CLIENT:
                    waitingLayoutHandler.postDelayed(showWaitingClientLayout, Config.getWaitingLayoutDelay());
                    break;
            }
        }
    }

    protected void setupFonts() {
        Utils.setupFonts((ViewGroup) findViewById(android.R.id.content));
    }

    /**
     * NONE hides the overlay, STOPPED shows the failure panel, and the two WAITING states show
     * their panel after a delay.
     */
    public enum WaitingLayoutState {
        NONE,
        WAITING_CLIENT,
        STOPPED,
        WAITING_SERVER,
    }

    public class BroadcastReceiverOfActivity extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Registered through LocalBroadcastManager only while the screen is resumed, so only
            // the resumed screen shows the dialog.
            switch (action) {
                case BaseActivity.ACTION_SHOW_NOTIFICATION_DLG:
                    // The offers list is asked to refresh before the dialog is considered.
                    Intent intentOffer = new Intent("OffersAndCardsFragment.ACTION_REFRESH_OFFERS");
                    LocalBroadcastManager lbMngr =
                            LocalBroadcastManager.getInstance(TalraNoApplication.getInstance());
                    lbMngr.sendBroadcast(intentOffer);

                    // Text that contains the substring "null" shows no dialog; a missing OFFER_ID
                    // extra becomes -1.
                    if (!intent.getStringExtra("OfferNotifyDlg.OFFER_NOTIFY_TXT").contains("null")) {
                        OfferNotifyDlg dlg = OfferNotifyDlg.newInstance(
                                intent.getIntExtra("OFFER_ID", -1),
                                intent.getStringExtra("OfferNotifyDlg.OFFER_NOTIFY_TXT")
                        );
                        dlg.show(getSupportFragmentManager(), "OfferNotifyDlg");
                    }

                    break;
            }
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_SHOW_NOTIFICATION_DLG);

            LocalBroadcastManager.getInstance(BaseActivity.this)
                    .registerReceiver(this, intentFilter);
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(this);

        }
    }
}
