/*
 * Camera screen for the back side of a card. It loads the card by the CARD_ID extra, sets the
 * back-photo title, and installs a picture callback that hands the captured bytes to a
 * PictureCallbackTask aimed at CardBackPreview. Capture and task handling come from TakeCardPhoto.
 */
package com.TalraNo.Views.EditCardScreen.EditPhoto;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.R;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.TakeCardPhoto;

import java.sql.SQLException;

public class TakeCardBackPhoto extends TakeCardPhoto
{
    public static final String CARD_ID = "CARD_ID";

    @SuppressWarnings("unused")
    private static final String TAG = "TakeCardBackPhoto(!@#)";


    public void onCancelClick(View view)
    {
        onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_card_photo);
        resTopTitle = R.string.TAKE_BACK_CARD_PHOTO_ACTIVITY_TOP_TITLE;
        setupActivity();
        try
        {
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
            if (!checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) return;
        }
        catch (SQLException e)
        {
            // Rethrown unchecked because onCreate cannot declare SQLException.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        // If checkMainModel returns false, onCreate has already returned and neither the photo
        // button nor pictureCallback is set up.
        tunePhotoButton();

        pictureCallback = new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera camera)
            {
                // The waiting state is entered inside the camera callback before the task is
                // built, so it covers all processing of data.
                setWaitingLayoutState(BaseActivity.WaitingLayoutState.WAITING_CLIENT);
                // The first argument is false here and true on the front-side screen. The task is
                // kept in the inherited task field, and CardBackPreview is the screen class it is
                // given.
                task = new PictureCallbackTask(false, true, CardBackPreview.class);
                task.execute(data);
            }
        };
    }
}
