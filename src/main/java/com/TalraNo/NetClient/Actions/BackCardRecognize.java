/*
 * Persistent upload of a card's back image, stored in table ApiAction_BackCardRecognize.
 * collectData loads the card by the inherited cardId. If the card exists, the request carries
 * authorized data, isFront "0", the card's tmpCardId, and the inherited imagePath as the "image"
 * file.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = BackCardRecognize.TABLE_NAME)
@SuppressWarnings("unused")
public class BackCardRecognize extends CardRecognize {

    public static final String TABLE_NAME = "ApiAction_BackCardRecognize";

	private static final String TAG = LogUtils.makeLogTag(BackCardRecognize.class);

    private static final String IS_FRONT_FIELD_NAME = "isFront";
    private static final String TMP_CARD_ID_FIELD_NAME = "tmpCardId";
	private static final String IMAGE_FIELD_NAME = "image";

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public void collectData() {
        Card card;
        try {
            // ORMLite's queryForId returns null when no row has this id.
            card = HelperFactory.getHelper().getCardDao().queryForId(cardId);
            if (card == null){
                // cancel runs the full ApiAction cancel. The return leaves no fields added and
                // skips super.collectData.
                cancel();
                return;
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
		execParams.putAll(AuthorizedDataProvider.getInstance().getData());
		// "0" marks this image as not the front side.
		execParams.put(IS_FRONT_FIELD_NAME, "0");
        execParams.put(TMP_CARD_ID_FIELD_NAME, Integer.toString(card.getTmpCardId()));
        uploadingFiles.put(IMAGE_FIELD_NAME, imagePath);

		LogUtils.LOGD(TAG, String.format("[collectData] ID: %d; tmpID: %d", card.getId(), card.getTmpCardId()));

		super.collectData();
	}

}
