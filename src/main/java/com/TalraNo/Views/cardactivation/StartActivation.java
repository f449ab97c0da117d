/*
 * Runs the first card activation step. It loads the card named by the intent's card id, shows the
 * card's brand and number, and lets the user type or confirm a number before it sends a
 * CardActivation request. One CardActivation action is created in onCreate and stored in
 * foregroundApiActions under its class, and its success and fail callbacks are attached once.
 * doActivation and the cancel button later fetch that same instance. The waiting layout shows the
 * request state: STOPPED when there is no network or the call fails, WAITING_SERVER while the
 * request runs, and NONE after a false answer or a cancel.
 */
package com.TalraNo.Views.cardactivation;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.Database.BrandDao;
import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.CardActivation;
import com.TalraNo.NetClient.Actions.CardList;
import com.TalraNo.NetClient.Actions.CheckRegistration;
import com.TalraNo.NetClient.Callbacks.OnFailCallback;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.NetworkManager.NetworkManager;
import com.TalraNo.R;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.TalraNo.Views.DeleteCardDialogFragment;
import com.TalraNo.Views.HelpOverlayActivity;
import com.TalraNo.Views.Widgets.ActionBar.ActionBar;
import com.TalraNo.Views.Widgets.EditTextWithButton;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;
import com.TalraNo.Views.dialogs.DeleteCardDlg;
import com.google.zxing.BarcodeFormat;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class StartActivation extends HelpOverlayActivity {

    protected LinearLayout layout;
    protected EventManager eventManager = EventManager.getInstance();
    protected EditText descriptionEditText;
    protected EditTextWithButton numberEditText;

    private Brand foundBrand;
    private String brandName;

    protected String cardNumber;
    /**
     * When this is not null, showDataFromModel writes it into the card in place of the stored
     * number and then clears it, so it is applied only once.
     */
    protected String cardNumberFromScanner;

    protected TextViewWithTypeface title;
    protected TextViewWithTypeface numberTitle;
    protected TextViewWithTypeface brandNameText;

    /**
     * Barcode format of the current number. It is cleared when the number field becomes editable,
     * and together with a non-blank number it keeps the field locked.
     */
    protected BarcodeFormat barCodeType;
    protected boolean cancelButtonClicked;
    protected boolean retryButtonClicked;
    protected Card card;
    protected BrandDao brandDao;
    protected CardDao cardDao;
    protected int cardId;

    /**
     * Limits how many characters can be typed into the number field; onCreate applies it as a
     * length filter.
     */
    private static int MAX_NUMBER_COUNT = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_card_number);
        Intent intent = getIntent();
        cardId = intent.getIntExtra(ActivationUtil.ARG_CARD_ID, 0);

        CardActivation cardActivation = new CardActivation();
        // A null number is passed here; doActivation later sets the real number before the request
        // runs.
        cardActivation.setData(cardId, null);
        // The action is registered before addApiListeners, which looks it up by class in this map
        // to attach its callbacks.
        foregroundApiActions.put(CardActivation.class, cardActivation);
        addApiListeners();

        setupActivity();
        try {
            brandDao = HelperFactory.getHelper().getBrandDao();
            cardDao = HelperFactory.getHelper().getCardDao();
        } catch (
                SQLException e)

        {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        initActionBar();

        readDataFromDb();
        // checkMainModel gets the card and the deleted-card message. The fields are filled and the
        // length filter is set only when it returns true.
        if (checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) {
            showDataFromModel();
            InputFilter[] filterArray = new InputFilter[1];
            // Example: with the limit at 10, anything typed past the tenth character is dropped by
            // the filter.
            filterArray[0] = new InputFilter.LengthFilter(MAX_NUMBER_COUNT);
            numberEditText.setFilters(filterArray);
        }
    }

    protected void initActionBar() {
        ActionBar myActionBar = new ActionBar(this);
        myActionBar.showShadow();
        initHelp();
        layout.addView(myActionBar, 0);
    }

    @Override
    protected void findViews() {
        super.findViews();
        title = (TextViewWithTypeface) findViewById(R.id.propertiesTitle);
        layout = (LinearLayout) findViewById(R.id.complex_navigation_layout);
        numberEditText = (EditTextWithButton) findViewById(R.id.number);
        brandNameText = (TextViewWithTypeface) findViewById(R.id.brandName);
        numberTitle = (TextViewWithTypeface) findViewById(R.id.numberTitle);
        descriptionEditText = (EditText) findViewById(R.id.description);
    }

    @Override
    protected void addViewListeners() {
        numberEditText.setOnStateChangedListener(new EditTextWithButton.OnStateChangedListener() {
            @Override
            public void stateChanged(EditTextWithButton.State currentState) {
                // When the field becomes editable, the barcode type is dropped, so the number is
                // no longer tied to the card's barcode format.
                if (currentState == EditTextWithButton.State.EDITABLE) {
                    barCodeType = null;
                }
            }
        });
        numberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key submits just like the save button. Returning false leaves the
                // default editor action handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickSaveButton(null);
                }
                return false;
            }
        });
        waitingLayoutRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry sends the cardNumber field from the last save, not whatever the field
                // holds now.
                doActivation();
            }
        });
        waitingLayoutCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel fetches the same action instance that doActivation executed, hides the
                // waiting layout and takes the action out of the request pool.
                CardActivation cardActivation = (CardActivation) foregroundApiActions.get(CardActivation.class);
                setWaitingLayoutState(WaitingLayoutState.NONE);
                requestPool.removeAction(cardActivation);
            }
        });

    }

    protected void readDataFromDb() {
        try {
            // This reads through a DAO freshly taken from the helper, not through the cardDao
            // field.
            CardDao cardDao = HelperFactory.getHelper().getCardDao();
            card = cardDao.queryForId(cardId);
        } catch (
                SQLException e)

        {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }

    protected void showDataFromModel() {
        Brand brand = card.getBrand();
        // Activation type 0 hides the number input and its title. The field is still filled below,
        // and save still sends its text.
        if (card.getActivationType() == 0) {
            numberEditText.setVisibility(View.GONE);
            numberTitle.setVisibility(View.GONE);
        }
        if (brand != null) {
            brandNameText.setText(brand.getName());
        }
        barCodeType = card.getBarCodeType();
        // The scanner number wins over the stored one, but only on the in-memory card.
        if (cardNumberFromScanner != null) {
            card.setCardNumber(cardNumberFromScanner);
            cardNumberFromScanner = null;
        }
        numberEditText.setText(card.getCardNumber());
        // Example: a number such as 1234567890 with a known barcode type locks the field. A blank
        // number or a null type leaves it editable.
        if (!StringUtils.isBlank(numberEditText.getText().toString()) && barCodeType != null) {
            numberEditText.setState(EditTextWithButton.State.NOT_EDITABLE);
        }
    }


    public void onClickSaveButton(View view) {
        // The number goes into the field and onto the in-memory card. The card is not written to
        // the database here.
        cardNumber = numberEditText.getText().toString();
        card.setCardNumber(cardNumber);
        doActivation();
    }

    public void onClickDelButton(View view) {
        // The dialog is built from the card id and shown under the simple name of
        // DeleteCardDialogFragment as its tag.
        DeleteCardDlg.newDeleteCardDlg(card.getId()).show(getSupportFragmentManager(),
                DeleteCardDialogFragment.class.getSimpleName());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The step title is set only for logged-in users; otherwise the title from the layout
        // stays.
        if (UserInfo.isUserLoggedIn()) {
            title.setText(R.string.cardActivation_TitleStep);
        }
    }

    protected void doActivation() {
        // With no connection nothing is sent, and the waiting layout goes straight to STOPPED,
        // where retry is offered.
        boolean isNetworkAvailable = NetworkManager.getInstance().isConnected();
        if (!isNetworkAvailable) {
            setWaitingLayoutState(WaitingLayoutState.STOPPED);
        } else {
            CardActivation action = (CardActivation) foregroundApiActions.get(CardActivation.class);
            // The card id, the last saved number and the constant 1 are handed to the shared
            // action just before it runs.
            action.setData(cardId, cardNumber, 1);
            requestPool.executeAction(action);
            setWaitingLayoutState(WaitingLayoutState.WAITING_SERVER);
        }
    }

    protected void onActivateOk() {
        // A logged-out user is sent to the registration check with the redirect flag set and the
        // card id forwarded, and this screen finishes.
        if (!UserInfo.isUserLoggedIn()) {
            Toast.makeText(this, "Сервер успешно обработал первый шаг активации карты", Toast.LENGTH_SHORT).show();
            setWaitingLayoutState(WaitingLayoutState.NONE);
            Intent intent = new Intent(this, CheckRegistrationActivity.class);
            intent.putExtra(ActivationUtil.ARG_REDIRECT, true);
            intent.putExtra(ActivationUtil.ARG_CARD_ID, getIntent().getIntExtra(ActivationUtil.ARG_CARD_ID, 0));
            startActivity(intent);
            finish();
        } else {
            // A logged-in user goes straight to ActivationEnd, and this screen finishes.
            ActivationUtil.startActivationEnd(this, true);
        }
    }

    private void addApiListeners() {
        CardActivation cardActivationAction = (CardActivation) foregroundApiActions.get(CardActivation.class);
        cardActivationAction.addCallback(new OnJsonSuccessCallback() {
                                             @Override
                                             protected void handleTrueResponse() throws JSONException {
                                                 // UI work is posted through the layout so it runs on
                                                 // the main thread.
                                                 layout.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         onActivateOk();
                                                         // After onActivateOk has chosen the next screen, a
                                                         // CardList request is queued.
                                                         requestPool.executeAction(new CardList());
                                                         finish();
                                                     }
                                                 });
                                             }

                                             @Override
                                             protected void handleFalseResponse() throws JSONException {
                                                 layout.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         setWaitingLayoutState(WaitingLayoutState.NONE);
                                                     }
                                                 });
                                                 // Hides the waiting layout, then leaves the rest of
                                                 // the false-response handling to the base callback.
                                                 super.handleFalseResponse();
                                             }
                                         }

                , CallbackType.ON_SUCCESS
        );

        cardActivationAction.addCallback(new OnFailCallback() {
            @Override
            protected void handleResponse() {
                // A failed request leaves the waiting layout in STOPPED, where the retry button
                // resends through doActivation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setWaitingLayoutState(WaitingLayoutState.STOPPED);
                    }
                });
            }
        }, CallbackType.ON_FAIL);
    }


}
