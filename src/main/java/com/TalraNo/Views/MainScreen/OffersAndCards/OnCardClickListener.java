/*
 * Handles a tap on a card list item by loading that card from the database by its row id and
 * opening a screen for it. A card that is not activated opens the activation screen. An activated
 * card opens the shared, returned or ordinary card screen, chosen by its sharing status, with the
 * row id and server id as extras. A database error is rethrown unchecked on the calling thread.
 */
package com.TalraNo.Views.MainScreen.OffersAndCards;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.Views.CardScreen.CardActivity;
import com.TalraNo.Views.ReturnedCardActivity;
import com.TalraNo.Views.SharedCardActivity;
import com.TalraNo.Views.cardactivation.StartActivation;

import java.sql.SQLException;

public class OnCardClickListener implements AdapterView.OnItemClickListener{
    /**
     * Used both as the intent context and to start every screen.
     */
    private Activity activity;

    public OnCardClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CardDao cardDao;
        try {
            cardDao = HelperFactory.getHelper().getCardDao();
            // The adapter's item id is taken as the card's primary key, narrowed to int.
            Card card = cardDao.queryForId((int) id);
            // If no card has that id, the tap does nothing.
            if( card != null ){
                if( !card.isActivated() ){
                    // Activation types 0 and 1 both open activation; any other type leaves the tap
                    // without effect.
                    switch (card.getActivationType()){
                        case 0:
                            startInputCardNumberActivity(card);
                            break;
                        case 1:
                            startInputCardNumberActivity(card);
                            break;
                    }
                }else{
                    Intent intent;

                    Card.FormInsistenceType type = card.getFormInsistenceType();
                    System.out.println("Card FormInsistenceType type " + type);
                    Card.SharingStatus status = card.getSharingStatus();
                    // A card with no sharing status falls back to the ordinary card screen, as
                    // SHARED and RETURNED are the only statuses with their own screens.
                    if (status != null) {
                        switch (status){
                            case SHARED:
                                intent = new Intent(activity, SharedCardActivity.class);
                                break;
                            case RETURNED:
                                intent = new Intent(activity, ReturnedCardActivity.class);
                                break;
                            default:
                                intent = new Intent(activity, CardActivity.class);
                        }
                    }else{
                        intent = new Intent(activity, CardActivity.class);
                    }

                    // The list's row id is passed, so CARD_ID equals the id used in queryForId
                    // above.
                    intent.putExtra("CARD_ID", (int) id);
                    intent.putExtra("CARD_ID_SERVER", card.getServerId());
                    activity.startActivity(intent);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }

    protected void onClickAsync(final long idCard){
        AsyncTask<Void, Void, Void> cardLoad = new AsyncTask<Void, Void, Void>() {
            Card card;
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };

        cardLoad.execute();
    }

    protected void startInputCardNumberActivity(Card card){
        Intent intent = new Intent(activity, StartActivation.class );
        // Only the card's id is sent, under this string key.
        intent.putExtra("cardactivation.const.ARG_CARD_ID", card.getId());
        activity.startActivity(intent);
    }
}
