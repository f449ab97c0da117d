/*
 * ORMLite model of an offer, with static helpers that work on plain values and raw SQL. Offers
 * read for lists also carry brandName, distanceToPos and countNotViewed, which are not stored, and
 * compareTo sorts by that distance. createOrUpdateFromJson writes one server offer straight
 * through SQLiteDatabase without the DAO. It first upserts the offer's brand so that brandId can
 * reference it, then rebuilds the offer's link tables and notifications. isComingSoon and
 * getAllIds use no instance state.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.DateStringFormater;
import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer row mapped by ORMLite. The local _id is the server offer id. brandId points at the local
 * Brand._id. Dates are stored as text, so raw queries compare them as strings.
 */
@DatabaseTable(tableName = Offer.TABLE_NAME)
public class Offer implements Comparable<Offer> {
    public static final String TABLE_NAME = "Offer";
    public static final String ID_COLUMN_NAME = "_id";
    public static final String BRAND_ID_COLUMN_NAME = "brandId";
    public static final String PROMO_TITLE_COLUMN_NAME = "promoTitle";
    public static final String DESCRIPTION_COLUMN_NAME = "description";
    public static final String IMAGE_COLUMN_NAME = "image";
    public static final String THUMB_COLUMN_NAME = "thumb";
    public static final String START_TIME_COLUMN_NAME = "startTime";
    public static final String FINISH_TIME_COLUMN_NAME = "finishTime";
    public static final String ACTION_LINK_COLUMN_NAME = "actionLink";
    public static final String ACTION_TEXT_COLUMN_NAME = "actionText";
    public static final String SHARING_TEXT_COLUMN_NAME = "sharingText";

    /**
     * id = true means the value is assigned rather than generated, so it must hold the server id
     * before a row is created.
     */
    @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
    private int id;

