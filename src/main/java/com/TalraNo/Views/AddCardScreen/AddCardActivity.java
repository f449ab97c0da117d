/*
 * Provides the add-card screen. It offers brand-name suggestions from the stored brands, and it
 * drops any recognized barcode type once the user switches the number field back to manual
 * editing. On save, it stops local barcode recognition and persists the card. It then queues a
 * CardCreate request for the server and returns to the main screen.
 */
package com.TalraNo.Views.AddCardScreen;

import android.content.Intent;
import android.os.Bundle;

import com.TalraNo.BarcodeRecognition.BarcodeRecognitionManager;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.CardCreate;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.Widgets.AutoCompleteText.CursorAdapterFactory;
import com.TalraNo.Views.Widgets.EditTextWithButton;
import com.TalraNo.Views.base_activities.BaseAddEditCardActivity;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public final class AddCardActivity extends BaseAddEditCardActivity {

    private static final String TAG = LogUtils.makeLogTag(AddCardActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Suggestions come from a cursor over stored brands, and a threshold of 1 shows them after
        // the first typed character.
        brandNameEditText.setAdapter(CursorAdapterFactory.getBrands(this));
        brandNameEditText.setThreshold(1);
        checkWaitingState();

        // The listener is registered again on every resume, so this screen reacts to recognition
        // tasks that finish while it is visible.
        eventManager.obtain(EventType.RECOGNITION_TASK_FINISHED).addListener(this);
        addViewListeners();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Clearing the listener stops field state changes made while paused from resetting
        // barCodeType; addViewListeners installs it again in onResume.
        numberEditText.setOnStateChangedListener(null);

    }

    @Override
    protected void addViewListeners() {

        numberEditText.setOnStateChangedListener(new EditTextWithButton.OnStateChangedListener() {
            @Override
            public void stateChanged(EditTextWithButton.State state) {
                // An EDITABLE state means the number is now typed by hand, so the barcode type
                // from recognition no longer applies and is cleared.
                if (state == EditTextWithButton.State.EDITABLE) {
                    barCodeType = null;
                    System.out.println("AddCardActivity barCodeType = null");
                }
            }
        });
    }

    @Override
    protected Brand searchForBrand(final String brandName) {

        QueryBuilder<Brand, Integer> queryBuilder = brandDao.queryBuilder();

        List<Brand> brandRows;
        try {
            // Matches the name column exactly, with the value passed through
            // Utils.wrapValueIntoSelectArg rather than inlined.
            brandRows = queryBuilder.where().eq("name", Utils.wrapValueIntoSelectArg(brandName)).query();
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        // With duplicate names the first row wins; with no match the caller gets null.
        return (brandRows.size() > 0) ? brandRows.get(0) : null;
    }

    @Override
    protected void doSaveCard() {

        try {
            // Pending recognition tasks are cancelled first, so none of them writes into the card
            // after it has been handed off for creation.
            BarcodeRecognitionManager.getInstance().cancelAllRecognitionTasks();
            card.setReadyToCreate(true);
            Brand brand = card.getBrand();

            // Relies on the card already carrying a brand; its server id and name both go into the
            // request.
            int brandId = brand.getServerId();

            CardCreate action = new CardCreate();
            action.setBrandId(brandId);
            action.setBrandName(brand.getName());
            action.setCardNumber(card.getCardNumber());
            action.setBarCodeType(card.getBarCodeType());
            action.setDescription(card.getDescription());
            action.setCardId(card.getId());
            card.setTmpCardId(Card.getTmpCardByCardId(card.getId()));

            // The card row is updated before the action is queued, so the stored card already
            // holds the ready flag and the temporary id.
            cardDao.update(card);
            RequestPoolManager.getInstance().getPool().executeAction(action);

            Intent intent = new Intent(AddCardActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();

            // The update event fires after navigation has started, so listeners see the saved
            // state.
            eventManager.obtain(EventType.CARD_UPDATED).fire();
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

    }

}
