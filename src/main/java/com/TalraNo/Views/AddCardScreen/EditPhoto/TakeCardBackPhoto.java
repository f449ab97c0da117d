/*
 * Camera screen that retakes the back photo of a card being edited. onCreate loads the card into
 * the inherited card field using the intent's id. The photo button is tuned and a picture callback
 * installed only if checkMainModel accepts the card. Each capture switches to the waiting layout
 * and passes the image bytes to a PictureCallbackTask built with this package's CardBackPreview.
 */
package com.TalraNo.Views.AddCardScreen.EditPhoto;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.R;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.TakeCardPhoto;

import java.sql.SQLException;

/**
 * Activity to take new photo of card back when editing a card
 */
public class TakeCardBackPhoto extends TakeCardPhoto {
    public static final String CARD_ID = "CARD_ID";
    private static final String TAG = "TakeCardBackPhoto(!@#)";

    @SuppressWarnings("UnusedParameters")
    public void onCancelClick(View view) {
        // Cancel takes the same path as the system Back key.
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.take_card_photo);
        // Selects the back-side title from the shared take_card_photo layout's strings.
        resTopTitle = R.string.TAKE_BACK_CARD_PHOTO_ACTIVITY_TOP_TITLE;
        setupActivity();

        try {
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
        // A false result returns early, so no photo button tuning or picture callback is set up
        // for a rejected card.
        if (!checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) return;

        tunePhotoButton();

        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                setWaitingLayoutState(BaseActivity.WaitingLayoutState.WAITING_CLIENT);
                // The first argument is false in both back-photo screens and true in both
                // front-photo screens.
                task = new PictureCallbackTask(false, false, CardBackPreview.class);
                task.execute(data);
            }
        };
    }
}
