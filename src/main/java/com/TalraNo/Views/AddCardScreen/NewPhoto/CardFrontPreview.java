/*
 * Shows the front thumbnail just captured for a new card. This class is the target passed to the
 * capture task in this package's TakeCardFrontPhoto. onCreate loads the card by the intent's id,
 * and onResume draws its front thumb. Retake pops back with onBackPressed, while Next starts this
 * package's TakeCardBackPhoto for the back side.
 */
package com.TalraNo.Views.AddCardScreen.NewPhoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.CardPreview;

import java.sql.SQLException;

/**
 * Activity to show card front photo thumb after it taking.
 */
public class CardFrontPreview extends CardPreview {
    public static final String CARD_ID = "CARD_ID";
    private static final String TAG = "CardFrontPreview(!@#)";

    private Card card;

    public void onTakePhotoClick(View view) {
        // Goes back to the activity beneath this one instead of opening a new camera screen, so no
        // id needs passing.
        onBackPressed();
    }

    public void onNextClick(View view) {
        Intent intent = new Intent(this, TakeCardBackPhoto.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // TakeCardBackPhoto reads this under its own CARD_ID, which holds the same literal.
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.card_front_preview);
        setupActivity();

        try {
            // A missing extra yields id 0. A database error is rethrown as RuntimeException.
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
        checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the card from onCreate; it is not re-read on resume.
        showCardPreview(card.getFrontThumb());
    }
}
