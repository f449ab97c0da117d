package com.TalraNo.NetClient.Actions;

import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Database.BrandDao;
import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract action for card recognition, so only subclasses are created. It stores an image path
 * and the local and temporary card ids as columns. On success it records the temporary card id,
 * and the brand if the server returns one, on the local card row inside a database transaction.
 * getBrand returns a value only after this instance has handled a response with a brand.
 */
public abstract class CardRecognize extends CommandApiAction {
    private static final String TAG = LogUtils.makeLogTag(CardRecognize.class);

    /**
     * Not a database column, so the brand is lost when the action is reloaded from storage.
     */
    private Brand brand;

    @DatabaseField
    protected String imagePath;

    @DatabaseField
    protected int tmpCardId;

    @DatabaseField
    protected int cardId;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getTmpCardId() {
        return tmpCardId;
    }

    public void setTmpCardId(int tmpCardId) {
        this.tmpCardId = tmpCardId;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
        // Also copies the id into the inherited objectId.
        objectId = cardId;
    }

    public Brand getBrand() {
        return brand;
    }

    @Override
    public String getPath() {
        return "/card/recognize";
    }


    public CardRecognize() {

        addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                handleData(new JSONObject(CardRecognize.this.getResponse().getBodyAsString()));
            }
        }, CallbackType.ON_SUCCESS);
    }

    private void handleData(JSONObject data) throws JSONException {
        try {
            // optInt gives 0 when the key is missing, and that 0 is still written to the card.
            tmpCardId = data.optInt("tmpCardId");

            BrandDao brandDao = HelperFactory.getHelper().getBrandDao();
            CardDao cardDao = HelperFactory.getHelper().getCardDao();

            JSONObject brandJson = data.optJSONObject("brand");

            if (brandJson != null) {
                // The brand is upserted and the returned id is then looked up by server id.
                brand = brandDao.findByServerId(Brand.createOrUpdateFromJsonAndReturnId(brandJson));
            }


            // The row is read and written back in one transaction, so a barcode number that the
            // recognition task stores meanwhile is not overwritten with the one read before it.
            SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
            db.beginTransaction();
            try {
                Card card = cardDao.queryForId(cardId);
                card.setTmpCardId(tmpCardId);
                // With no brand in the reply the card keeps the brand it already had.
                if (brand != null) {
                    card.setBrand(brand);
                }

                System.out.println("CardRegonize handleData " + card.getTmpCardId());
                LogUtils.LOGD(TAG, String.format("[handleData] ID: %d; tmpId: %d", card.getId(), card.getTmpCardId()));

                cardDao.update(card);
                // Marking success before endTransaction is what commits the update; without it
                // Android rolls the transaction back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (SQLException e) {
            // The SQLException is rethrown unchecked with only its message text.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }
}
