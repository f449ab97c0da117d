/*
 * Shows the front thumbnail of one stored card, found by the integer id passed under CARD_ID, and
 * is the first step of the front-then-back photo flow. Take photo opens the front camera screen,
 * and Next moves on to CardBackPreview. Both forward the same id.
 */
package com.TalraNo.Views.EditCardScreen.EditPhoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.CardPreview;

import java.sql.SQLException;

public class CardFrontPreview extends CardPreview
{
    public static final String CARD_ID = "CARD_ID";

    @SuppressWarnings("unused")
    private static final String TAG = "CardFrontPreview(!@#)";

    private Card card;

    public void onTakePhotoClick(View view)
    {
        Intent intent = new Intent(this, TakeCardFrontPhoto.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    public void onNextClick(View view)
    {
        Intent intent = new Intent(this, CardBackPreview.class);
        // Unlike Next on the back preview, this pushes a new screen on top, so pressing Back there
        // returns here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_front_preview);

        setupActivity();
        try
        {
            // A missing CARD_ID extra is read as id 0.
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
            if (!checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE))) return;
        }
        catch (SQLException e)
        {
            // onCreate cannot throw the checked SQLException, so it is rethrown unchecked without
            // its cause.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Uses the card loaded in onCreate; nothing is queried again on resume.
        showCardPreview(card.getFrontThumb());
    }
}
