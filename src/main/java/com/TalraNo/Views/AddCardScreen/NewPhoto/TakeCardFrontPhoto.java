/*
 * Camera screen that takes the front photo for a new card. onCreate loads the card from the
 * intent's id into the inherited field. If checkMainModel rejects the card, the method returns
 * before the photo button and capture callback are prepared. Each capture shows the waiting layout
 * and hands the image bytes to a PictureCallbackTask built with this package's CardFrontPreview.
 */
package com.TalraNo.Views.AddCardScreen.NewPhoto;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.R;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.TakeCardPhoto;

import java.sql.SQLException;

/**
 * Activity for taking photo of card front
 */
public class TakeCardFrontPhoto extends TakeCardPhoto {
    public static final String CARD_ID = "CARD_ID";
    private static final String TAG = "TakeCardFrontPhoto(!@#)";

    @SuppressWarnings("UnusedParameters")
    public void onCancelClick(View view) {
        // Cancel uses the ordinary Back handling.
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.take_card_photo);
        // Picks the front-side title for the layout shared with the back-photo screens.
        resTopTitle = R.string.TAKE_FRONT_CARD_PHOTO_ACTIVITY_TOP_TITLE;
        setupActivity();

        try {
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
        // Early return when the card check fails; nothing below runs.
        if (!checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) return;

        tunePhotoButton();

        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                setWaitingLayoutState(BaseActivity.WaitingLayoutState.WAITING_CLIENT);
                // True marks the front side, as in the edit-flow front camera screen.
                task = new PictureCallbackTask(true, false, CardFrontPreview.class);
                task.execute(data);
            }
        };
    }
}
