/*
 * Shows the saved front thumbnail of a card that is being edited. onCreate loads the card by the
 * intent's id, and onResume draws its front thumb. One button opens this package's
 * TakeCardFrontPhoto to replace the photo. The other goes on to this package's CardBackPreview, so
 * the two preview screens step through both sides before AddCardActivity. Each move carries the
 * card id.
 */
package com.TalraNo.Views.AddCardScreen.EditPhoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.CardPreview;

import java.sql.SQLException;

/**
 * Activity to show card front photo thumb when editing a card
 */
public class CardFrontPreview extends CardPreview {
    public static final String CARD_ID = "CARD_ID";
    private static final String TAG = "CardFrontPreview(!@#)";
    private Card card;

    public void onTakePhotoClick(View view) {
        Intent intent = new Intent(this, TakeCardFrontPhoto.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // TakeCardFrontPhoto reads the id under the same key. Its capture task is built with this
        // class as its target.
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    public void onNextClick(View view) {
        Intent intent = new Intent(this, CardBackPreview.class);
        // The transition animation is suppressed here, as it is on the move to the camera screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.card_front_preview);
        setupActivity();

        try {
            // An absent extra falls back to id 0. Database failures surface as a RuntimeException
            // that carries only the original message text.
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
        checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the card loaded during onCreate, not a fresh query.
        showCardPreview(card.getFrontThumb());
    }
}
