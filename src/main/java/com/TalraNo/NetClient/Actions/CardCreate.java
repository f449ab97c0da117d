/*
 * Sends a request to create a card on the server from a card already stored locally, then merges
 * the server's reply back into that local card row. collectData fills execParams with the
 * authorization data and then the card's own values. The success callback parses the body and
 * passes it to handleData. handleData upserts the brand and rewrites the card's fields and image
 * names while holding a per-card lock. Once the card is saved, it marks points of sale as not
 * loaded, queues an offer list request when offers exist, and fires CARD_UPDATED.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.BrandDao;
import com.TalraNo.Database.CardDao;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.Model.Pos;
import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.google.zxing.BarcodeFormat;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = CardCreate.TABLE_NAME)
public class CardCreate extends CommandApiAction {
    public final static String TABLE_NAME = "apiaction_cardcreate";
    private static final String TAG = "CardCreate(!@#)";
    /**
     * These constants are the request parameter keys that collectData writes; the temporary card
     * id has no column of its own and is derived from cardId when the request is built.
     */
    private static final String BRAND_ID_FIELD_NAME = "brandId";
    private static final String BRAND_NAME_FIELD_NAME = "brandName";
    private static final String CARD_NUMBER_FIELD_NAME = "cardNumber";
    private static final String DESCRIPTION_FIELD_NAME = "description";
    private static final String BAR_CODE_TYPE_FIELD_NAME = "barCodeType";
    private static final String TMP_CARD_ID_FIELD_NAME = "tmpCardId";
    /**
     * Local database id of the card row; collectData derives the temporary id from it and
     * handleData reads and rewrites that same row.
     */
    @DatabaseField
    private int cardId;
    @DatabaseField
    private int brandId;
    @DatabaseField
    private String brandName;
    @DatabaseField
    private String cardNumber;
    /**
     * Optional: when null, collectData leaves the barcode parameter out entirely.
     */
    @DatabaseField
    private com.google.zxing.BarcodeFormat barCodeType;
    @DatabaseField
    private String description;

    /**
     * Not a database column; it maps image names to local files so handleData can rename cached
     * images.
     */
    private ImageCache imageCache = ImageCache.getInstance();

    /**
     * The success callback parses the whole body as a JSON object; a body that is not one raises
     * JSONException before handleData runs.
     */
    public CardCreate() {

        addCallback(new OnJsonSuccessCallback() {
            @Override
            public void handleTrueResponse() throws JSONException {
                handleData(new JSONObject(CardCreate.this.getResponse().getBodyAsString()));
            }
        }, CallbackType.ON_SUCCESS);
    }

    public int getCardId() {
        return cardId;
    }

    /**
     * Also copies the id into the inherited objectId, as the other card actions here do.
     */
    public void setCardId(int cardId) {
        this.cardId = cardId;
        objectId = cardId;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public BarcodeFormat getBarCodeType() {
        return barCodeType;
    }

    public void setBarCodeType(BarcodeFormat barCodeType) {
        this.barCodeType = barCodeType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPath() {
        return "/card/create";

    }

    @Override
    public void collectData() {
        AuthorizedDataProvider dataProvider = AuthorizedDataProvider.getInstance();
        execParams.putAll(dataProvider.getData());

        // The temporary id is looked up from the local card id at send time and sent as a decimal
        // string, e.g. 17 becomes "17".
        execParams.put(TMP_CARD_ID_FIELD_NAME, Integer.toString(Card.getTmpCardByCardId(cardId)));

        execParams.put(BRAND_ID_FIELD_NAME, Integer.toString(brandId));
        execParams.put(BRAND_NAME_FIELD_NAME, brandName);
        execParams.put(CARD_NUMBER_FIELD_NAME, cardNumber);
        System.out.println("CardCreate barCodeType " + barCodeType);
        // Sending nothing rather than the text "null" keeps the parameter absent when no barcode
        // type was chosen.
        if(barCodeType != null){
            execParams.put(BAR_CODE_TYPE_FIELD_NAME, barCodeType.toString());
        }
        execParams.put(DESCRIPTION_FIELD_NAME, description);

        super.collectData();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }


    /**
     * Required keys are read with getInt, getBoolean or getString, so any one missing throws
     * JSONException and the card is never saved. Optional keys use opt* with defaults.
     */
    private void handleData(JSONObject data) throws JSONException {

        try {

            CardDao cardDao = HelperFactory.getHelper().getCardDao();
            BrandDao brandDao = HelperFactory.getHelper().getBrandDao();

            // queryForId yields null when no row has this id; then the card block below is skipped
            // entirely.
            Card card = cardDao.queryForId(cardId);

            // The brand is upserted before the card null check, so the brand from the reply is
            // stored even when the local card no longer exists.
            Brand brand = brandDao.queryForId(Brand.createOrUpdateFromJsonAndReturnId(data.getJSONObject("brand")));

            if (card != null) {

                // --------- Card ----------
                card.setServerId(data.getInt("id"));
                card.setBrand(brand);
                card.setEditable(data.getBoolean("isEditable"));
                try {
                    // Missing activation keys default to activated and step 0; failures in this
                    // block are printed and do not stop the update.
                    card.setActivated(data.optBoolean("isActivated", true));
                    card.setActivationStep(data.optInt("activationStep", 0));
                } catch (Exception e){
                    e.printStackTrace();
                }
                card.setHasCoupones(data.optBoolean("hasCoupones", false));
                // optLong gives 0 for a missing timestamp, and that 0 is what apiTimestampToDate
                // receives.
                card.setDateFrom(Utils.apiTimestampToDate(data.optLong("dateFrom")));
                card.setDateTo(Utils.apiTimestampToDate(data.optLong("dateTo")));
                card.setName(Utils.apiNullStringToEmptyString(data.getString("name")));
                card.setBonusSize(Utils.apiNullStringToEmptyString(data.getString("bonusSize")));
                card.setDescription(Utils.apiNullStringToEmptyString(data.getString("description")));

                JSONObject loadedImagesJson = data.getJSONObject("loadedImages");

                // Loaded image names are optional and become null when absent, while all four
                // actual image names below are required.
                String loadedFrontThumb = loadedImagesJson.optString("frontThumb", null);
                String loadedBackThumb = loadedImagesJson.optString("backThumb", null);
                String loadedFrontFull = loadedImagesJson.optString("frontFull", null);
                String loadedBackFull = loadedImagesJson.optString("backFull", null);

                JSONObject actualImagesJson = data.getJSONObject("actualImages");

                String actualFrontThumb = actualImagesJson.getString("frontThumb");
                String actualBackThumb = actualImagesJson.getString("backThumb");
                String actualFrontFull = actualImagesJson.getString("frontFull");
                String actualBackFull = actualImagesJson.getString("backFull");

                //lock
                Card.lockCardWithId(card.getId());
                try {

                TalraNoApplication app = TalraNoApplication.getInstance();
                // Each loaded image renames the local file of the card's current image name to the
                // file of the loaded name. Rename errors are printed and ignored, and the loaded
                // name is recorded either way.
                if (loadedFrontThumb != null) {
                    try {
                        Utils.renameCardImage(app,imageCache.getLocalFile( card.getFrontThumb()).getName(), imageCache.getLocalFile(loadedFrontThumb).getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    card.setLoadedFrontThumb(loadedFrontThumb);
                }
                if (loadedBackThumb != null) {
                    try {
                        Utils.renameCardImage(app,imageCache.getLocalFile(card.getBackThumb()).getName(), imageCache.getLocalFile(loadedBackThumb).getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    card.setLoadedBackThumb(loadedBackThumb);
                }
                if (loadedFrontFull != null) {
                    try {
                        Utils.renameCardImage(app,imageCache.getLocalFile(card.getFrontFull()).getName(), imageCache.getLocalFile(loadedFrontFull).getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    card.setLoadedFrontFull(loadedFrontFull);
                }
                if (loadedBackFull != null) {
                    try {
                        Utils.renameCardImage(app,imageCache.getLocalFile(card.getBackFull()).getName(), imageCache.getLocalFile(loadedBackFull).getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    card.setLoadedBackFull(loadedBackFull);
                }

                // The actual names are set only after all renames, because each rename reads the
                // card's previous image name.
                card.setFrontFull(actualFrontFull);
                card.setFrontThumb(actualFrontThumb);
                card.setBackFull(actualBackFull);
                card.setBackThumb(actualBackThumb);

                // ------- Sharing -------

                JSONObject sharingJson = data.optJSONObject("sharing");
                // Sharing is optional as a whole, but when present its type must name a
                // SharingType constant and its customer key is required.
                if (sharingJson != null) {

                    card.setSharingType(Card.SharingType.valueOf(sharingJson.getString("type")));

                    try {
                        // optString yields "" for a missing status and valueOf("") throws
                        // IllegalArgumentException, so a missing or unknown status becomes null.
                        card.setSharingStatus(Card.SharingStatus.valueOf(sharingJson.optString("status")));
                    } catch (IllegalArgumentException | NullPointerException e) {
                        card.setSharingStatus(null);
                    }

                    card.setSharingTime(Utils.apiTimestampToDate(sharingJson.optLong("time")));
                    card.setSharingCustomer(Utils.apiNullStringToEmptyString(sharingJson.getString("customer")));
                }

                card.setFormFilled(data.getBoolean("isFormFilled"));
                try {
                    // A missing value, or one that names no constant, sets the type to null.
                    card.setFormInsistenceType(Card.FormInsistenceType.valueOf(data.optString("formInsistenceType")));
                } catch (IllegalArgumentException | NullPointerException e) {
                    card.setFormInsistenceType(null);
                }
                card.setOffersCount(data.getInt("offersCount"));
                card.setUsageIndex((float)data.getDouble("usageIndex"));
                card.setLastUsage(Utils.apiTimestampToDate(data.getLong("lastUsage")));
                card.setIssuingTime(Utils.apiTimestampToDate(data.getLong("issuingTime")));
                card.setCardNumber(data.getString("cardNumber"));
                try {
                    // Same fallback as the status: a barcode name the server sends that names no
                    // BarcodeFormat constant leaves the card's barcode type null.
                    card.setBarCodeType(BarcodeFormat.valueOf(data.optString("barCodeType")));
                } catch (IllegalArgumentException | NullPointerException e) {
                    card.setBarCodeType(null);
                }
                // --------- Link Account ------------
                card.setAccountLinkUrl(Utils.apiNullStringToEmptyString(data.optString("accountLinkUrl")));
                card.setAccountLinkText(Utils.apiNullStringToEmptyString(data.optString("accountLinkText")));

                // The row is written while the lock is still held, so all the fields above land in
                // one update.
                cardDao.update(card);
                } finally {
                    Card.releaseCardWithId(card.getId());
                }

                // Runs only after the lock is released and the card saved.
                Pos.setAllPosesLoaded(false);

                // An offer list request is queued only when the saved offersCount is above zero,
                // e.g. 3 queues one OfferList and 0 queues none.
                if (card.getOffersCount() > 0) {
                    RequestPoolManager.getInstance().executeAction(new OfferList());
                }

                EventManager.getInstance().obtain(EventType.CARD_UPDATED).fire();

            }

        } catch (SQLException e) {
            // The SQLException is rethrown unchecked and carries only its message text.
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }
}
