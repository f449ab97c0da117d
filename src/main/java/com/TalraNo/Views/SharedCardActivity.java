/*
 * Shows a card the user has shared with someone and lets them take it back. onResume loads the
 * card by the intent id and passes the card, its brand and the activity itself to
 * fillViewsWithData. getCustomerName is a public getter on the activity that turns the stored
 * sharing phone into a contact display name. The return button clears the sharing status locally,
 * queues a CardReturn request, fires a cards-changed event and closes the screen.
 */
package com.TalraNo.Views;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;

import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.CardReturn;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.ActionBar.ActionBarButton;
import com.TalraNo.Views.Widgets.CustomButton;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class SharedCardActivity extends HelpOverlayActivity {
    public static final String CARD_ID = "CARD_ID";
    private static final int HELP_BUTTON_ID = 1;
    private static final int BACK_BUTTON_ID = 2;

    private static final String TAG = "SharedCardActivity(!@#)";

    //VIEWS
    private LinearLayout layout;

    private CustomButton returnButton;

    private int id;

    private Card card;
    private CardDao cardDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_card);

        setupActivity();

        // Defaults to 0 when the extra is missing, and onResume then queries for id 0.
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

                fillViewsWithData(card);
                fillViewsWithData(brand);
                // The activity is passed as well as the models, so its public getters such as
                // getCustomerName are offered to the view filling.
                fillViewsWithData(this);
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
        returnButton = (CustomButton) findViewById(R.id.returnButton);
    }

    @Override
    protected void addViewListeners() {

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local status is cleared and saved before the request is queued, and no
                // callback is attached, so the local change stays even if the server later refuses
                // the return.
                CardReturn cardReturnAction = new CardReturn();
                cardReturnAction.setCardId(card.getId());
                card.setSharingStatus(null);
                try {
                    cardDao.update(card);
                } catch (SQLException e) {
                    throw new RuntimeException("SQLException: " + e.getMessage());
                }
                RequestPoolManager.getInstance().getPool().executeAction(cardReturnAction);
                EventManager.getInstance().obtain(EventType.CARDS_CHANGED).fire();

                finish();
            }
        });

    }

    /**
     * Returns null when the card has no sharing customer or when no contact matches the number.
     */
    public String getCustomerName() {
        String customerName = getCustomerNameFromPhone(card.getSharingCustomer());
        return customerName;
    }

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
     * Queries the contacts PhoneLookup filter URI, which matches contacts by phone number, and
     * returns the display name from the first row. Null or empty input skips the query and returns
     * null. The query may return a null cursor, which counts as no match, and the cursor is closed
     * on both the found and the not-found paths. Reading contacts needs the platform's contacts
     * read permission.
     */
    private String getCustomerNameFromPhone(String sharingCustomer) {
        if (!StringUtils.isEmpty(sharingCustomer)) {
            String[] projection = new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME};
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    sharingCustomer);
            Cursor cursor = getContentResolver()
                    .query(contactUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts
                        .DISPLAY_NAME));
                cursor.close();
                return name;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
