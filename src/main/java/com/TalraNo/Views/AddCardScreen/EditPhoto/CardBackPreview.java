/*
 * Shows the saved back thumbnail of a card that is being edited, and lets the user replace it or
 * move on. onCreate loads the card using the id in the intent, and onResume draws its back thumb.
 * One button opens this package's TakeCardBackPhoto to retake the back photo. The other opens
 * AddCardActivity. Both pass the same card id.
 */
package com.TalraNo.Views.AddCardScreen.EditPhoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.AddCardScreen.AddCardActivity;
import com.TalraNo.Views.CardPreview;

import java.sql.SQLException;

/**
 * Activity to show card back photo thumb when editing a card
 */
public class CardBackPreview extends CardPreview {
    /**
     * Every screen in these flows uses this same literal, so an id written with one class's
     * constant is read by the next class's constant.
     */
    public static final String CARD_ID = "CARD_ID";
    private static final String TAG = "CardBackPreview(!@#)";
    private Card card;

    public void onTakePhotoClick(View view) {
        Intent intent = new Intent(this, TakeCardBackPhoto.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    public void onNextClick(View view) {
        Intent intent = new Intent(this, AddCardActivity.class);
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.card_back_preview);
        setupActivity();

        try {
            // If the extra is missing, id 0 is queried. The SQLException is rethrown unchecked
            // because onCreate cannot declare it.
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
        checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the thumb from the card object loaded in onCreate; the card is not queried again
        // here.
        showCardPreview(card.getBackThumb());
    }
}
