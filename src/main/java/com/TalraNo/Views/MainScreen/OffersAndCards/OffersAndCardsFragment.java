/*
 * Hosts two lists inside a right-side drawer: the user's cards, read from SQLite through a cursor
 * loader, and offers, built by an OffersListLoader. Both loaders are restarted and force-loaded in
 * onResume. Later reloads come from local broadcasts, EventManager events, the brand search box
 * and the remove-filter icon. The MainActivity host holds shared state: the coverage card server
 * id picks which offers load, and the brand server id decides whether the brand header is shown.
 * Receivers and event listeners are registered in onResume and removed in onPause, so reloads only
 * fire while the fragment is resumed.
 */
package com.TalraNo.Views.MainScreen.OffersAndCards;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.Common.DeviceState;
import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.ImageProcessor.RecyclingImageView;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Offer;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.MainScreen.MyDrawerLayout;
import com.TalraNo.Views.OfferActivity;
import com.TalraNo.Views.Widgets.AddCardPopupMenu;
import com.TalraNo.Views.Widgets.AutoCompleteText.AutoComleteWithTypeface;
import com.TalraNo.Views.Widgets.AutoCompleteText.CursorAdapterFactory;
import com.TalraNo.Views.Widgets.CustomButton;
import com.TalraNo.Views.Widgets.TalraNoDrawerLayout;

import java.sql.SQLException;
import java.util.TreeSet;

public class OffersAndCardsFragment extends Fragment implements EventListener{

    /**
     * Log tag built from the class, used by the card loader callbacks and the card event listener.
     */
    private static final String TAG = LogUtils.makeLogTag(OffersAndCardsFragment.class);

    /**
     * The two loader ids must differ, because both loaders live in this fragment's single
     * LoaderManager.
     */
    private static final int CARD_LIST_LOADER = 111;
    private static final int OFFER_LIST_LOADER = 222;
    /**
     * Local broadcast action; any sender in the app can use it to make this fragment force a fresh
     * offer load while it is resumed.
     */
    public static final String ACTION_REFRESH_OFFERS = "OffersAndCardsFragment.ACTION_REFRESH_OFFERS";

    /**
     * Shared EventManager instance; listeners are attached to it per event type in
     * addEventListeners.
     */
    private EventManager eventManager = EventManager.getInstance();

    private MyDrawerLayout drawerLayout;
    private ListView cardList;
    private ListView offerList;
    private CustomButton addCardButton;
    private LoaderManager.LoaderCallbacks<Cursor> cardListLoaderCallbacks;
    private LoaderManager.LoaderCallbacks<TreeSet<Offer>> offerListLoaderCallbacks;
    private CardListCursorAdapter cardListCursorAdapter;
    private OfferListAdapter offerListAdapter;
    private RelativeLayout brandInfoContainer;
    private RecyclingImageView brandLogoImageView;
    private ImageView removeFilterImageView;
    private TextView brandName;
    private AddCardPopupMenu addMenu;
    private ProgressBar cardListProgressBar;
    /**
     * The most recently created offers loader, kept so onResume can check whether it has started.
     */
    private OffersListLoader offersListLoader;
    private AutoComleteWithTypeface searcView;
    private MainActivity mainActivity;

