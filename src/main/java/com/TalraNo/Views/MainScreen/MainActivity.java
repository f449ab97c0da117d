/*
 * Hosts the app's main screen, where an action bar, a tab bar and two fragments share one
 * container, and a state object decides what tab, drawer and back events do. onCreate builds the
 * views in a fixed order, hides the map/POS fragment and starts in the cards state. Each onResume
 * reads the latest intent's extras to preselect a tab, the map or a filter, then handles a
 * "talrano" short link by running a login or card-issuing request. While that request runs, a
 * waiting overlay is shown, and its retry and cancel buttons act on the requests kept in
 * foregroundApiActions.
 */
package com.TalraNo.Views.MainScreen;

import static com.TalraNo.Common.LogUtils.LOGD;
import static com.TalraNo.Common.LogUtils.makeLogTag;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.Config;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.ApiAction;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.ShortLinkIssueCards;
import com.TalraNo.NetClient.Actions.ShortLinkLogin;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.NetworkManager.NetworkManager;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;
import com.TalraNo.Views.BaseTabBarActivity;
import com.TalraNo.Views.CabinetScreens.CabinetActivity;
import com.TalraNo.Views.CabinetScreens.RecoveryForSms;
import com.TalraNo.Views.FeedbackActivity;
import com.TalraNo.Views.HelpActivity;
import com.TalraNo.Views.MainScreen.Map.PosListContainerFragment;
import com.TalraNo.Views.MainScreen.OffersAndCards.OffersAndCardsFragment;
import com.TalraNo.Views.MainScreen.States.ActivityState;
import com.TalraNo.Views.MainScreen.States.CardsOnScreenState;
import com.TalraNo.Views.MainScreen.States.NearbyOnScreenState;
import com.TalraNo.Views.MainScreen.States.OffersOnScreenState;
import com.TalraNo.Views.SettingsActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.AddCardPopupMenu;
import com.TalraNo.Views.Widgets.Menu.CustomMenu;
import com.TalraNo.Views.Widgets.TalraNoDrawerLayout;
import com.TalraNo.Views.Widgets.TabBar.UberTabBar;
import com.TalraNo.Views.Widgets.TabBar.UberTabView;
import com.TalraNo.Views.dialogs.DlgAdviceActivation;
import com.TalraNo.Views.tutorial.TutorialActivity;
import com.TalraNo.Views.userform.FormActivity;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;

/**
 * Switches behaviour by swapping the state field between three state objects, and relays tab and
 * drawer events to whichever one is current.
 */
public class MainActivity extends BaseTabBarActivity implements UberTabBar.TabListener, EventListener {
	
	private static final String TAG = makeLogTag(MainActivity.class);
	
	/**
	 * Intent extra keys read in onResume; the id extras are looked up with 0 as the default, so a
	 * missing extra means "no new value".
	 */
	public static final String POS_CARD_BRAND_NAME = "POS_CARD_BRAND_NAME";
	public static final String POS_CARD_BRAND_SERVER_ID = "POS_CARD_BRAND_SERVER_ID";
	public static final String RESET_OFFERS_LIST_SHOWN_FLAG = "RESET_OFFERS_LIST_SHOWN_FLAG";
	public static final String RESET_POSES_SHOWN_FLAG = "RESET_POSES_SHOWN_FLAG";

	public static final String OFFERS_CARD_BRAND_SERVER_ID = "OFFERS_CARD_BRAND_SERVER_ID";
	public static final String SHOW_POSES_ON_MAP_FILTERED_BY_ACTIVITY_CARD_SERVER_ID = "SHOW_POSES_ON_MAP_FILTERED_BY_ACTIVITY_CARD_SERVER_ID";
	
	public static final String SHOW_OFFERS_AND_FILTER_BY_COVERAGE_CARD_SERVER_ID = "SHOW_OFFERS_AND_FILTER_BY_COVERAGE_CARD_SERVER_ID";
	public static final String FILTER_POS_LIST_BY_OFFER = "FILTER_POS_LIST_BY_OFFER";
	public static final String FILTER_POS_LIST_BY_OFFER_BRAND_SERVERID = "FILTER_POS_LIST_BY_OFFER_BRAND_SERVERID";
	
