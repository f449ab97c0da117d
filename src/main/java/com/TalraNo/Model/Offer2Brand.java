/*
 * Join table between offers and brands. The offer is an ORMLite foreign field that is loaded
 * automatically, while the brand is stored only as its server id and fetched through the brand DAO
 * on first request. Static helpers clear an offer's links and bulk-insert new ones from a JSON
 * array of brand server ids.
 */
package com.TalraNo.Model;

import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.DatabaseHelper;
import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName = Offer2Brand.TABLE_NAME)
public class Offer2Brand {
	public static final String TABLE_NAME               = "Offer2Brand";
	public static final String ID_COLUMN_NAME           = "_id";
    public static final String OFFER_ID_COLUMN_NAME     = "offerId";
	public static final String BRAND_SERVER_ID_COLUMN_NAME     = "brandServerId";

	@SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true) private int id;

    @DatabaseField(columnName = OFFER_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true) private Offer offer;
    @DatabaseField private int brandServerId;

    /**
     * Cache for getBrand; not a database column.
     */
    private Brand brand;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Offer getOffer() {
        return offer;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public int getBrandServerId() {
        return brandServerId;
    }

    public void setBrandServerId(int brandServerId) {
        this.brandServerId = brandServerId;
    }

    /**
     * Looks the brand up once and keeps it, and setBrandServerId does not reset this cache. When
     * the lookup returns null, the next call queries again.
     */
    public Brand getBrand() throws SQLException {
        if (brand == null)
            this.brand = HelperFactory.getHelper().getBrandDao().findByServerId(this.brandServerId);

        return brand;
    }

    /**
     * Keeps the cached brand and the stored server id in step; brand must not be null.
     */
    public void setBrand(Brand brand) {
        this.brand = brand;
        this.brandServerId = brand.getServerId();
    }

    /**
     * Removes every link row for the offer id with a raw delete on the writable database.
     */
    public static void deleteRelationsForOffer(int offerId) throws SQLException {
        DatabaseHelper helper = HelperFactory.getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = OFFER_ID_COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] {String.valueOf(offerId)};
        db.delete(TABLE_NAME, where, whereArgs);
    }

    public static void makeRelationsForOffer(int offerId, JSONArray brandIdsArray) throws JSONException {
        // Passes the table, both column names, the offer id and the brand ids to the shared batch
        // insert.
        DatabaseHelper.batchRelationsInsert(TABLE_NAME, OFFER_ID_COLUMN_NAME, BRAND_SERVER_ID_COLUMN_NAME, offerId, brandIdsArray);
    }
}