    /**
     * Returns null until onCreateView has built the popup menu.
     */
    public AddCardPopupMenu getAddMenu() {
        return addMenu;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be MainActivity, otherwise it throws ClassCastException;
        // mainActivity is used later for drawer state and filter ids.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.offers_and_cards_layout, container, false);
        // findViews must run first, because the drawer setup, list setup and popup menu all use
        // the fields it fills.
        findViews(layoutView);
        setupDrawerLayout();
        setupListViews();
        addMenu = new AddCardPopupMenu((BaseActivity)getActivity(), addCardButton);
        Utils.setupFonts((ViewGroup) layoutView);
        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        offerListAdapter = new OfferListAdapter(context);
        cardListCursorAdapter = new CardListCursorAdapter(context);
        setAdapters();
        // The callbacks are created here, before onResume, which hands them to restartLoader.
        initLoaderCallbacks();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TalraNoApplication.getInstance());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_OFFERS);
        // Registration is paired with the unregisterReceiver call in onPause.
        lbm.registerReceiver(reciever, filter);
        addEventListeners();
        // The host decides the drawer state: in offers state the drawer is closed and unlocked,
        // otherwise it is opened so the cards show.
        if(mainActivity.isOffersOnScreenState()){
            drawerLayout.closeDrawer(Gravity.RIGHT);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);;
        }else{
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
        // If an offers loader exists but has not started, its onLoadFinished won't refresh the
        // brand header, so the header is brought up to date here.
        if(offersListLoader!=null&&!offersListLoader.isStarted()) {
            showOrHideBrandFilter();
        }
        boolean isInternet = DeviceState.isAnyConnection(TalraNoApplication.getInstance());
        // The spinner shows only when a request named "CardList" is queued and the device has some
        // connection; later changes come through onEventFired.
        if(RequestPoolManager.getInstance().getPool().hasActionWithName("CardList")&& isInternet) {
            cardListProgressBar.setVisibility(View.VISIBLE);
        }else{
            cardListProgressBar.setVisibility(View.GONE);
        }
        LoaderManager loaderManager = getLoaderManager();
        // restartLoader drops any earlier loader with this id and builds a new one with the
        // current filter; forceLoad starts the query at once.
        loaderManager.restartLoader(CARD_LIST_LOADER, null, cardListLoaderCallbacks).forceLoad();
        loaderManager.restartLoader(OFFER_LIST_LOADER, null, offerListLoaderCallbacks).forceLoad();
        // A new brand suggestions adapter is set on each resume.
        searcView.setAdapter(CursorAdapterFactory.getBrandsOfCardsAdapter(getActivity()));
        // The listeners are attached again on every resume; onPause clears only the focus
        // listener.
        addViewListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TalraNoApplication.getInstance());
        lbm.unregisterReceiver(reciever);
        removeEventListeners();
        // The focus listener is cleared so focus changes during teardown can't call applyFilter.
        searcView.setOnFocusChangeListener(null);
    }

    /**
     * Only ACTION_REFRESH_OFFERS is handled; that is also the only action in the filter registered
     * in onResume.
     */
    private BroadcastReceiver reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            String action = i.getAction();
            switch (action) {
                case OffersAndCardsFragment.ACTION_REFRESH_OFFERS: {
                    getLoaderManager().restartLoader(OFFER_LIST_LOADER, null, offerListLoaderCallbacks).forceLoad();
                    break;
                }
            }
        }
    };

    @Override
    public void onEventFired(EventType type, Object data) {
        switch (type){
            case CARD_LIST_ACTION_EXECUTED:
                cardListProgressBar.setVisibility(View.VISIBLE);
                break;
            case CARD_LIST_ACTION_COMPLETED:
                cardListProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    public MyDrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * A brand server id above zero means the offers are filtered by brand. The brand row is then
     * looked up and its name and logo are shown in the header. Zero or less hides the header.
     */
    private void showOrHideBrandFilter() {
        if(mainActivity.getOfferListCardBrandServerId()>0){
            brandInfoContainer.setVisibility(View.VISIBLE);
            Brand brand;
            try {
                brand = HelperFactory.getHelper().getBrandDao()
                        .findByServerId(mainActivity.getOfferListCardBrandServerId());
            } catch (SQLException e) {
                // The checked SQLException is rethrown unchecked, so a database failure here ends
                // in a crash rather than a silent hidden header.
                throw  new RuntimeException("SQLException: "+e);
            }
            brandName.setText(brand.getName());
            ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);
            // Width and height both use the same dimension, so the logo is requested as a square.
            options.width = (int) getResources().getDimension(R.dimen.feedbackBrandLogoSize);
            options.height = (int) getResources().getDimension(R.dimen.feedbackBrandLogoSize);
            ImageCache.getInstance().showBitmapInImageView(brand.getLogo(), brandLogoImageView, options, null, "OffersAndCardsFragment");
        }else{
            brandInfoContainer.setVisibility(View.GONE);
        }
    }

    private void findViews(View layoutView) {
        cardList = (ListView)layoutView.findViewById(R.id.cardList);
        offerList = (ListView)layoutView.findViewById(R.id.offerList);
        drawerLayout = (MyDrawerLayout)layoutView.findViewById(R.id.drawer_layout);
        addCardButton = (CustomButton)layoutView.findViewById(R.id.addCardButton);
        brandInfoContainer = (RelativeLayout) layoutView.findViewById(R.id.brandInfoContainer);
        brandLogoImageView = (RecyclingImageView) layoutView.findViewById(R.id.brandImage);
        removeFilterImageView = (ImageView) layoutView.findViewById(R.id.removeFilter);
        brandName = (TextView) layoutView.findViewById(R.id.brandName);
        cardListProgressBar = (ProgressBar) layoutView.findViewById(R.id.card_list_progressbar);
        searcView = (AutoComleteWithTypeface)layoutView.findViewById(R.id.searchView);
    }

    private void addViewListeners() {
        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMenu.showAsDropDown();
                Utils.updateBrandListIfNecessary();
            }
        });
        // Click positions count the header view that setAdapters adds to the card list.
        cardList.setOnItemClickListener(new OnCardClickListener(getActivity()));
        offerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                final Intent intent = new Intent(getActivity(), OfferActivity.class);
                // The row id reported by the offer adapter is narrowed to int and passed as the
                // offer id extra.
                intent.putExtra("OFFER_ID", (int)id);
                startActivity(intent);
            }
        });
        removeFilterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ids are reset to zero. The restarted loader then reads coverage id 0, and
                // its onLoadFinished hides the brand header because the brand id is no longer
                // above zero.
                mainActivity.setCoverageCardServerId(0);
                mainActivity.setOfferListCardBrandServerId(0);
                getLoaderManager().restartLoader(OFFER_LIST_LOADER, null, offerListLoaderCallbacks);
            }
        });
        // Touch events on the drawer go to the host activity, which therefore has to implement the
        // touch listener type.
        drawerLayout.setOnTouchEventListener(mainActivity);
        drawerLayout.setDrawerListener(drawerListener);
        searcView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // These guards return early unless the fragment is attached and not being removed,
                // because applyFilter needs getLoaderManager and getActivity.
                if(!isAdded()){    // if fragment wasn't attached return
                    return;
                }
                if(isDetached()){
                    return;
                }
                if(isRemoving()){   // if fragment will be removed do nothing
                    return;
                }
                // Gaining focus opens the suggestions; losing it closes them and applies the typed
                // text as a final filter with the keyboard hidden.
                if(hasFocus){
                    searcView.showDropDown();
                }else{
                    searcView.dismissDropDown();
                    applyFilter(searcView.getText().toString(), true);
                }
            }
        });
        searcView.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    searcView.dismissDropDown();
                    applyFilter(searcView.getText().toString(), true);
                }
                // Returning false lets the default editor action handling still run after the
                // filter is applied.
                return false;
            }

        });
        searcView.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters live without hiding the keyboard; applyFilter skips the reload
                // when the text has not changed.
                applyFilter(s.toString(), false);
            }
        });
        searcView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searcView.dismissDropDown();
                applyFilter(searcView.getText().toString(), true);
            }
        });

    }

    /**
     * A null filter does nothing, not even hide the keyboard. A changed string is stored and the
     * card loader is restarted and forced. An unchanged one keeps the current cursor but still
     * hides the keyboard if asked.
     */
    protected void applyFilter(String f, boolean hideKeyboard) {
        if(f!=null){
            if(!f.equals(filterString)){
                filterString = f;
                LoaderManager loaderManager = getLoaderManager();
                loaderManager.restartLoader(CARD_LIST_LOADER, null, cardListLoaderCallbacks).forceLoad();
            }
        }else{
            return;
        }
        if(hideKeyboard){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searcView.getWindowToken(), 0);
        }
    }

    /**
     * POS_LIGHT_LIST_ACTION_COMPLETED reloads both lists. Card changes and logout reload only
     * cards, while authentication and offer changes reload only offers. Card list request start
     * and finish go to this fragment's onEventFired.
     */
    private void addEventListeners() {
        eventManager.obtain(EventType.CARDS_CHANGED).addListener(cardListEventListener);
        eventManager.obtain(EventType.POS_LIGHT_LIST_ACTION_COMPLETED).addListener(cardListEventListener);
        eventManager.obtain(EventType.POS_LIGHT_LIST_ACTION_COMPLETED).addListener(offerListEventListener);
        eventManager.obtain(EventType.LOGGED_OUT).addListener(cardListEventListener);
        eventManager.obtain(EventType.AUTHENTICATION_EVENT).addListener(offerListEventListener);
        eventManager.obtain(EventType.OFFERS_CHANGED).addListener(offerListEventListener);
        eventManager.obtain(EventType.CARD_LIST_ACTION_EXECUTED).addListener(this);
        eventManager.obtain(EventType.CARD_LIST_ACTION_COMPLETED).addListener(this);
    }

    /**
     * Mirrors addEventListeners listener for listener, so no subscription survives onPause.
     */
    private void removeEventListeners() {
        eventManager.obtain(EventType.CARDS_CHANGED).removeListener(cardListEventListener);
        eventManager.obtain(EventType.POS_LIGHT_LIST_ACTION_COMPLETED).removeListener(cardListEventListener);
        eventManager.obtain(EventType.POS_LIGHT_LIST_ACTION_COMPLETED).removeListener(offerListEventListener);
        eventManager.obtain(EventType.LOGGED_OUT).removeListener(cardListEventListener);
        eventManager.obtain(EventType.AUTHENTICATION_EVENT).removeListener(offerListEventListener);
        eventManager.obtain(EventType.OFFERS_CHANGED).removeListener(offerListEventListener);
        eventManager.obtain(EventType.CARD_LIST_ACTION_EXECUTED).removeListener(this);
        eventManager.obtain(EventType.CARD_LIST_ACTION_COMPLETED).removeListener(this);
    }

    private void setAdapters() {
        // The header and footer are added before setAdapter and passed isSelectable false, so they
        // can't be clicked as items.
        cardList.addHeaderView(getLayoutInflater(null).inflate(R.layout.li_header_subst, null), null, false);
        cardList.addFooterView(getLayoutInflater(null).inflate(R.layout.li_footer_subst, null), null, false);
        cardList.setAdapter(cardListCursorAdapter);
        offerList.setAdapter(offerListAdapter);
    }

    private void setupDrawerLayout(){
        // The scrim color has zero in its alpha byte.
        drawerLayout.setScrimColor(0xffffff);
        drawerLayout.setDrawerShadow(R.drawable.cards_drawer_shadow,
                Gravity.RIGHT);
    }

    private void setupListViews(){
        cardList.setVerticalFadingEdgeEnabled(false);
        offerList.setVerticalFadingEdgeEnabled(false);
    }

    private void initLoaderCallbacks(){
        initCardListLoaderCallbacks();
        initOfferListLoaderCallbacks();
    }

    private void initOfferListLoaderCallbacks(){
        // onCreateLoader reads the coverage card server id from the activity on each creation, so
        // a restart picks up whatever id the activity holds at that moment.
        offerListLoaderCallbacks = new LoaderManager.LoaderCallbacks<TreeSet<Offer>>() {
            @Override
            public Loader<TreeSet<Offer>> onCreateLoader(int id, Bundle args) {
                long cardServerId = ((MainActivity)getActivity()).getCoverageCardServerId();
                offersListLoader =  new OffersListLoader(getActivity());
                offersListLoader.setCoverageCardServerId(cardServerId);
                return offersListLoader;
            }

            @Override
            public void onLoadFinished(Loader<TreeSet<Offer>> loader, TreeSet<Offer> data) {
                // The TreeSet is copied into an array in the set's sorted order.
                offerListAdapter.setOffers(data.toArray(new Offer[data.size()]));
                showOrHideBrandFilter();
            }

            @Override
            public void onLoaderReset(Loader<TreeSet<Offer>> loader) {
                // On reset the adapter gets null, so it stops holding the old offers.
                offerListAdapter.setOffers(null);
            }
        };
    }

    /**
     * Stays null until the first applyFilter call; the card loader reads it each time a loader is
     * created.
     */
    private String filterString = null;

    private void initCardListLoaderCallbacks(){
        cardListLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            public Loader<Cursor> onCreateLoader(int id, Bundle args) {

                String escFilterString;
                // Single quotes are doubled so the text stays inside the SQL literal; for example
                // O'Neil becomes O''Neil.
                if(filterString==null) {
                    escFilterString = filterString;
                }else{
                    escFilterString = filterString.replaceAll("'", "''");
                }

                // Lists cards that are not deleted and either have a server id or are ready to
                // create, excluding the server id bound to the placeholder. offersCount counts
                // offers with the card's brand. sortIndex is age in weeks: issued 14 days ago and
                // never used gives 1209600 / 86400 / 7 = 2.0. A non-empty filter adds a prefix
                // match, so "ab" matches names starting with ab. Rows sort by activated ascending,
                // then most offers, then brand name.
                final String query =
                        "SELECT card._id, card.frontThumb, card.sharingStatus, card.brand_id, Brand.name , " +
                                "card.formInsistenceType, card.formFilled, " +
                                "(select count(1) from offer o where o.brandId=card.brand_id ) as offersCount" +
                                " , " +
                                "(CASE WHEN card.lastUsage > 0" +
                                " THEN STRFTIME('%s', 'NOW') - STRFTIME('%s', lastUsage)" +
                                " ELSE 0 END + STRFTIME('%s', 'NOW') - STRFTIME('%s', card.issuingTime)) / 86400.0 / 7.0 AS sortIndex " +
                                ", Brand.serverId as brandServerId " +
                                ", card.serverId as cardServerId, " +
                                " card.activated" +
                                ", card.activationType" +
                                " FROM card" +
                                " LEFT JOIN Brand" +
                                " ON Brand._id = card.brand_id" +
                                " WHERE card.deleted = 0" +
                                " AND ( card.serverId <> 0 OR card.readyToCreate = 1 ) " +
                                "AND card.serverId <> ?" +
                                (escFilterString != null && escFilterString.length() != 0 ? " and Brand.name like '" + escFilterString + "%'" : "") +
                                " ORDER BY activated, offersCount desc, Brand.name" +
                                " ";

                // The placeholder is bound to "-1", so cards whose server id is -1 are left out.
                return new CardListCursorLoader(getActivity(), HelperFactory.getHelper().getReadableDatabase(),
                        query, new String[]{"-1", escFilterString});

            }

            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                LogUtils.LOGD(TAG, "onLoadFinished");
                // changeCursor closes the cursor the adapter held before.
                cardListCursorAdapter.changeCursor(cursor);
            }

            public void onLoaderReset(Loader<Cursor> loader) {
                LogUtils.LOGD(TAG, "onLoaderReset");
                // Passing null releases the current cursor when the loader resets.
                cardListCursorAdapter.changeCursor(null);
            }
        };
    }


    /**
     * Restarts the card loader with the current filter whenever a subscribed card-related event
     * fires.
     */
    private EventListener cardListEventListener = new EventListener() {

        @Override
        public void onEventFired(EventType type, Object data) {
            LogUtils.LOGD(TAG, "cardListEventListener");
            getLoaderManager().restartLoader(CARD_LIST_LOADER,
                    null, cardListLoaderCallbacks);
        }
    };


    /**
     * Restarts the offers loader, which reads the coverage card id again, on each subscribed
     * offer-related event.
     */
    private EventListener offerListEventListener = new EventListener() {

        @Override
        public void onEventFired(EventType type, Object data) {
            getLoaderManager().restartLoader(OFFER_LIST_LOADER,
                    null, offerListLoaderCallbacks);
        }
    };

    private TalraNoDrawerLayout.DrawerListener drawerListener = new TalraNoDrawerLayout.DrawerListener() {

        public void onDrawerStateChanged(int newState) {

        }

        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Any drawer movement hides the add-card popup so it doesn't stay anchored to a
            // sliding button.
            if(addMenu!=null){
                addMenu.hide();
            }
        }

        public void onDrawerOpened(View drawerView) {
            // Open and close events are passed on to the host's own drawer listener, guarded in
            // case the fragment is not attached yet.
            if(mainActivity!=null){
                mainActivity.getDrawerListener().onDrawerOpened(drawerView);
            }
        }

        public void onDrawerClosed(View drawerView) {
            if(mainActivity!=null){
                mainActivity.getDrawerListener().onDrawerClosed(drawerView);
            }
        }
    };

}
