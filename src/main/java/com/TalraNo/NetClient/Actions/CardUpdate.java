/*
 * Sends edits of one card to /card/update: the card's server id, optional front and back image
 * files, number, barcode type, brand and description, along with the authorized parameters. On
 * success handleData copies the server's view of the card into the local Card row. It renames
 * cached image files to match the URLs the server reports as loaded, then saves the row. After
 * saving it may clear every Pos loaded flag or queue an OfferList request, and finally fires
 * CARD_UPDATED. The image and save steps run between Card.lockCardWithId and
 * Card.releaseCardWithId.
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

@DatabaseTable(tableName = CardUpdate.TABLE_NAME)
public class CardUpdate extends CommandApiAction {
    public final static String TABLE_NAME = "apiaction_cardupdate";
    private static final String TAG = "CardUpdate(!@#)";
    private static final String CARD_FRONT_IMAGE_NAME = "frontImage";
    private static final String CARD_BACK_IMAGE_FIELD_NAME = "backImage";
    private static final String CARD_ID_FIELD_NAME = "cardId";
    private static final String CARD_NUMBER_FIELD_NAME = "cardNumber";
    private static final String BAR_CODE_TYPE_FIELD_NAME = "barCodeType";
    private static final String BRAND_ID_FIELD_NAME = "brandId";
    private static final String BRAND_NAME_FIELD_NAME = "brandName";
    private static final String DESCRIPTION_FIELD_NAME = "description";
    private static final String CARD_IS_FORM_FILLED = "formFilled";

    /**
     * Local database id of the card; collectData converts it to the server id and handleData loads
     * the card row with it.
     */
    @DatabaseField
    private int cardId;
    @DatabaseField
    private String frontImagePath;
    @DatabaseField
    private String backImagePath;
    @DatabaseField
    private String cardNumber;
    @DatabaseField
    private BarcodeFormat barCodeType;
    @DatabaseField
    private int brandId;
    @DatabaseField
    private String brandName;
    @DatabaseField
    private String description;

    /**
     * Used in handleData to find the local files behind the card's image URLs.
     */
    private ImageCache imageCache = ImageCache.getInstance();


    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
        this.objectId = cardId;
    }

    public String getFrontImagePath() {
        return frontImagePath;
    }

    public void setFrontImagePath(String frontImagePath) {
        this.frontImagePath = frontImagePath;
    }

    public String getBackImagePath() {
        return backImagePath;
    }

    public void setBackImagePath(String backImagePath) {
        this.backImagePath = backImagePath;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CardUpdate() {
        // Registered after the no-op success callback from the CommandApiAction initializer, since
        // instance initializers run before the constructor body; it parses the body and hands it
        // to handleData.
        this.addCallback(new OnJsonSuccessCallback() {
            @Override
            protected void handleTrueResponse() throws JSONException {
                JSONObject responseJSONObject = new JSONObject(getResponse().getBodyAsString());
                handleData(responseJSONObject);
            }
        }, CallbackType.ON_SUCCESS);
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());

        execParams.put(CARD_ID_FIELD_NAME, Integer.toString(Card.getServerIdFromDb(cardId)));

        // A null path sends no file for that side; files travel in uploadingFiles, apart from the
        // text parameters.
        if (frontImagePath != null) {
            uploadingFiles.put(CARD_FRONT_IMAGE_NAME, frontImagePath);
        }
        if (backImagePath != null) {
            uploadingFiles.put(CARD_BACK_IMAGE_FIELD_NAME, backImagePath);
        }

        execParams.put(CARD_NUMBER_FIELD_NAME, cardNumber);
        // Without a barcode type the parameter is left out.
        if (barCodeType != null)
            execParams.put(BAR_CODE_TYPE_FIELD_NAME, barCodeType.toString());

        execParams.put(BRAND_ID_FIELD_NAME, Integer.toString(brandId));
        execParams.put(BRAND_NAME_FIELD_NAME, brandName);
        execParams.put(DESCRIPTION_FIELD_NAME, description);


        // Called last so requestCreationTime follows the card fields.
        super.collectData();
    }

    /**
     * JSONExceptions from required keys propagate to the callback, and SQLException is wrapped in
     * a RuntimeException carrying only its message. The brand is created or updated from
     * response.brand and read back by its returned id before the card is checked, so it is stored
     * even when the local card no longer exists. In that case nothing else changes and no
     * CARD_UPDATED event fires.
     */
    private void handleData(JSONObject response) throws JSONException {
        try {
            CardDao cardDao = HelperFactory.getHelper().getCardDao();
            BrandDao brandDao = HelperFactory.getHelper().getBrandDao();
            Card card =  cardDao.queryForId(cardId);
            Brand brand = brandDao.queryForId(Brand.createOrUpdateFromJsonAndReturnId(response.getJSONObject("brand")));
            if(card != null) {
                boolean resetAllPosLoadedFlag = false;
                card.setBrand(brand);
                card.setEditable(response.getBoolean("isEditable"));

                try {
                    // Absent keys give activated true and step 0. Any exception here is printed,
                    // and the remaining fields are still applied.
                    card.setActivated(response.optBoolean("isActivated", true));
                    card.setActivationStep(response.optInt("activationStep", 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                card.setHasCoupones(response.optBoolean("hasCoupones", false));
                // A missing dateFrom or dateTo reaches apiTimestampToDate as 0.
                card.setDateFrom(Utils.apiTimestampToDate(response.optLong("dateFrom")));
                card.setDateTo(Utils.apiTimestampToDate(response.optLong("dateTo")));
                // Compares before setName overwrites the old name; a change clears the loaded flag
                // of every Pos once the card row is saved.
                if(!card.getName().equals(Utils.apiNullStringToEmptyString(response.getString("name"))))
                    resetAllPosLoadedFlag = true;
                card.setName(Utils.apiNullStringToEmptyString(response.getString("name")));
                card.setBonusSize(Utils.apiNullStringToEmptyString(response.getString("bonusSize")));
                card.setDescription(Utils.apiNullStringToEmptyString(response.getString("description")));

                String loadedFrontThumb = null, loadedBackThumb = null, loadedFrontFull = null, loadedBackFull = null;
                // Each loaded* value stays null unless loadedImages has that key, since optString
                // is given null as its fallback.
                JSONObject loadedImagesJSON = response.optJSONObject("loadedImages");
                if(loadedImagesJSON != null) {
                    loadedFrontThumb = loadedImagesJSON.optString("frontThumb", null);
                    loadedBackThumb = loadedImagesJSON.optString("backThumb", null);
                    loadedFrontFull = loadedImagesJSON.optString("frontFull", null);
                    loadedBackFull = loadedImagesJSON.optString("backFull", null);
                }
                
                // actualImages and all four of its keys are required, so a missing one throws
                // before the card lock is taken.
                JSONObject actualImagesJSON = response.getJSONObject("actualImages");
                String actualFrontThumb = actualImagesJSON.getString("frontThumb");
                String actualBackThumb = actualImagesJSON.getString("backThumb");
                String actualFrontFull = actualImagesJSON.getString("frontFull");
                String actualBackFull = actualImagesJSON.getString("backFull");
                // Released in the finally below, so the lock is freed even when a later required
                // key throws; the event fires only when this block completes.
                Card.lockCardWithId(card.getId());
                try {
                TalraNoApplication app = TalraNoApplication.getInstance();
                // Renames the cached file of the card's current URL to the file name of the loaded
                // URL. This reads the old URLs, so it must run before the actual* values replace
                // them below.
                if(loadedFrontThumb != null) {
                    Utils.renameCardImage(app,
                        imageCache.getLocalFile(card.getFrontThumb()).getName(),
                        imageCache.getLocalFile(loadedFrontThumb).getName());
                    card.setLoadedFrontThumb(loadedFrontThumb);
                }
                if(loadedBackThumb != null) {
                    Utils.renameCardImage(app,
                        imageCache.getLocalFile(card.getBackThumb()).getName(),
                        imageCache.getLocalFile(loadedBackThumb).getName());
                    card.setLoadedBackThumb(loadedBackThumb);
                }
                if(loadedFrontFull != null) {
                    Utils.renameCardImage(app,
                        imageCache.getLocalFile(card.getFrontFull()).getName(),
                        imageCache.getLocalFile(loadedFrontFull).getName());
                    card.setLoadedFrontFull(loadedFrontFull);
                }
                if(loadedBackFull != null) {
                    Utils.renameCardImage(app,
                        imageCache.getLocalFile(card.getBackFull()).getName(),
                        imageCache.getLocalFile(loadedBackFull).getName());
                    card.setLoadedBackFull(loadedBackFull);
                }
                card.setFrontFull(actualFrontFull);
                card.setFrontThumb(actualFrontThumb);
                card.setBackFull(actualBackFull);
                card.setBackThumb(actualBackThumb);

                JSONObject sharingJSON = response.optJSONObject("sharing");
                if (sharingJSON != null) {
                    // The sharing type is required, and an unknown name throws out of handleData.
                    // Status is optional: a missing key gives "", valueOf("") throws
                    // IllegalArgumentException, and the status becomes null.
                    card.setSharingType(Card.SharingType.valueOf(sharingJSON.getString("type")));
                    try {
                        card.setSharingStatus(Card.SharingStatus.valueOf(sharingJSON.optString("status")));
                    } catch (IllegalArgumentException | NullPointerException e) {
                        card.setSharingStatus(null);
                    }
                    card.setSharingTime(Utils.apiTimestampToDate(sharingJSON.optLong("time")));
                    card.setSharingCustomer(Utils.apiNullStringToEmptyString(sharingJSON.getString("customer")));
                }
                card.setFormFilled(response.getBoolean("isFormFilled"));
                try {
                    // Same pattern: an absent or unknown formInsistenceType leaves it null.
                    card.setFormInsistenceType(Card.FormInsistenceType.valueOf(response.optString("formInsistenceType")));
                } catch (IllegalArgumentException | NullPointerException e) {
                    card.setFormInsistenceType(null);
                }
                card.setOffersCount(response.getInt("offersCount"));
                card.setUsageIndex((float) response.getDouble("usageIndex"));
                // lastUsage and issuingTime are required here, unlike the optional dates above.
                card.setLastUsage(Utils.apiTimestampToDate(response.getLong("lastUsage")));
                card.setIssuingTime(Utils.apiTimestampToDate(response.getLong("issuingTime")));
                card.setCardNumber(response.getString("cardNumber"));
                try {
                    // An absent or unrecognised barcode name leaves the type null.
                    card.setBarCodeType(BarcodeFormat.valueOf(response.optString("barCodeType")));
                } catch (IllegalArgumentException | NullPointerException e) {
                    card.setBarCodeType(null);
                }
                card.setAccountLinkUrl(Utils.apiNullStringToEmptyString(response.optString("accountLinkUrl")));
                card.setAccountLinkText(Utils.apiNullStringToEmptyString(response.optString("accountLinkText")));

                // Saved before the Pos reset and the offer request, all while the card is still
                // locked.
                cardDao.update(card);

                if (resetAllPosLoadedFlag)
                    Pos.setAllPosesLoaded(false);

                // Any positive offer count queues a fresh OfferList request through
                // RequestPoolManager.
                if (card.getOffersCount() > 0)
                    RequestPoolManager.getInstance().executeAction(new OfferList());

                } finally {
                    Card.releaseCardWithId(card.getId());
                }
                EventManager.getInstance().obtain(EventType.CARD_UPDATED).fire();
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: "+e.getMessage());
        }
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }

    @Override
    protected String getPath() {
        return "/card/update";
    }
}