    /**
     * Stored as the brand's id in the brandId column. foreignAutoRefresh loads the whole Brand row
     * whenever an Offer is read through the DAO.
     */
    @DatabaseField(columnName = BRAND_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
    private Brand brand;

    @DatabaseField
    private String promoTitle;

    @DatabaseField
    private String description;

    @DatabaseField
    private String image;

    @DatabaseField
    private String thumb;

    @DatabaseField
    private Date startTime;

    @DatabaseField
    private Date finishTime;

    @DatabaseField
    private String actionLink;

    @DatabaseField
    private String actionText;

    @DatabaseField
    private String sharingText;

    /**
     * Not columns: filled by the list and notification queries.
     */
    private String brandName;
    /**
     * Infinity by default, so an offer whose distance was never set sorts after every measured
     * one.
     */
    private float distanceToPos = Float.POSITIVE_INFINITY;
    private int countNotViewed;

    public Offer() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public String getPromoTitle() {
        return promoTitle;
    }

    public void setPromoTitle(String promoTitle) {
        this.promoTitle = promoTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public String getActionLink() {
        return actionLink;
    }

    public String getActionText() {
        return actionText;
    }

    public String getSharingText() {
        return sharingText;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public float getDistanceToPos() {
        return distanceToPos;
    }

    public void setDistanceToPos(float distanceToPos) {
        this.distanceToPos = distanceToPos;
    }

    public int getCountNotViewed() {
        return countNotViewed;
    }

    public void setCountNotViewed(int countNotViewed) {
        this.countNotViewed = countNotViewed;
    }

    /**
     * Nearest offers first; offers without a known distance last. Equal distances are ordered by
     * id, so two different offers never compare as equal in a TreeSet.
     */
    @Override
    public int compareTo(Offer another) {
        // Float.compare puts infinity after every finite distance. For example, 120 against
        // infinity gives -1, and two offers at 50 fall back to their ids, so 7 against 9 gives -1.
        int result = Float.compare(distanceToPos, another.distanceToPos);
        return result != 0 ? result : (id < another.id ? -1 : (id == another.id ? 0 : 1));
    }

    /**
     * True when the offer starts on a later day than today, but within the "soon" days count.
     * Both dates are "dd.MM.yyyy"; an unparsable start gives false.
     */
    public static boolean isComingSoon(String startTime, String finishTime) {
        try {
            // A date that cannot be parsed throws ParseException, which is caught below and turned
            // into false.
            long start = DateStringFormater.parseDotFormatLong(startTime);

            // The window runs from just after today's local midnight up to and including the
            // midnight the soon-days count later. With a count of 3, a start at today's midnight
            // is false because it equals todayStart, while a start at the third midnight after it
            // is true.
            Calendar today = Calendar.getInstance();
            // All four fields are zeroed; otherwise the current time of day would shift both
            // bounds.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            long todayStart = today.getTimeInMillis();
            // This changes the same calendar object, so todayStart has to be read before it.
            today.add(Calendar.DAY_OF_MONTH, Config.getOffersSoonDaysCount());

            return start > todayStart && start <= today.getTimeInMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    public static List<Integer> getAllIds(SQLiteDatabase db) {
        List<Integer> ids = new ArrayList<Integer>();
        // Reads from the database passed in, not from the shared helper. An empty table gives an
        // empty list.
        Cursor cursor = db.rawQuery("SELECT " + ID_COLUMN_NAME + " FROM " + TABLE_NAME, null);
        while (cursor.moveToNext())
            ids.add(cursor.getInt(0));
        cursor.close();
        return ids;
    }

    /**
     * Writes the offer row directly through SQLiteDatabase (update first, insert when nothing was
     * updated), upserts its brand, and replaces its brand, card and point-of-sale links and its
     * notifications. Returns true when the offer was not stored before, so the points of sale
     * must be loaded again.
     */
    public static boolean createOrUpdateFromJson(JSONObject json, ContentValues cv) throws JSONException, SQLException {
        // The writable database of the shared helper, which HelperFactory opens on first use.
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        int id = json.getInt("id");
        JSONObject brandJson = json.optJSONObject("brand");
        // The brand row is written first and its local id returned, so brandId can reference it.
        // Without a brand object, the column is set to null.
        Integer brandId = brandJson == null ? null : Brand.createOrUpdateFromJsonAndReturnId(brandJson);

        // The caller reuses cv between rows.
        cv.clear();
        cv.put(ID_COLUMN_NAME, id);
        cv.put(BRAND_ID_COLUMN_NAME, brandId);
        // optString never returns null here: a missing key gives an empty string and a JSON null
        // gives the text null. Each text value goes through Utils.apiNullStringToEmptyString
        // before it is stored.
        cv.put(PROMO_TITLE_COLUMN_NAME, Utils.apiNullStringToEmptyString(json.optString("promoTitle")));
        cv.put(DESCRIPTION_COLUMN_NAME, Utils.apiNullStringToEmptyString(json.optString("description")));
        cv.put(IMAGE_COLUMN_NAME, Utils.apiNullStringToEmptyString(json.optString("image")));
        cv.put(THUMB_COLUMN_NAME, Utils.apiNullStringToEmptyString(json.optString("thumb")));
        // optLong gives 0 for a missing time. The timestamp is turned into the date text that the
        // raw queries compare as strings.
        cv.put(START_TIME_COLUMN_NAME, Utils.apiTimestampToDateString(json.optLong("startTime")));
        cv.put(FINISH_TIME_COLUMN_NAME, Utils.apiTimestampToDateString(json.optLong("finishTime")));
        cv.put(ACTION_LINK_COLUMN_NAME, Utils.apiNullStringToEmptyString(json.optString("actionLink")));
        cv.put(ACTION_TEXT_COLUMN_NAME, Utils.apiNullStringToEmptyString(json.optString("actionText")));
        cv.put(SHARING_TEXT_COLUMN_NAME, Utils.apiNullStringToEmptyString(json.optString("sharingText")));

        boolean isNew = false;
        // An update count of 0 means no row has this _id yet, so the row is inserted and the
        // result becomes true. Updating an existing row leaves the result false.
        if (db.updateWithOnConflict(TABLE_NAME, cv, ID_COLUMN_NAME + " = ?", new String[]{String.valueOf(id)},
                SQLiteDatabase.CONFLICT_REPLACE) == 0) {
            db.insert(TABLE_NAME, null, cv);
            isNew = true;
        }

        // All three link sets are deleted before any is rebuilt, so ids the server dropped
        // disappear locally. A missing array leaves the offer with no links of that kind.
        Offer2Brand.deleteRelationsForOffer(id);
        Offer2Card.deleteRelationsForOffer(id);
        Offer2Pos.deleteRelationsForOffer(id);
        // optJSONArray returns null for a missing key or a value that is not an array, so the
        // getJSONArray call after this check does not throw.
        if (json.optJSONArray("brandIds") != null)
            Offer2Brand.makeRelationsForOffer(id, json.getJSONArray("brandIds"));
        if (json.optJSONArray("cardIds") != null)
            Offer2Card.makeRelationsForOffer(id, json.getJSONArray("cardIds"));
        if (json.optJSONArray("posIds") != null)
            Offer2Pos.makeRelationsForOffer(id, json.getJSONArray("posIds"));

        // A missing list means the offer has no notifications, so stored ones are removed.
        JSONArray notifications = json.optJSONArray("notifications");
        OfferNotification.createAndSaveMultipleFromJson(id, notifications == null ? new JSONArray() : notifications);

        return isNew;
    }
}
