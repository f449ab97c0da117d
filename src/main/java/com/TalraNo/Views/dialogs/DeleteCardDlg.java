/*
 * Asks the user to confirm deleting one card, with YES on the left and NO on the right. Confirming
 * marks the stored card as deleted, announces CARDS_CHANGED, closes the host activity and queues a
 * CardDelete request. Declining only closes the dialog. The card id travels in the same argument
 * bundle as the texts.
 */
package com.TalraNo.Views.dialogs;

import android.os.Bundle;
import android.view.View;

import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.CardDelete;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;

import java.sql.SQLException;

public class DeleteCardDlg extends Alert2buttons {

	private static final String ID_CARD = "DeleteCardDlg.ID_CARD";
	private int idCard;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		idCard = getArguments().getInt(ID_CARD);
		
	}
	
	
	@Override
	protected void onClickLeftButton() {
		// The local record is flagged and the change announced first; the server request is only
		// queued afterwards through the request pool.
		dismiss();
		try {
			CardDao cardDao = HelperFactory.getHelper().getCardDao();
			Card card = cardDao.queryForId(idCard);
			card.setDeleted(true);
			cardDao.update(card);
			EventManager.getInstance().obtain(EventType.CARDS_CHANGED).fire(); 
			getActivity().finish();
			
			// добавляем экшшен удаления 
			CardDelete cardDeleteApiAction = new CardDelete();
			cardDeleteApiAction.setCardId(card.getId());
			RequestPoolManager.getInstance().getPool().executeAction(cardDeleteApiAction);
			
		} catch (SQLException e) {
			// A database failure is rethrown unchecked, so none of the later steps run.
			throw new RuntimeException("SQLException: " + e);
		}

	}
	
	
	@Override
	protected void onClickRightButton() {
		dismiss();
	}
	
	public static DeleteCardDlg newDeleteCardDlg(int cardId) {
		DeleteCardDlg dlg = new DeleteCardDlg();
		
		Bundle dlgArgs = new Bundle();
		dlgArgs.putInt(ID_CARD, cardId);
		
		// The bundle already holding ID_CARD is passed in, so the texts are added to it rather
		// than to a new one.
		dlg.setArguments(setMessageAndTitles2(dlgArgs,
				R.string.CARD_ACTIVITY_DELETE_DIALOG_MESSAGE,
				R.string.YES,
				R.string.NO));
		
		return dlg;
	}
}
