/*
 * Displays one card delivered by CardLoader. Its front and back images, plus a barcode when the
 * card has a number and a barcode type, are switched by arrows, flings and radio buttons. It also
 * shows the name, number and validity dates, and buttons for offers, map, info, coupons and a
 * refusal report. onCreate starts a coupon loader (id 0) and a card loader (id 1). The card result
 * goes through onCardLoaded into updateGuiCard while resumed; otherwise onResume draws it. Coupon
 * results fill the shared coupones vector, after which loadCouponesFromServer may ask for more,
 * and a BROADCAST_COUPONES_LOADED_FROM_SERVER broadcast restarts the coupon loader. Portrait-only
 * widgets are touched only when orientation is portrait.
 */
package com.TalraNo.Views.CardScreen;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.Common.BarcodeColoring;
import com.TalraNo.Common.DateStringFormater;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Location.TalraNoLocationManager;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.CardCoupone;
import com.TalraNo.Model.Pos2CardActivity;
import com.TalraNo.NetClient.Actions.CardCouponesList;
import com.TalraNo.NetClient.Actions.CardFixRefuse;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.CardInfoActivity;
import com.TalraNo.Views.DeleteCardDialogFragment;
import com.TalraNo.Views.EditCardScreen.EditCardActivity;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.SharedCardActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;
import com.TalraNo.Views.Widgets.CustomImageButton;
import com.TalraNo.Views.Widgets.Menu.CustomMenu;
import com.TalraNo.Views.dialogs.DeleteCardDlg;
import com.TalraNo.Views.dialogs.DlgCouponNumber;
import com.TalraNo.Views.helpers.ActivityCaller;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class CardActivity extends HelpOverlayActivity {

    /**
     * Intent extra keys: CARD_ID carries the local card id read into id, and CARD_ID_SERVER
     * carries the server id read into cardIdServer. Both default to 0 when the extra is absent.
     */
    public static final String CARD_ID           = "CARD_ID";
    public static final String CARD_ID_SERVER    = "CARD_ID_SERVER";

    private static final String TAG = "CardActivity(!@#)";

    /**
     * Bundle keys that keep the flipping index and the refusal panel state across recreation of
     * the activity, for example after a configuration change.
     */
    private static final String REFUSE_LAYOUT_VISIBILITY_FLAG_BUNDLDE_KEY = "REFUSE_LAYOUT_VISIBILITY_FLAG_BUNDLDE_KEY";
    private static final String CURRENT_FLIPPING_VIEW_INDEX_BUNDLDE_KEY = "CURRENT_FLIPPING_VIEW_INDEX_BUNDLDE_KEY";

    /**
     * Ids passed to ActionBarButton for the three buttons built in initActionBar.
     */
    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;
    private static final int MENU_BUTTON_ID = 3;

    /**
     * Local id from CARD_ID. It is used for the card loader, the info screen, the shared screen
     * and the delete dialog.
     */
    private int id;
    /**
     * Server id from CARD_ID_SERVER. A value of 0 makes the coupon loader callback return no
     * loader, and the value is also sent in CardCouponesList requests.
     */
    private int cardIdServer;

	private TextView cardNumberTextView;
    private TextView cardName;

    private LinearLayout cardImagesSwitcherLayout;
    private ImageView frontThumbImageView;
    private ImageView backThumbImageView;
    private BarcodeImageView barcodeImageView;
    private FrameLayout barcodeContainerLayout;

	private RadioGroup imageSelectionRadioGroup;

    private Button leftArrowButton;
	private Button rightArrowButton;

    private Button refuseButton;
    private RelativeLayout refuseLayout;
    private EditText refuseCommentTextView;
	private CustomButton sendRefuseButton;

    /**
     * True between onResume and onPause. onCardLoaded redraws only when it is set and otherwise
     * leaves the redraw to onResume.
     */
    private boolean isResumed;

    /**
     * Set while a flip animation runs and cleared in its onAnimationEnd. flipLeft and flipRight
     * return at once while it is set, so two flips never overlap.
     */
    private boolean animating;

    private ViewGroup content;
    private LinearLayout layout;

    private Card card;
	private CustomMenu menu;
	private RelativeLayout menuLayout;
	private CustomImageButton mapButton;
    private View mapButtonPlaceholder;
	private CustomImageButton infoButton;
	private Button offerButton;

	/**
	 * Views that take turns in the image switcher. They are front, barcode container and back when
	 * a barcode can be drawn, otherwise front and back. setupFlippingViews rebuilds the array on
	 * every updateGuiCard.
	 */
	private View[] flippingViews;
	/**
	 * Index into flippingViews of the visible view. It is an Integer so that null means no choice
	 * yet, which lets setupFlippingViews pick a default; once set, it survives card reloads and is
	 * saved in the bundle.
	 */
	private Integer currentFlippingViewIndex;

	/**
	 * One radio button per flipping view, built in portrait only; element i mirrors
	 * flippingViews[i].
	 */
	private RadioButton[] radioButtons;

	private GestureDetector gestureDetector;

    /**
     * Whether the refusal panel should be open. It is kept apart from the view so it can be saved
     * and reapplied after updateGuiCard redraws the screen.
     */
    private boolean refuseLayoutVisible;
    private TextView dateTo;
    private TextView dateFrom;

    private boolean isCardLoaded;
    private boolean isCouponsLoaded;

    /**
     * Coupons read by the coupon loader. onLoadFinished replaces its contents under its lock and
     * useCoupone takes from the front, so its size drives both the coupon button and
     * loadCouponesFromServer.
     */
    private Vector<CardCoupone> coupones = new Vector<CardCoupone>();

    private Button couponButton;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Both ids must be read before the loaders start, because initLoader calls each callback's
        // onCreateLoader, which reads them.
        id = getIntent().getIntExtra(CARD_ID,0);
        cardIdServer = getIntent().getIntExtra(CARD_ID_SERVER, 0);
        // The loader ids matter: 0 is the coupon loader, which recieveCouponesLoaded restarts by
        // the same id, and 1 is the card loader.
        getLoaderManager().initLoader(0,null,couponsLoader);
        getLoaderManager().initLoader(1,null,cardLoader);

		setContentView(R.layout.complex_card);

        // getInt returns 0 when no index was saved, so after any recreation
        // currentFlippingViewIndex is non-null. setupFlippingViews then keeps 0 (the front image)
        // instead of choosing its own default.
        if(savedInstanceState != null){
            currentFlippingViewIndex = savedInstanceState.getInt(CURRENT_FLIPPING_VIEW_INDEX_BUNDLDE_KEY);
            refuseLayoutVisible = savedInstanceState.getBoolean(REFUSE_LAYOUT_VISIBILITY_FLAG_BUNDLDE_KEY);
        }

		setupActivity();

        // The action bar and menu are built only in portrait. In landscape, menu stays null, which
        // onBackPressed, onKeyDown and onKeyUp check for.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            initActionBar();

            initMenu();
        }


        helpIndex = 5;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The index is null until a card has been drawn, and putInt takes a primitive, so the
        // index is stored only once it is set.
        if(currentFlippingViewIndex !=null){
            outState.putInt(CURRENT_FLIPPING_VIEW_INDEX_BUNDLDE_KEY, currentFlippingViewIndex);
        }
        outState.putBoolean(REFUSE_LAYOUT_VISIBILITY_FLAG_BUNDLDE_KEY, refuseLayoutVisible);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {


    }



    /**
     * Returns true only when checkMainModel accepts the card and the card is not shared. A shared
     * card is handed to SharedCardActivity with the same local id, this screen finishes, and false
     * is returned so the caller draws nothing.
     */
    protected boolean checkCard() {
        if(checkMainModel(card, resources.getString(R.string.CARD_ACTIVITY_DELETED_MESSAGE) )) {

            if( card.getSharingStatus() == Card.SharingStatus.SHARED ) {
                Intent intentShowShared = new Intent(this, SharedCardActivity.class);
                intentShowShared.putExtra(CARD_ID, id);
                startActivity(intentShowShared);
                this.finish();
            }else {
                return true;
            }

        }
        return false;
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Redraws from whatever card is already loaded. card may still be null here, in which case
        // the content is only hidden until the loader delivers.
        updateGuiCard();
        // The listener is added here and removed in onPause, so pos changes refresh the map and
        // offer buttons only while the screen is in the foreground.
        eventManager.obtain(EventType.POSES_CHANGED).addListener(this);

        System.out.println("ImageProcessor CardActivity  onResume memory= " +Runtime.getRuntime().freeMemory()/1024 + "/" + Runtime.getRuntime().maxMemory()/1024);

        // Set after updateGuiCard, so a card arriving from now on is drawn directly by
        // onCardLoaded.
        isResumed = true;
	}

    /**
     * Fills every view from card. A null card makes the content invisible, and a card rejected by
     * checkCard leaves the views untouched. It also registers recieveCouponesLoaded, which onPause
     * unregisters; this method runs only from onResume or while resumed, so coupon broadcasts are
     * handled only while a valid card is on screen.
     */
    protected void updateGuiCard(){

        if(card != null) {
            if(checkCard()) {

                LocalBroadcastManager.getInstance(this).registerReceiver(recieveCouponesLoaded,new IntentFilter(BROADCAST_COUPONES_LOADED_FROM_SERVER));

                content.setVisibility(View.VISIBLE);

                updateButtonsVisibility();

                fillViewsWithData(card);

                // Each thumbnail carries the card id plus its side's full and already-loaded
                // server paths. They are stored as keyed tags under separate R.id values so the
                // three values do not overwrite each other.
                backThumbImageView.setTag(R.id.serverPath,card.getBackFull());
                backThumbImageView.setTag(R.id.cardId,card.getId());
                backThumbImageView.setTag(R.id.loadedServerPath,card.getLoadedBackFull());

                frontThumbImageView.setTag(R.id.serverPath,card.getFrontFull());
                frontThumbImageView.setTag(R.id.cardId,card.getId());
                frontThumbImageView.setTag(R.id.loadedServerPath,card.getLoadedFrontFull());

                // Must run before setupRadioButtons, which sizes its array from flippingViews.
                setupFlippingViews();

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setupRadioButtons();
                }

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Reapplies refuseLayoutVisible, which onCreate may have restored from the
                    // bundle.
                    refuseLayout.setVisibility(refuseLayoutVisible ? View.VISIBLE : View.GONE);
                }

                // A blank number (null, empty or whitespace) hides the number view. Otherwise the
                // number is handed to BarcodeColoring.setColorized for display.
                if(!StringUtils.isBlank(card.getCardNumber())) {
                    cardNumberTextView.setVisibility(View.VISIBLE);

                    BarcodeColoring.setColorized(cardNumberTextView, card.getCardNumber());
                }else {
                    cardNumberTextView.setVisibility(View.GONE);
                }

                // findViewById returns null when the inflated layout lacks a view, so cardName and
                // the date container are treated as optional.
                if(cardName != null ) {
                    cardName.setText(card.getNameAndBonusSize());
                }

                View v = findViewById(R.id.dateContainer);
                if(v != null) {
                    // A non-null result is shown as a single string in dateFrom, with dateTo
                    // hidden; null hides the whole date container. dateFrom is assumed present
                    // whenever the container is.
                    String dates = DateStringFormater.getCardValidation(card.getDateFrom(),card.getDateTo());
                    System.out.println("CardActivity " +dates);
                    if(dates != null ) {
                        dateFrom.setVisibility(View.VISIBLE);
                        dateFrom.setText(dates);
                        dateTo.setVisibility(View.GONE);
                    }else {
                        v.setVisibility(View.GONE);
                    }
                }


                // The coupon button depends on both card and coupones, so it is recomputed after
                // every card redraw as well.
                setCouponeVisible();

            }
        } else {
            content.setVisibility(View.INVISIBLE);
        }
    }

    @Override
	protected void onPause() {
		// Cleared first so that a loader finishing during or after the pause no longer redraws the
		// screen.
		isResumed = false;
        super.onPause();
		eventManager.obtain(EventType.POSES_CHANGED).removeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recieveCouponesLoaded);
	}

    @Override
    public void onEventFired(EventType type, Object data) {
        super.onEventFired(type, data);
        if( type == EventType.POSES_CHANGED ) {
            updateButtonsVisibility();
        }
    }

    /**
     * Looks up every view once. couponButton may be absent from the layout; when present, it
     * starts hidden until setCouponeVisible decides.
     */
    @Override
    protected void findViews() {
        super.findViews();

        content = (ViewGroup) findViewById(R.id.complex_navigation_wrapper);
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
        menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        mapButton = (CustomImageButton) findViewById(R.id.mapButton);
        mapButtonPlaceholder = findViewById(R.id.mapButtonPlaceholder);
		infoButton = (CustomImageButton) findViewById(R.id.infoButton);
		offerButton = (Button) findViewById(R.id.offerButton);
		cardNumberTextView = (TextView) findViewById(R.id.cardNumber);

        cardImagesSwitcherLayout = (LinearLayout) findViewById(R.id.cardImagesSwitcher);
        frontThumbImageView = (ImageView) findViewById(R.id.frontThumb);
		backThumbImageView = (ImageView) findViewById(R.id.backThumb);
        leftArrowButton = (Button) findViewById(R.id.leftArrow);
        rightArrowButton = (Button) findViewById(R.id.rightArrow);
        barcodeImageView = (BarcodeImageView) findViewById(R.id.barcode);
        barcodeContainerLayout = (FrameLayout) findViewById(R.id.barcodeContainer);
		imageSelectionRadioGroup = (RadioGroup) findViewById(R.id.imageSelection);

        refuseButton = (Button)findViewById(R.id.refuse);
        refuseLayout = (RelativeLayout) findViewById(R.id.refuseLayout);
        sendRefuseButton = (CustomButton) findViewById(R.id.sendRefuse);
        refuseCommentTextView = (EditText) findViewById(R.id.refuseComment);


        cardName = (TextView) findViewById(R.id.cardName);

        dateTo = (TextView) findViewById(R.id.dateTo);
        dateFrom = (TextView) findViewById(R.id.dateFrom);

        couponButton = (Button) findViewById(R.id.btCoupone);

        if(couponButton!=null) {
            couponButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks for a garbage collection once the screen is gone. The runtime treats this only as a
        // hint.
        System.gc();
    }

    @Override
    protected void addViewListeners() {

        // The offer, info, map and refusal buttons are wired only in portrait, the same
        // orientation in which updateButtonsVisibility and updateGuiCard touch them.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            offerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCaller.showOffersOfCard(CardActivity.this,card);
                }
            });

            infoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CardActivity.this, CardInfoActivity.class);
                    intent.putExtra(CARD_ID,id);
                    startActivity(intent);
                }
            });

            mapButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CardActivity.this, MainActivity.class);
                    // The extras pass this card's server id and its brand's id and name. CLEAR_TOP
                    // with SINGLE_TOP reuses an existing MainActivity below this screen and
                    // delivers the intent to it, instead of stacking a new instance.
                    intent.putExtra("SHOW_POSES_ON_MAP_FILTERED_BY_ACTIVITY_CARD_SERVER_ID", card.getServerId());
                    intent.putExtra("POS_CARD_BRAND_SERVER_ID", card.getBrand().getServerId());
                    intent.putExtra("POS_CARD_BRAND_NAME",card.getBrand().getName());
                    intent.putExtra("RESET_POSES_SHOWN_FLAG",true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });

            refuseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRefuseLayout();
                }
            });

            sendRefuseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Builds a refusal report from the card id, the time in whole seconds since
                    // the epoch, the current location with accuracy when one is available, and the
                    // typed comment. It queues the report on requestPool and then closes the
                    // panel.
                    CardFixRefuse apiAction = new CardFixRefuse();
                    apiAction.setCardId(card.getId());
                    apiAction.setRefuseTime(Math.round(System.currentTimeMillis()/1000));
                    Location currentLocation = TalraNoLocationManager.getInstance().getCurrentLocation();
                    if( currentLocation!= null ) {
                        apiAction.setLatitude((float) currentLocation.getLatitude());
                        apiAction.setLongitude((float) currentLocation.getLongitude());
                        apiAction.setAccuracy(currentLocation.getAccuracy());
                    }
                    apiAction.setComment(refuseCommentTextView.getText().toString());

                    requestPool.executeAction(apiAction);

                    hideRefuseLayout();
                }
            });
        }

        // The arrow naming is mirrored. The left arrow calls flipRight, which moves to the
        // previous view, and the right arrow calls flipLeft, which moves to the next, matching the
        // direction the views slide.
        leftArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipRight();
            }
        });

        rightArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipLeft();
            }
        });

        // Fling handling is installed in every orientation, like the arrow listeners above.
        setupGesturesDetection();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first, then an open refusal panel, and only then leaves the
        // screen.
        if (menu != null && menu.isVisible()) {
            menu.hide();
        } else if( refuseLayout != null && refuseLayoutVisible) {
            hideRefuseLayout();
        } else {
            super.onBackPressed();
        }
    }
	
	@Override
	 
    public boolean onKeyDown(int keycode, KeyEvent e) {
		// When a menu exists, the menu key is always consumed. ACTION_DOWN toggles the menu, and
		// onKeyUp passes the matching release to menu.onMenuKeyUp; without a menu, the key falls
		// through to the base class.
		if (menu != null) {
			switch(keycode) {
			case KeyEvent.KEYCODE_MENU:
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					menu.toggle();
				}
		    return true;
			default:
				break;
			}
		}

    return super.onKeyDown(keycode, e);
	}
	
	@Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
		if (menu != null) {
			switch(keycode) {
			case KeyEvent.KEYCODE_MENU:
				menu.onMenuKeyUp();
			    return true;
			default:
				break;
			}
		}

		return super.onKeyUp(keycode, e);
    }

    /**
     * Clears the flag even when refuseLayout is null, so later back presses stop routing here.
     */
    private void hideRefuseLayout() {
        refuseLayoutVisible = false;
        if(refuseLayout != null) {
            refuseLayout.setVisibility(View.GONE);
        }
    }

    private void showRefuseLayout() {
        refuseLayoutVisible = true;
        refuseLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Moves to the next view, wrapping past the end; for example, with three views index 2 goes to
     * 0. The current view slides out to the left while the new one slides in from the right, both
     * animated together.
     */
    private void flipLeft() {
        if(animating) {
            return;
        }
        // Needs setupFlippingViews to have run first, because this reads flippingViews and unboxes
        // the index.
        int newFlippingViewIndex = currentFlippingViewIndex + 1;

        if(newFlippingViewIndex>=flippingViews.length) {
            newFlippingViewIndex=0;
        }

        final View currentFlippingView = flippingViews[currentFlippingViewIndex];
        final View newFlippingView = flippingViews[newFlippingViewIndex];

		AnimatorSet frontAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.to_left);
		frontAnimatorSet.setTarget(currentFlippingView);

		AnimatorSet backAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.from_right);
		backAnimatorSet.setTarget(newFlippingView);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(frontAnimatorSet, backAnimatorSet);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animating = true;
	    set.start();

        // The index changes as soon as the animation starts, not when it ends, so the radio
        // buttons and any saved state already point at the target view.
        currentFlippingViewIndex = newFlippingViewIndex;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			selectCurrentRadioButton();
        }
	}

    /**
     * Mirror of flipLeft: moves to the previous view, wrapping to the last one. For example, with
     * two views index 0 goes to 1. The new view enters from the left while the current one leaves
     * to the right.
     */
    private void flipRight() {
        if(animating){
            return;
        }
        int newFlippingViewIndex = currentFlippingViewIndex - 1;

        if(newFlippingViewIndex<0) {
            newFlippingViewIndex=flippingViews.length-1;
        }
        final View currentFlippingView = flippingViews[currentFlippingViewIndex];
        final View newFlippingView = flippingViews[newFlippingViewIndex];

        AnimatorSet frontAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.from_left);
        frontAnimatorSet.setTarget(newFlippingView);

        AnimatorSet backAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.to_right);
        AnimatorSet set = new AnimatorSet();

        backAnimatorSet.setTarget(currentFlippingView);

        set.playTogether(frontAnimatorSet, backAnimatorSet);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating=false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animating=true;
        set.start();

        currentFlippingViewIndex = newFlippingViewIndex;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            selectCurrentRadioButton();
        }
    }

    private void setupFlippingViews() {

        // A barcode is drawn only when the number is not blank and a barcode type is set. The
        // barcode then sits between the two images and is shown first (index 1) unless an index is
        // already known. Without a barcode, the two-view list defaults to the front image (index
        // 0).
        if( !StringUtils.isBlank(card.getCardNumber())  && card.getBarCodeType() != null ) {
            barcodeImageView.setBarcodeFormat(card.getBarCodeType());
            barcodeImageView.setBarcodeNumber(card.getCardNumber());

            barcodeContainerLayout.setVisibility(View.VISIBLE);

            flippingViews = new View [] {frontThumbImageView,barcodeContainerLayout,backThumbImageView};

            currentFlippingViewIndex = currentFlippingViewIndex == null ? 1 : currentFlippingViewIndex;
        }else {
            barcodeContainerLayout.setVisibility(View.INVISIBLE);

            flippingViews = new View []{frontThumbImageView,backThumbImageView};

            currentFlippingViewIndex = currentFlippingViewIndex != null? currentFlippingViewIndex : 0;
        }

        selectCurrentFlippingView();
        System.out.println("CardActivity currentFlippingViewIndex=" +currentFlippingViewIndex+" " +flippingViews[currentFlippingViewIndex].getAlpha());
    }

	/**
	 * Puts every view in its resting state without animation. Only the current view is opaque and
	 * unrotated; all others get alpha 0. The current view also receives a white background.
	 */
	private void selectCurrentFlippingView() {
		//just a safety measurement
		for( int i = 0; i<flippingViews.length; i++) {
            if(i==currentFlippingViewIndex) {
                System.out.println("CardActivity alpha=" +flippingViews[i].getAlpha() +" i=" +i);
                flippingViews[i].setAlpha(1f);
                flippingViews[i].setRotationY(0f);
            }
            else {
                flippingViews[i].setAlpha(0f);
            }
        }

        flippingViews[currentFlippingViewIndex].setBackgroundColor(getResources().getColor(R.color.cWhite));


	}

    /**
     * Rebuilds the radio group from scratch so its button count equals flippingViews.length: three
     * with a barcode, two without. Each button is inflated without a parent and then added to the
     * group.
     */
    private void setupRadioButtons() {
		imageSelectionRadioGroup.removeAllViews();

		radioButtons = new RadioButton[flippingViews.length];
		for (int i = 0; i< flippingViews.length; i++) {
			RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.image_selection_radio, null);
			radioButtons[i] = radioButton;
			imageSelectionRadioGroup.addView(radioButton);
		}



        selectCurrentRadioButton();
    }

    /**
     * Checks only the button at currentFlippingViewIndex. It is called after each flip in portrait
     * and after the buttons are rebuilt.
     */
    private void selectCurrentRadioButton() {
        for (int i = 0; i< flippingViews.length; i++) {
			radioButtons[i].setChecked(i==currentFlippingViewIndex);
		}
    }

    /**
     * A fling with positive horizontal velocity (finger moving right) shows the previous view via
     * flipRight; any other fling, for example velocityX -800 or 0, shows the next via flipLeft.
     * The touch listener returns true for every event so the switcher keeps receiving the whole
     * gesture, including the initial ACTION_DOWN the detector needs to recognise a fling.
     */
    private void setupGesturesDetection() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if(velocityX>0) {
                    flipRight();
                }else {
                    flipLeft();
                }
                return true;
            }
        });

        cardImagesSwitcherLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

	/**
	 * Builds the portrait menu. Edit refreshes the brand list when needed and opens
	 * EditCardActivity with the loaded card's id; delete shows DeleteCardDlg for the local id from
	 * the intent.
	 */
	private void initMenu() {
		menu = new CustomMenu(this, menuLayout);
		menu.createAndAddMenuItem(resources.getString(R.string.MENU_ITEM_EDIT_TITLE), new View.OnClickListener() {
			public void onClick(View view) {
                Utils.updateBrandListIfNecessary();
				Intent intent = new Intent(CardActivity.this, EditCardActivity.class);
				intent.putExtra(CARD_ID, card.getId());
				startActivity(intent);
			}
		});
		menu.createAndAddMenuItem(resources.getString(R.string.MENU_ITEM_DELETE_TITLE), new View.OnClickListener() {
			public void onClick(View view) {
				DeleteCardDlg.newDeleteCardDlg(id).show(getSupportFragmentManager(), DeleteCardDialogFragment.class.getSimpleName());
			}
		});
	}
	
	/**
	 * Builds the portrait action bar with menu and help on the right and back on the left, and
	 * inserts it as the first child of layout. The back button goes through onBackPressed, so it
	 * closes an open menu or refusal panel before leaving.
	 */
	private void initActionBar() {
		ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

		initHelp();
		ActionBarButton menuButton = new ActionBarButton(this, MENU_BUTTON_ID, R.drawable.menu_button);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.show();
			}
		});
		actionBar.addRightButton(menuButton);

        ActionBarButton helpButton = new ActionBarButton(this, HELP_BUTTON_ID, R.drawable.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });
        actionBar.addRightButton(helpButton);

		ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID, R.drawable.left_arrow_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		actionBar.addLeftButton(backButton);

        // Add the new action bar
        layout.addView(actionBar, 0);
	}

    /**
     * In portrait, shows the map button only when Pos2CardActivity reports an entry for the card's
     * server id in the readable database, and shows a placeholder otherwise. It hides the offers
     * button, keeping its space, when the card has no offers. Any exception, including one from
     * card still being null when a pos event arrives, is printed and stops the update.
     */
    private void updateButtonsVisibility() {
        try {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                boolean mapButtonVisible = Pos2CardActivity.isActivityExistsForCardServerId(HelperFactory.getHelper().getReadableDatabase(), card.getServerId());
                mapButton.setVisibility(mapButtonVisible ? View.VISIBLE : View.GONE);
                mapButtonPlaceholder.setVisibility(mapButtonVisible ? View.GONE : View.VISIBLE);

                offerButton.setVisibility(card.getOffersCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the card for the local id. Every delivery, including a later reload, replaces card,
     * redraws while resumed, may ask the server for coupons, and recomputes the coupon button.
     */
    LoaderManager.LoaderCallbacks<Card> cardLoader = new LoaderManager.LoaderCallbacks<Card>(){

        private int cardId;

        @Override
        public Loader<Card> onCreateLoader(int id, Bundle args) {
            cardId = CardActivity.this.id;
            return new CardLoader(CardActivity.this,cardId);
        }

        @Override
        public void onLoadFinished(Loader<Card> loader, Card data) {
            card = data;
            isCardLoaded = true;
            onCardLoaded();
            setCouponeVisible();
        }

        @Override
        public void onLoaderReset(Loader<Card> loader) {

        }
    };


    /**
     * Draws only while resumed, because onResume redraws anyway; the coupon request check runs
     * either way.
     */
    protected void onCardLoaded() {
        if(isResumed) {
            updateGuiCard();
        }
        loadCouponesFromServer();
    }

    /**
     * The coupon button is visible only when the card is not known to lack coupons, the coupon
     * loader has finished, and at least one coupon is stored. A card that is still null does not
     * by itself hide the button.
     */
    protected void setCouponeVisible() {
        if( couponButton != null) {
            if (card != null && !card.isHasCoupones()) {
                couponButton.setVisibility(View.INVISIBLE);
            } else if (isCouponsLoaded) {
                if (coupones.size() > 0) {
                    couponButton.setVisibility(View.VISIBLE);
                } else {
                    couponButton.setVisibility(View.INVISIBLE);
                }
            } else {
                couponButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Asks the server for coupons only after the local list has loaded and while it holds fewer
     * than 10: 9 stored coupons trigger a request, 10 do not. Cards without coupons never ask.
     */
    protected void loadCouponesFromServer() {
        if( card!= null && card.isHasCoupones() && isCouponsLoaded && coupones.size() < 10 ) {
            CardCouponesList api = new CardCouponesList(cardIdServer);
            RequestPoolManager.getInstance().executeAction(api);
        }
    }

    /**
     * Creates the loader for coupons of the server card id. With an id of 0, no loader is created
     * and null is returned.
     */
    LoaderManager.LoaderCallbacks<ArrayList<CardCoupone>> couponsLoader = new LoaderManager.LoaderCallbacks<ArrayList<CardCoupone>>(){

        int cardId;

        @Override
        public Loader<ArrayList<CardCoupone>> onCreateLoader(int id, Bundle args) {
            cardId =  CardActivity.this.cardIdServer;
            CardCouponesLoader loader = null;
            if( cardId != 0 ) {
                System.out.println("CardCouponesLoader onCreateLoader current size " +coupones.size() +" for idCard " + cardId);
                loader = new CardCouponesLoader(CardActivity.this,cardId);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<CardCoupone>> loader, ArrayList<CardCoupone> data) {
            // The vector is cleared and refilled under its own lock, and only then is
            // isCouponsLoaded set, so the button check and loadCouponesFromServer see the complete
            // new list. A restart from recieveCouponesLoaded also ends here.
            synchronized(coupones) {
                coupones.clear();
                coupones.addAll(data);
                isCouponsLoaded = true;
                setCouponeVisible();

                for(int i=0;i<coupones.size();i++) {
                    System.out.print(coupones.get(i));
                }

                loadCouponesFromServer();
            }



        }

        @Override
        public void onLoaderReset(Loader<ArrayList<CardCoupone>> loader) {

        }
    };

    /**
     * Hands out the first stored coupon. It removes the coupon from coupones, shows its number in
     * a dialog the user cannot cancel, and hides the coupon button once none are left. The use is
     * then recorded on a background thread under the coupon's server id and the current time in
     * milliseconds. With no card or no coupons, only the request check at the end runs.
     */
    public void useCoupone(View v) {
        if(card != null && coupones.size() > 0 ) {
            final CardCoupone coupone = coupones.remove(0);

            DlgCouponNumber dlgCouponNumber = new DlgCouponNumber();
            Bundle args = new Bundle();
            args.putString("DlgCouponNumber.ARG_COUPON_NUMBER",coupone.getCouponNumber());
            dlgCouponNumber.setArguments(args);
            dlgCouponNumber.setShowsDialog(true);
            dlgCouponNumber.setCancelable(false);
            dlgCouponNumber.show(getSupportFragmentManager(),"dlgCouponNumber");

            // The id and time are captured before the task runs, so the recorded time is the
            // moment the coupon was handed out rather than when the background work starts.
            final int idCoupne = coupone.getIdServer();
            final long curTime = System.currentTimeMillis();

            if(coupones.size()==0) {
                couponButton.setVisibility(View.INVISIBLE);
            }

            AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    CardCoupone.useCoupone(idCoupne,curTime);
                    return null;
                }
            };

            task.execute();
        }

        loadCouponesFromServer();
    }

    /**
     * Action of the local broadcast that, while a valid card is shown and resumed, restarts loader
     * 0 so coupones is read again.
     */
    public static final String BROADCAST_COUPONES_LOADED_FROM_SERVER = "BROADCAST_COUPONES_LOADED_FROM_SERVER";

    /**
     * restartLoader discards the existing coupon loader and builds a new one through
     * couponsLoader.onCreateLoader, so the coupons are read afresh rather than served from the old
     * result.
     */
    BroadcastReceiver recieveCouponesLoaded = new BaseActivity.BroadcastReceiverOfActivity() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().restartLoader(0,null,couponsLoader);

        }
    };

}