	public static final String SHOW_POS_ON_MAP_ID = "SHOW_POS_ON_MAP_ID";
	
	private LinearLayout layout;
	private MyAnotherLayout layoutWrapper;
	private CustomMenu menu;
	private RelativeLayout menuLayout;
	private OffersAndCardsFragment offersAndCardsFragment;
	private PosListContainerFragment posListContainerFragment;
	/**
	 * Static, so these keep their value across new instances of this activity in the same process:
	 * the tutorial is launched at most once per process, and the advice dialog is queued only
	 * after that launch.
	 */
	protected static boolean tutorialShown = false;
	protected static boolean registrationAdviceShownNeed = false;
	/**
	 * Stop the same intent from switching tabs again on every resume; they are only set back to
	 * false by the RESET_* extras.
	 */
	private boolean offersListShown;
	private boolean posesShown;
	private int filterPosListByOfferId;
	private int filterPosListBrandServerId;
	private int coverageCardServerId;
	private int offerListCardBrandServerId;
	private int activityCardServerId;
	private int posListCardBrandServerId;
	/**
	 * Stay true while a short-link request still needs to finish, so the waiting overlay's retry
	 * button knows which request to send again.
	 */
	private boolean processingShortLinkLogin;
	private boolean processingShortLinkIssueCard;
	private String shortLinkHash;
	/**
	 * Intent passed to onNewIntent. Because setIntent is not called, getIntent keeps returning the
	 * launching intent, so onResume takes this one first and then clears it.
	 */
	private Intent newIntent;

	private static final int MENU_BUTTON_ID = 2;
	private static final int HELP_BUTTON_ID = 3;

	/**
	 * All three states are built once and compared by identity, as in isOffersOnScreenState and
	 * getHelpIndex, so a new instance must not replace them.
	 */
	private OffersOnScreenState offersOnScreenState = new OffersOnScreenState(this);
	private CardsOnScreenState cardsOnScreenState = new CardsOnScreenState(this);
	private NearbyOnScreenState nearbyOnScreenState = new NearbyOnScreenState(this);
	private ActivityState state = offersOnScreenState;

	private TalraNoDrawerLayout.DrawerListener drawerListener;
	/**
	 * Short-link URIs already handled by this instance, stored as full strings. Without it, every
	 * resume would run the launching intent's link again, because getIntent still returns it.
	 */
	private HashSet<String> processedLinks = new HashSet<String>();

	
	
	@Override
	protected void findViews() {
		super.findViews();
		layout = (LinearLayout) findViewById(R.id.navigation_layout);
		layoutWrapper = (MyAnotherLayout) this.findViewById(R.id.navigation_wrapper);
		menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
	}

