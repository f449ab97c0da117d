/*
 * Confirmation dialog for deleting a card. Choosing yes marks the stored card as deleted, fires a
 * CARDS_CHANGED event, finishes the host activity and queues a delete request to the server.
 * Choosing no only closes the dialog. The card id is kept across recreation through the saved
 * instance state.
 */
package com.TalraNo.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.CardDelete;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;

import java.sql.SQLException;

public class DeleteCardDialogFragment extends DialogFragment {

    private static final String ID_FIELD = "ID_FIELD";

    private int cardId;

    public DeleteCardDialogFragment(){
        super();
    }

    /**
     * Only this constructor sets the id. When the system recreates the fragment it uses the
     * no-argument constructor, so the id is also saved and restored.
     */
    public DeleteCardDialogFragment(int cardId){
        super();
        this.cardId = cardId;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(ID_FIELD, cardId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the id after recreation; a missing key gives 0.
            cardId = savedInstanceState.getInt(ID_FIELD, 0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.CARD_ACTIVITY_DELETE_DIALOG_MESSAGE)
               .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       try {
                           CardDao cardDao = HelperFactory.getHelper().getCardDao();
                           Card card = cardDao.queryForId(cardId);
                           // The row is kept and flagged rather than removed, and the local update
                           // is stored before the server request is queued.
                           card.setDeleted(true);
                           cardDao.update(card);
                           EventManager.getInstance().obtain(EventType.CARDS_CHANGED).fire();
                           // Finishing the host closes the screen that was showing the now-flagged
                           // card; the server call is queued after it.
                           getActivity().finish();
                           // notify server
                           CardDelete deleteCardApiAction = new CardDelete();
                           deleteCardApiAction.setCardId(card.getId());
                           RequestPoolManager.getInstance().getPool().executeAction(deleteCardApiAction);
                       } catch (SQLException ex) {
                           throw new RuntimeException("SQLException: " + ex);
                       }
                   }
               })
               .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {

                   }
               });
        return builder.create();
    }

}
