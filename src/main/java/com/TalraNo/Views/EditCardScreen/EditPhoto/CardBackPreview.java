/*
 * Shows the back thumbnail of one stored card, found by the integer id passed under CARD_ID, and
 * lets the user open the back-photo camera screen or return to the card editor. onCreate loads the
 * card through the card DAO, onResume draws its back thumbnail, and both click handlers pass the
 * same id on so the next screen loads the same card.
 */
package com.TalraNo.Views.EditCardScreen.EditPhoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.CardPreview;
import com.TalraNo.Views.EditCardScreen.EditCardActivity;

import java.sql.SQLException;

public class CardBackPreview extends CardPreview
{
    public static final String CARD_ID = "CARD_ID";

    @SuppressWarnings("unused")
    private static final String TAG = "CardBackPreview(!@#)";

    private Card card;

    public void onTakePhotoClick(View view)
    {
        Intent intent = new Intent(this, TakeCardBackPhoto.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    public void onNextClick(View view)
    {
        Intent intent = new Intent(this, EditCardActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an EditCardActivity already in the task and removes the
        // preview and photo screens above it, instead of stacking a second editor.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_back_preview);

        setupActivity();
        try
        {
            // A missing CARD_ID extra is read as id 0.
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
            if (!checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) return;
        }
        catch (SQLException e)
        {
            // onCreate cannot throw the checked SQLException, so it is rethrown unchecked; only
            // the message is kept, not the cause.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after onCreate and on every return to this screen; it uses the card object loaded
        // in onCreate, which is not queried again here.
        showCardPreview(card.getBackThumb());
    }
}
