/*
 * Persistent recognition action for the front side of a card; it builds on CardRecognize.
 * collectData loads the card by its id and cancels the action if the card no longer exists.
 * Otherwise it adds the authorization parameters, isFront=1, the image file to upload and, once
 * the server has assigned one, the temporary card id. It then hands off to the superclass.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = FrontCardRecognize.TABLE_NAME)
public class FrontCardRecognize extends CardRecognize {
    public static final String TABLE_NAME = "ApiAction_FrontCardRecognize";

    private static final String TAG = LogUtils.makeLogTag(FrontCardRecognize.class);
    private static final String TMP_CARD_ID_FIELD_NAME = "tmpCardId";
    private static final String IS_FRONT_FIELD_NAME = "isFront";
    private static final String IMAGE_FIELD_NAME = "image";

    private static final boolean DEBUG = true;

    @Override
    public void collectData() {
        Card card;
        try {
            card = HelperFactory.getHelper().getCardDao().queryForId(cardId);
            if (card == null) {
                // Returning before super.collectData means no request parameters are built for a
                // card that has been deleted.
                cancel();
                return;
            }
        } catch (SQLException e) {
            // The SQL failure is rethrown unchecked, carrying only its message and not the
            // original exception.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }

        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        execParams.put(IS_FRONT_FIELD_NAME, "1");
        uploadingFiles.put(IMAGE_FIELD_NAME, imagePath);
        // A tmpCardId of 0 means none has been received yet, so the parameter is left out on the
        // first upload.
        if (card.getTmpCardId() != 0) { // Если уже получили с сервера ID
            execParams.put(TMP_CARD_ID_FIELD_NAME,
                    Integer.toString(card.getTmpCardId()));
        }

        // DEBUG is a constant true, so this line logs on every call.
        if (DEBUG) LogUtils.LOGD(TAG, String.format(
                "[collectData] ID: %d; tmpID: %d",
                card.getId(), card.getTmpCardId()));
        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }
}
