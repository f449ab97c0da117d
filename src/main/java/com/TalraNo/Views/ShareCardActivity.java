/*
 * Lets the user share a stored card with another phone number. onResume loads the card by the
 * intent id, fills views from the card and its brand, and creates a new CardShare action with its
 * callback on each pass. The share click checks the input, writes the sharing fields to the local
 * card, fires a cards-changed event and queues the request. If the server answers false, the
 * callback removes the SHARED status for non-distributable cards. The card, DAO and action fields
 * are shared by onResume, the click handler and that callback.
 */
package com.TalraNo.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.CardShare;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;

import java.sql.SQLException;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class ShareCardActivity extends HelpOverlayActivity {
    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;
    public static final String CARD_ID = "CARD_ID";

    private static final String TAG = "ShareCardActivity(!@#)";

    private LinearLayout layout;

    private EditText phoneNumberEditText;
    private CustomButton shareButton;

    private CardDao cardDao;

    /**
     * Card id from the intent extra, 0 when the extra is missing.
     */
    private int id;

    /**
     * Replaced on each resume, together with its callback, so each visit to the screen sends a new
     * action object.
     */
    private CardShare cardShareAction;

    private Card card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        finish();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_card);

        setupActivity();

        id = getIntent().getIntExtra(CARD_ID, 0);

        initActionBar();
    }

    @Override
    protected void onResume() {
        try {
            cardDao = HelperFactory.getHelper().getCardDao();
            card = cardDao.queryForId(id);

            if (checkMainModel(card, resources.getString(
                    R.string.SHARE_CARD_ACTIVITY_DELETED_MESSAGE))) {
                final Brand brand = card.getBrand();

                // The card and then its brand are passed to the base class, which fills the views
                // from them.
                fillViewsWithData(card);
                fillViewsWithData(brand);

                cardShareAction = new CardShare();
                addApiListeners();
                super.onResume();
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQLException:" + e);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();

        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);

        phoneNumberEditText = (EditText) findViewById(R.id.uiPhoneNumber);

        shareButton = (CustomButton) findViewById(R.id.shareButton);
    }

    @Override
    protected void addViewListeners() {

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: an empty phone field, then a PERSONAL card, which may not
                // be shared, then the user's own number.
                if (phoneNumberEditText.length() == 0) {
                    toast(getResources().getString(R.string.SHARE_CARD_ACTIVITY_PHONE_MISSING));
                } else if (card.getSharingType() == Card.SharingType.PERSONAL) {
                    toast(getResources().getString(R.string.SHARE_CARD_ACTIVITY_SHARE_FORBIDDEN));
                } else {
                    // Sharing with one's own number (last 10 digits match the login) just closes the screen
                    if (StringUtils.right(phoneNumberEditText.getText().toString().trim(), 10).equals(
                            StringUtils.right(UserInfo.getLogin(), 10))) {
                        finish();
                    } else {
                        cardShareAction.setCardId(card.getId());
                        cardShareAction.setRecipientPhone(phoneNumberEditText.getText().toString());
                        // Only NON_DISTRIBUTABLE cards are marked SHARED locally, while sharing
                        // time and customer are written for every type that gets this far, meaning
                        // any type except PERSONAL.
                        if (card.getSharingType() == Card.SharingType.NON_DISTRIBUTABLE)
                            card.setSharingStatus(Card.SharingStatus.SHARED);
                        card.setSharingTime(Calendar.getInstance().getTime());
                        card.setSharingCustomer(phoneNumberEditText.getText().toString());
                        try {
                            // The local row is saved and CARDS_CHANGED fired before the request is
                            // queued, so the change is visible without waiting for the server.
                            cardDao.update(card);
                        } catch (SQLException e) {
                            throw new RuntimeException("SQLException: " + e.getMessage());
                        }
                        EventManager.getInstance().obtain(EventType.CARDS_CHANGED).fire();

                        RequestPoolManager.getInstance().getPool().executeAction(cardShareAction);

                        finish();
                    }
                }
            }
        });
    }

    /**
     * Same action bar as the other card screens: a help button on the right, back on the left,
     * inserted at index 0 of the navigation layout.
     */
    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

        initHelp();
        ActionBarButton helpButton = new ActionBarButton(this, HELP_BUTTON_ID, R.drawable
                .help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
        actionBar.addRightButton(helpButton);

        ActionBarButton backButton = new ActionBarButton(this, BACK_BUTTON_ID,
                R.drawable.left_arrow_button);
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
     * Registered on the ON_SUCCESS channel. A true reply needs nothing, since the click already
     * updated the local row. A false reply clears the sharing status of a NON_DISTRIBUTABLE card
     * and saves it, undoing the SHARED status set by the click, then defers to the base handling.
     * The sharing time and customer written by the click are left as they are.
     */
    private void addApiListeners() {
        cardShareAction.addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
            }

            @Override
            protected void handleFalseResponse() throws JSONException {
                if (card.getSharingType() == Card.SharingType.NON_DISTRIBUTABLE) {
                    card.setSharingStatus(null);
                    try {
                        cardDao.update(card);
                    } catch (SQLException e) {
                        throw new RuntimeException("SQLException: " + e.getMessage());
                    }
                }
                super.handleFalseResponse();
            }
        }, CallbackType.ON_SUCCESS);
    }
}
