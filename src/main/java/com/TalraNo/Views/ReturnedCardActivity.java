/*
 * Shows one stored card, picked by the id in the starting intent, with an action bar holding help
 * and back buttons, and lets the user remove the card. onCreate reads the id and wires the action
 * bar and the remove button. onResume reloads the card each time the screen comes back into view.
 * The card and DAO loaded in populateData are kept in fields and reused by the remove click, so
 * that click depends on onResume having run first. Removing flags the card deleted locally, queues
 * a delete request, fires a cards-changed event and closes the screen.
 */
package com.TalraNo.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.CardDelete;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;

import java.sql.SQLException;

public class ReturnedCardActivity extends HelpOverlayActivity {
    public static final String CARD_ID = "CARD_ID";
    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;

    private static final String TAG = "ReturnedCardActivity(!@#)";

    //VIEWS
    private TextView brandNameTitleTextView;
    private TextView brandNameTextView;
    private TextView cardNameTitleTextView;
    private TextView cardNameTextView;
    private TextView bonusSizeTextView;
    private TextView descriptionTextView;
    private TextView customerNameTextView;
    private TextView customerPhoneTextView;
    private LinearLayout layout;
    private Button removeButton;

    /**
     * Card id taken from the intent extra; it is 0 when the extra is absent, and populateData then
     * queries for id 0.
     */
    private int id;

    /**
     * Reassigned by populateData on every resume and read by the remove click handler.
     */
    private Card card;
    private CardDao cardDao;

    /**
     * Builds the action bar in code and inserts it at index 0 of the navigation layout, so it sits
     * above the views inflated from the layout file; layout must already be set by findViews when
     * this runs.
     */
    private void initActionBar() {
        ActionBar actionBar = new ActionBar(this);
        actionBar.showShadow();

        initHelp();
        ActionBarButton helpButton = new ActionBarButton(this, HELP_BUTTON_ID,
                R.drawable.help_button);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.returned_card);
        setupActivity();

        id = getIntent().getIntExtra(CARD_ID, 0);

        initActionBar();

        // Only the listener is attached here; it reads card and cardDao when clicked, by which
        // time onResume has loaded them.
        addApiListeners();
    }

    /**
     * Reads the card again from the DAO and lets checkMainModel decide from it whether to fill the
     * views, passing the message for a deleted card. Only brand name, card name, bonus size and
     * the sharing customer are written. An empty customer string hides the phone line; any other
     * text is shown and made VISIBLE, which also undoes a GONE left by an earlier resume.
     */
    private void populateData() {
        try {
            cardDao = HelperFactory.getHelper().getCardDao();
            card = cardDao.queryForId(id);

            if (checkMainModel(card, resources.getString(
                    R.string.RETURNED_CARD_DELETED_MESSAGE))) {

                final Brand brand = card.getBrand();

                brandNameTextView.setText(brand.getName());
                cardNameTextView.setText(card.getName());
                bonusSizeTextView.setText(card.getBonusSize());
                String customer = card.getSharingCustomer();
                if (customer.equals("")) {
                    customerPhoneTextView.setVisibility(View.GONE);
                } else {
                    customerPhoneTextView.setText(customer);
                    customerPhoneTextView.setVisibility(View.VISIBLE);
                }
            }

        } catch (SQLException e) {
            // Database errors are rethrown unchecked and propagate out of onResume instead of
            // leaving half-filled views.
            throw new RuntimeException("SQLException:" + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not in onCreate, picks up changes made while another screen was in
        // front.
        populateData();
    }

    @Override
    protected void findViews() {
        super.findViews();
        
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);

        brandNameTitleTextView = (TextView) findViewById(R.id.brandNameTitle);
        brandNameTextView = (TextView) findViewById(R.id.brandName);

        cardNameTitleTextView = (TextView) findViewById(R.id.cardNameTitle);
        cardNameTextView = (TextView) findViewById(R.id.cardName);

        bonusSizeTextView = (TextView) findViewById(R.id.bonusSize);
        descriptionTextView = (TextView) findViewById(R.id.description);

        customerNameTextView = (TextView) findViewById(R.id.customerName);
        customerPhoneTextView = (TextView) findViewById(R.id.customerPhone);

        removeButton = (Button) findViewById(R.id.removeButton);

    }

    protected void addApiListeners() {

        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The local row is marked deleted before the request is queued. The request is
                // handed to the pool without waiting for a reply, and CARDS_CHANGED is fired
                // before the screen closes.
                try {
                    card.setDeleted(true);
                    cardDao.update(card);
                } catch (SQLException e) {
                    throw new RuntimeException("SQLException: " + e.getMessage());
                }
                CardDelete action = new CardDelete();
                action.setCardId(card.getId());
                RequestPoolManager.getInstance().getPool().executeAction(action);

                EventManager.getInstance().obtain(EventType.CARDS_CHANGED).fire();

                finish();
            }

        });
    }

}