	@Override
	protected void addViewListeners() {
		// Only open and close events matter here; they are passed to the current state.
		drawerListener = new TalraNoDrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				state.cardsDrawerOpened();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				state.cardsDrawerClosed();
			}
		};

		waitingLayoutRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOGD("scheisse","waitingLayoutRetryButton#1");
				// retryButtonClicked blocks repeated taps from starting duplicate requests. Both
				// short-link requests are sent again if both are still marked as processing.
				if (!retryButtonClicked) {
					LOGD("scheisse","waitingLayoutRetryButton#2");
					retryButtonClicked = true;
					for (Map.Entry<Class<? extends ApiAction>, ApiAction> entry : foregroundApiActions.entrySet()) {
						LOGD("scheisse","entry: " + entry.getKey().getSimpleName() + " -> " +  entry.getValue().getName());
					}
					
					if (processingShortLinkLogin) {
						LOGD("scheisse","invoking: doShortLinkLogin()");
						doShortLinkLogin();
					}
					if (processingShortLinkIssueCard) {
						doShortLinkIssueCards();
					}
				}
			}
		});
		waitingLayoutCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOGD("scheisse","waitingLayoutCancelButton#1");
				// Hides the overlay and cancels the running requests. It also removes both
				// short-link entries, so processShortLinks will start a fresh request for a new
				// link.
				if (!cancelButtonClicked) {
					LOGD("scheisse","waitingLayoutCancelButton#2");
					cancelButtonClicked = true;
					setWaitingLayoutState(WaitingLayoutState.NONE);
					cancelForegroundApiActions();
					foregroundApiActions.remove(ShortLinkLogin.class);
					foregroundApiActions.remove(ShortLinkIssueCards.class);
				}
			}
		});
	}

	@Override
	protected void initTabBar() {
		super.initTabBar();
		// Matches the selected tab by object identity against the three tab fields and passes it
		// to the current state. Any other tab is ignored.
		tabBar.setTabListener(new UberTabBar.TabListener() {
			
			@Override
			public void onTabSelected(UberTabView tab) {
				if (tab == actionsTab) {
					state.actionsTabSelected();
				}
				if (tab == cardsTab) {					
					state.cardsTabSelected();
				}
				if (tab == nearbyTab) {			
					state.nearbyTabSelected();
				}
			}
		});
		// onCreate calls initActionBar first, so the navigation layout holds the action bar, then
		// this tab bar, then the fragments added by setupFragments.
		layout.addView(tabBar);
	}

	
	public TalraNoDrawerLayout.DrawerListener getDrawerListener() {
		return drawerListener;
	}
	
	
	public boolean isOffersOnScreenState() {
		if (state == offersOnScreenState) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Runs before super.onCreate and setContentView, so the tutorial activity starts on top of
		// this one on first run. It also sets the flag that makes onResume show the activation
		// advice.
		if ( PCPreferences.isFirstTimeRun() && !tutorialShown) {
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
			tutorialShown = true;
			registrationAdviceShownNeed = true;
		}
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.main);
		setupActivity();
		initActionBar();
		initTabBar();
		initMenu();
		setupFragments();
		// The field starts as offersOnScreenState but is replaced here, so the screen always opens
		// on the cards tab with help page 1.
		state = cardsOnScreenState;
		helpIndex = 1;
		tabBar.selectTab(cardsTab, false);
		
		// Each new instance of this activity starts the application's initial API requests.
		TalraNoApplication.getInstance().startInitialApiActions();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		newIntent = intent;

	}

	
	@Override
	public int getHelpIndex() {
		// Cards state gives 1 and offers state gives 0. Nearby state gives 3 only when helpIndex
		// was set to 3 (for example via setHelpIndex), otherwise 2. Any other state falls back to
		// the stored helpIndex.
		if (state == getCardsOnScreenState()) {
			return 1;
		}
		else {
			if (state == getOffersOnScreenState()) {
				return 0;
			}
			else {
				if (state == getNearbyOnScreenState()) {
					if (helpIndex == 3) {
						return 3;
					}
					else {
						return 2;
					}
				}
				else {
					return helpIndex;	
				}
			}
		}
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	protected void onResume() {
		super.onResume();
		Intent intent;

		if (newIntent != null) {
			intent = newIntent;
		} else {
			intent = getIntent();
		}

		// Clearing it means the next resume without a new intent reads getIntent again. That is
		// why processed flags and processedLinks are needed to stop repeated actions.
		newIntent = null;

		if (intent.getBooleanExtra(RESET_OFFERS_LIST_SHOWN_FLAG, false)) {
			offersListShown = false;
			// The extra is removed so a later resume that reads the same intent does not reset the
			// flag a second time.
			intent.removeExtra(RESET_OFFERS_LIST_SHOWN_FLAG);
		}

		if (intent.getBooleanExtra(RESET_POSES_SHOWN_FLAG, false)) {
			posesShown = false;
			intent.removeExtra(RESET_POSES_SHOWN_FLAG);
		}

		// The order matters because the first extractor that shows the map sets posesShown. For
		// example, an intent with both SHOW_POS_ON_MAP_ID=7 and POS_CARD_BRAND_SERVER_ID=5 centers
		// on POS 7, and the brand extractor then only stores 5 without moving the map.
		extractPosIdForPosByBrandFiltering(intent);
		extractCardAndBrandIdsForOfferFiltering(intent);
		extractCardIdForPosFiltering(intent);
		extractBrandServerIdForPosFiltering(intent);
		extractOfferIdForPosFiltering(intent);
		processShortLinks(intent);		
		
		// The advice dialog replaces the SMS recovery step on the resume right after the tutorial
		// launch. The flag is cleared first, so it is shown only once.
		if (registrationAdviceShownNeed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					registrationAdviceShownNeed = false;
					advice();
				}
			});
		} else {
			RecoveryForSms.recoverActivity(this);
		}

	}

	/**
	 * Swaps the two fragments in one transaction. Map location is turned on only while the POS
	 * fragment is visible; showActionsAndCards reverses both steps.
	 */
	public void showPosScreen() {

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		ft.hide(offersAndCardsFragment);
		ft.show(posListContainerFragment);

		posListContainerFragment.setMapLocationEnabled(true);

		ft.commit();
	}

	public void showActionsAndCards() {

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		ft.show(offersAndCardsFragment);
		ft.hide(posListContainerFragment);

		posListContainerFragment.setMapLocationEnabled(false);

		ft.commit();
	}

	
	@Override
	public void onTabSelected(UberTabView tab) {
		// The tab tag must be an Integer. Tags 0 and 1 also set the help page, tag 2 leaves
		// helpIndex unchanged, and any other value does nothing.
		switch ((Integer) tab.getTag()) {
			case 0:
				helpIndex = 0;
				state.actionsTabSelected();
				break;
			case 1:
				helpIndex = 1;
				state.cardsTabSelected();
				break;
			case 2:
				state.nearbyTabSelected();
				break;
		}
	}

	public void setHelpIndex(final int _helpIndex) {
		this.helpIndex = _helpIndex;
	}
	
	
	@Override
	public void onBackPressed() {
		
		// Each press does only one thing, in this order: close help, close the add-card popup,
		// close the custom menu, return to the cards tab, and finally the default back action.
		// While the offers fragment is hidden, only help is handled.
		if (helpState) {
			hideHelp();
		}
		else {
				
			if (offersAndCardsFragment != null && !offersAndCardsFragment.isHidden()) {
				final AddCardPopupMenu popupMenu = offersAndCardsFragment.getAddMenu();
				if ((popupMenu != null) && (popupMenu.isShowing())) {
					popupMenu.hide();
				} else if (menu.isVisible()) {
					menu.hide();
				} else if (state != cardsOnScreenState) {
					tabBar.selectTab(cardsTab);
				} else
					super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean result;
		switch (keycode) {
			// The hardware menu key opens or closes the custom menu and is consumed, so the
			// default menu handling never runs; onKeyUp hands the key release to the same menu.
			case KeyEvent.KEYCODE_MENU:
				menu.toggle();
				result = true;
				break;
	
			default:
				result = super.onKeyDown(keycode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		boolean result;
		switch (keycode) {
			case KeyEvent.KEYCODE_MENU:
				menu.onMenuKeyUp();
				result = true;
				break;
	
			default:
				result = super.onKeyUp(keycode, event);
		}
		return result;
	}
	
	
	
	private void setupFragments() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		String offersAndCardsTag = OffersAndCardsFragment.class.getSimpleName();
		String posListContainerTag = PosListContainerFragment.class.getSimpleName();

		// Fragments are looked up by their class simple name first, so they are reused after
		// recreation and not added twice. getOffersAndCardsFragment relies on the same tag.
		offersAndCardsFragment = (OffersAndCardsFragment) manager
				.findFragmentByTag(offersAndCardsTag);
		if (offersAndCardsFragment == null) {
			offersAndCardsFragment = new OffersAndCardsFragment();
			ft.add(R.id.navigation_layout, offersAndCardsFragment,
					offersAndCardsTag);
		}

		posListContainerFragment = (PosListContainerFragment) manager
				.findFragmentByTag(posListContainerTag);
		if (posListContainerFragment == null) {
			posListContainerFragment = new PosListContainerFragment();
			ft.add(R.id.navigation_layout, posListContainerFragment,
					posListContainerTag);
		}

		// The first screen shows offers and cards, with the POS/map fragment added but hidden.
		ft.show(offersAndCardsFragment);
		ft.hide(posListContainerFragment);

		ft.commit();
	}
	
	
	public void setState(ActivityState state) {
		this.state = state;
	}
	
	
	/**
	 * Reads the fragment from the fragment manager by tag instead of returning the field, so it
	 * returns null if the fragment has not been added yet.
	 */
	public OffersAndCardsFragment getOffersAndCardsFragment() {
		return (OffersAndCardsFragment) getSupportFragmentManager()
				.findFragmentByTag(OffersAndCardsFragment.class.getSimpleName());
	}
	
	
	public OffersOnScreenState getOffersOnScreenState() {
		return offersOnScreenState;
	}

	public CardsOnScreenState getCardsOnScreenState() {
		return cardsOnScreenState;
	}

	public NearbyOnScreenState getNearbyOnScreenState() {
		return nearbyOnScreenState;
	}

	public int getCoverageCardServerId() {
		return coverageCardServerId;
	}

	
	public void setCoverageCardServerId(int coverageCardServerId) {
		this.coverageCardServerId = coverageCardServerId;
	}

	public void setFilterPosListByOfferId(int filterPosListByOfferId) {
		this.filterPosListByOfferId = filterPosListByOfferId;
	}

	public int getFilterPosListByOfferId() {
		return filterPosListByOfferId;
	}

	public int getFilterPosListBrandServerId() {
		return filterPosListBrandServerId;
	}

	public void setFilterPosListBrandServerId(int filterPosListBrandServerId) {
		this.filterPosListBrandServerId = filterPosListBrandServerId;
	}

	public int getOfferListCardBrandServerId() {
		return offerListCardBrandServerId;
	}

	public void setOfferListCardBrandServerId(int offerListCardBrandServerId) {
		this.offerListCardBrandServerId = offerListCardBrandServerId;
	}

	public int getActivityCardServerId() {
		return activityCardServerId;
	}

	public void setActivityCardServerId(int activityCardServerId) {
		this.activityCardServerId = activityCardServerId;
	}

	public int getPosListCardBrandServerId() {
		return posListCardBrandServerId;
	}

	public void setPosListCardBrandServerId(int posListCardBrandServerId) {
		this.posListCardBrandServerId = posListCardBrandServerId;
	}

	
	private void extractCardAndBrandIdsForOfferFiltering(Intent intent) {
		// Ids are sticky: a missing or non-positive extra keeps the stored value. For example,
		// stored 42 and extra 0 leaves 42; extra 9 replaces it with 9.
		int newCoverageCardServerId = intent.getIntExtra(SHOW_OFFERS_AND_FILTER_BY_COVERAGE_CARD_SERVER_ID, 0);
		if (newCoverageCardServerId <= 0) {
			newCoverageCardServerId = coverageCardServerId;
		}
		coverageCardServerId = newCoverageCardServerId;
		// Switches to the actions tab only once per offersListShown cycle. Drawer animation is
		// disabled just before the switch, so the drawer jumps straight into place.
		if (coverageCardServerId > 0 && !offersListShown) {
			offersListShown = true;
			state.disableDrawerAnimationOnce();
			tabBar.selectTab(actionsTab, false);
		}

		int newOfferListCardBrandServerId = intent.getIntExtra(OFFERS_CARD_BRAND_SERVER_ID, 0);
		if (newOfferListCardBrandServerId <= 0) {
			newOfferListCardBrandServerId = offerListCardBrandServerId;
		}
		offerListCardBrandServerId = newOfferListCardBrandServerId;

	}

	private void extractCardIdForPosFiltering(Intent intent) {
		int newActivityCardServerId = intent.getIntExtra(SHOW_POSES_ON_MAP_FILTERED_BY_ACTIVITY_CARD_SERVER_ID, 0);
		if (newActivityCardServerId <= 0) {
			newActivityCardServerId = activityCardServerId;
		}
		activityCardServerId = newActivityCardServerId;
		// The first positive id shows the map centred on the current position at overview zoom.
		// Later calls only store the id until RESET_POSES_SHOWN_FLAG clears posesShown.
		if (activityCardServerId > 0 && !posesShown) {
			posesShown = true;
			tabBar.selectTab(nearbyTab, false);
			posListContainerFragment.showMap();
			posListContainerFragment.centerOnCurrentPositionAndSetOverviewZoom();
		}
	}

	private void extractOfferIdForPosFiltering(Intent intent) {
		int newFilterPosListByOfferId = intent.getIntExtra(FILTER_POS_LIST_BY_OFFER, 0);
		if (newFilterPosListByOfferId <= 0) {
			newFilterPosListByOfferId = filterPosListByOfferId;
		}
		filterPosListByOfferId = newFilterPosListByOfferId;

		int newOfferBrandServerId = intent.getIntExtra(FILTER_POS_LIST_BY_OFFER_BRAND_SERVERID, 0);
		if (newOfferBrandServerId <= 0) {
			newOfferBrandServerId = filterPosListBrandServerId;
		}
		filterPosListBrandServerId = newOfferBrandServerId;

		// The offer id alone decides whether the map opens; the brand id extracted above is only
		// stored.
		if (filterPosListByOfferId > 0 && !posesShown) {
			posesShown = true;
			tabBar.selectTab(nearbyTab, false);
			posListContainerFragment.showMap();
			posListContainerFragment.centerOnCurrentPositionAndSetOverviewZoom();
		}
	}

	private void extractBrandServerIdForPosFiltering(Intent intent) {
		int newPosListCardBrandServerId = intent.getIntExtra(POS_CARD_BRAND_SERVER_ID, 0);
		if (newPosListCardBrandServerId <= 0) {
			newPosListCardBrandServerId = posListCardBrandServerId;
		}
		posListCardBrandServerId = newPosListCardBrandServerId;

		if (posListCardBrandServerId > 0 && !posesShown) {
			posesShown = true;
			tabBar.selectTab(nearbyTab, false);
			posListContainerFragment.showMap();
			posListContainerFragment.centerOnCurrentPositionAndSetOverviewZoom();
		}
	}

	
	private void extractPosIdForPosByBrandFiltering(Intent intent) {
		// Unlike the other extractors, this id is not stored, and any non-zero value (even a
		// negative one) counts. The map centres on that POS instead of on the current position.
		int posId = intent.getIntExtra(SHOW_POS_ON_MAP_ID, 0);
		if (posId != 0 && !posesShown) {
			posesShown = true;
			tabBar.selectTab(nearbyTab, false);
			posListContainerFragment.showMap();
			posListContainerFragment.updatePosByIdAndCenterOnIt(posId);
		}
	}
	
	
	private void doShortLinkIssueCards() {
		LOGD(TAG, "doShortLinkIssueCards: entering method");
		// The flag is set before the connection check, so when offline the overlay stops in its
		// retry state and the retry button can call this method again.
		processingShortLinkIssueCard = true;
		if (!NetworkManager.getInstance().isConnected()) {
			setWaitingLayoutState(WaitingLayoutState.STOPPED);
		} else {
			ShortLinkIssueCards action = new ShortLinkIssueCards();
			action.setShortLinkHash(shortLinkHash);
			// Registered under its class, which processShortLinks checks so a second link does not
			// start the same request twice while this one is running.
			foregroundApiActions.put(ShortLinkIssueCards.class, action);

			action.addCallback(new OnJsonSuccessCallback() {

				@Override
				protected void handleTrueResponse() throws JSONException {
					// Posted to a view, so the overlay and shared fields change on that view's
					// thread; only a true response clears the processing flag.
					layoutWrapper.post(new Runnable() {
						@Override
						public void run() {
							setWaitingLayoutState(WaitingLayoutState.NONE);
							foregroundApiActions.remove(ShortLinkIssueCards.class);
							processingShortLinkIssueCard = false;
						}
					});
				}

				@Override
				protected void handleFalseResponse() throws JSONException {
					super.handleFalseResponse();
					handler.post(new Runnable() {
						@Override
						public void run() {
							setWaitingLayoutState(WaitingLayoutState.NONE);
							foregroundApiActions.remove(ShortLinkIssueCards.class);
						}
					});
				}
			}, CallbackType.ON_SUCCESS);
			action.addCallback(new OnFailCallback() {

				@Override
				protected void handleResponse() {
					// On failure the action stays in foregroundApiActions and the flag stays set,
					// so the overlay offers retry or cancel.
					handler.post(new Runnable() {
						@Override
						public void run() {
							setWaitingLayoutState(WaitingLayoutState.STOPPED);
						}
					});
				}

			}, CallbackType.ON_FAIL);

			requestPool.executeAction(action);
			// The overlay goes into the waiting-for-server state after the request is handed to
			// the pool.
			setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
		}
	}

	private void doShortLinkLogin() {
		LOGD("scheisse","doShortLinkLogin: entering method");
		processingShortLinkLogin = true;
		if (!NetworkManager.getInstance().isConnected()) {
			LOGD("scheisse","doShortLinkLogin: not connected");
			setWaitingLayoutState(WaitingLayoutState.STOPPED);
		}
		else {
		  LOGD("scheisse","doShortLinkLogin: connected");
  		ShortLinkLogin action = new ShortLinkLogin();
  		action.setShortLinkHash(shortLinkHash);
  		foregroundApiActions.put(ShortLinkLogin.class, action);
  		
  		action.addCallback(new OnJsonSuccessCallback() {
  
  			@Override
  			protected void handleTrueResponse() throws JSONException {
  				layoutWrapper.post(new Runnable() {
            @Override
            public void run() {		
            	setWaitingLayoutState(WaitingLayoutState.NONE);
            	// After a successful login, the POS data is marked not loaded and the initial API
            	// requests are started again, so the screen reloads its data after the login.
            	Pos.setAllPosesLoaded(false);
            	app.startInitialApiActions();
            	foregroundApiActions.remove(ShortLinkLogin.class);
            	processingShortLinkLogin = false;
            }
  				});
  			}
  			@Override
  			protected void handleFalseResponse() throws JSONException { 
  				super.handleFalseResponse();
  				handler.post(new Runnable() {
  					@Override
  					public void run() {
  						setWaitingLayoutState(WaitingLayoutState.NONE);
  						foregroundApiActions.remove(ShortLinkLogin.class);
  					}
  				});
  			}
  		}, CallbackType.ON_SUCCESS);
  		action.addCallback(new OnFailCallback() {
  
		  			@Override
			  		protected void handleResponse() {
			  			handler.post(new Runnable() {
				  			@Override
				  			public void run() {
				  				setWaitingLayoutState(WaitingLayoutState.STOPPED);
				  			}
			  			});
			  		}

			  }, CallbackType.ON_FAIL);
  
  		requestPool.executeAction(action);
  		setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
		}
	}

	private void processShortLinks(Intent intent) {
		LOGD(TAG, "processShortLinks: entering method");
		Uri uri = intent.getData();
		LOGD(TAG, "processShortLinks: uri present: " + (uri != null));
		if (uri != null)
			LOGD(TAG, "processShortLinks: scheme: " + uri.getScheme());
		LOGD(TAG, "processShortLinks: UserInfo.isUserLoggedIn(): " + UserInfo.isUserLoggedIn());

		// Only the talrano scheme with a non-empty "sl" query parameter is handled; a hash
		// starting with any other character is ignored.
		if (uri != null && "talrano".equals(uri.getScheme())) {
			// Dedup uses the whole URI string, so the same link with a different query counts as
			// new. The URI is recorded before the hash is checked, so a link without "sl" is also
			// handled only once.
			if (processedLinks.contains(uri.toString())) {
				LOGD(TAG, "processShortLinks: URI processed, do nothing");
			} else {
				processedLinks.add(uri.toString());
				shortLinkHash = uri.getQueryParameter("sl");
				// the first character of the hash selects login ('i') or card issuing ('c')
				if (shortLinkHash != null && !shortLinkHash.isEmpty()) {
					LOGD(TAG, "processShortLinks: intent found hash");
					// The request is skipped if one of the same kind is already in
					// foregroundApiActions. An 'i' hash and a 'c' hash run different requests and
					// do not block each other.
					if ((shortLinkHash.charAt(0) == 'i') && (foregroundApiActions.get(ShortLinkLogin.class) == null)) {
						doShortLinkLogin();
					}
					if ((shortLinkHash.charAt(0) == 'c') && (foregroundApiActions.get(ShortLinkIssueCards.class) == null)) {
						LOGD(TAG, "processShortLinks: no ShortLinkIssueCards foreground actions");
						doShortLinkIssueCards();
					}
				}
			}
		}
	}
	
	private void initActionBar() {
		ActionBar actionBar = new ActionBar(this);
		actionBar.showShadow();
		
		// Help is set up before the buttons are created, because the help button calls showHelp.
		initHelp();
		
		// The menu and help buttons are both added on the right, in that order, with ids 2 and 3.
		final ActionBarButton menuButton = new ActionBarButton(this, MENU_BUTTON_ID, R.drawable.menu_button);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.show();
			}
		});
		actionBar.addRightButton(menuButton);
		
		final ActionBarButton helpButton = new ActionBarButton(this, HELP_BUTTON_ID, R.drawable.help_button);		
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelp();
			} 
		}); 
		actionBar.addRightButton(helpButton);
		
		layout.addView(actionBar);
	}
	
	
	private void initMenu() {
		// The menu lives in menuLayout, and its items appear in the order they are added here:
		// cabinet, form, share, feedback, settings, help.
		menu = new CustomMenu(this, menuLayout);
		menu.createAndAddMenuItem(resources.getString(R.string.MENU_CABINET),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,	CabinetActivity.class));
					}
				});
		menu.createAndAddMenuItem(resources.getString(R.string.MENU_FORM),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this,	FormActivity.class);
						startActivity(intent);
					}
				});
		
		
		menu.createAndAddMenuItem(resources.getString(R.string.MENU_SHARE),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						// Starts in a new task and opens a chooser for the shared text; the
						// chooser title is the OFFER_ACTIVITY string.
						sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, Config.getSharingText());
						startActivity(Intent.createChooser(
								sharingIntent,
								getResources().getString(
										R.string.OFFER_ACTIVITY)));
					}
				});
		
		
		menu.createAndAddMenuItem(resources.getString(R.string.MENU_FEEDBACK),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, FeedbackActivity.class);
						startActivity(intent);
					}
				});
		menu.createAndAddMenuItem(resources.getString(R.string.MENU_SETTINGS),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
						startActivity(intent);
					}
				});
		menu.createAndAddMenuItem(resources.getString(R.string.MENU_HELP),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, HelpActivity.class);
						startActivity(intent);
					}
				});
	}
	
	
	@Override
	protected void showHelp() {
		// Only tab indexes 0 and 1 get their own image and texts. Any other index keeps whatever
		// help content was set before, and the base class then shows it.
		switch (tabBar.getCurrentTabIndex()) {
			case 0:
				helpImage.setImageResource(R.drawable.help_offer_list);
				helpTextTop.setText(R.string.help_offer_list_top);
				helpTextBottom.setText(R.string.help_offer_list_bottom);
				break;
			case 1:
				helpImage.setImageResource(R.drawable.help_card_list);
				helpTextTop.setText(R.string.help_card_list_top);
				helpTextBottom.setText(R.string.help_card_bottom);
				break;
		}
	
		super.showHelp();
	}

	
	private void advice() {
		// Shown through the support fragment manager with the tag "AdviceActivation". It is called
		// only from onResume, once, after the tutorial launch.
		DlgAdviceActivation dlg = new DlgAdviceActivation();
		dlg.show(getSupportFragmentManager(), "AdviceActivation");
	}
	
	
}
