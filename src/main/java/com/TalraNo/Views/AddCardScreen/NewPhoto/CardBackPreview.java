/*
 * Shows the back thumbnail just captured for a new card. onCreate loads the card using the
 * intent's id, and onResume draws its back thumb. Retaking uses onBackPressed rather than starting
 * a camera screen. Next opens AddCardActivity with the card id.
 */
package com.TalraNo.Views.AddCardScreen.NewPhoto;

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
 * Activity to show card back photo thumb after it taking.
 */
public class CardBackPreview extends CardPreview {
    /**
     * Same literal key as the other screens, so the id from the camera screen's intent is found
     * here.
     */
    public static final String CARD_ID = "CARD_ID";
    private static final String TAG = "CardBackPreview(!@#)";

    private Card card;

    public void onTakePhotoClick(View view) {
        onBackPressed();  //returns to take back card photo activity for taking new photo
    }

    public void onNextClick(View view) {
        Intent intent = new Intent(this, AddCardActivity.class);
        // This start sets no FLAG_ACTIVITY_NO_ANIMATION, so the default transition plays.
        intent.putExtra(CARD_ID, card.getId());
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.card_back_preview);
        setupActivity();

        try {
            // Id 0 is looked up if no extra was sent. Any SQLException becomes an unchecked
            // exception.
            card = HelperFactory.getHelper().getCardDao().queryForId(getIntent().getIntExtra(CARD_ID, 0));
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
        checkMainModel(card, resources.getString(R.string.EDIT_CARD_ACTIVITY_DELETED_MESSAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws the back thumb of the card object loaded in onCreate.
        showCardPreview(card.getBackThumb());
    }
}
