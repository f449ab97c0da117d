/*
 * Maps the link table that joins a brand to a category. The brand side is stored by its server id,
 * and the category side is stored as a foreign reference to BrandCategory. The static helpers are
 * used by Brand's JSON upsert, which first deletes all links for the brand's server id and then
 * bulk-inserts new ones through DatabaseHelper. Brand.getCategories reads these rows as a
 * subquery.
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

@SuppressWarnings("unused")
@DatabaseTable(tableName = Brand2BrandCategory.TABLE_NAME)
public class Brand2BrandCategory {
    public static final String TABLE_NAME = "Brand2BrandCategory";
    public static final String ID_FIELD_NAME = "id";
    public static final String BRAND_SERVER_ID_COLUMN_NAME = "brandServerId";
    public static final String BRAND_CATEGORY_ID_COLUMN_NAME = "brandCategoryId";

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int id;

    /**
     * The column stores the category's id. foreignAutoRefresh makes ORMLite load the whole
     * BrandCategory whenever a link row is queried.
     */
    @DatabaseField(columnName = BRAND_CATEGORY_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
    private BrandCategory brandCategory;

    @DatabaseField(columnName = BRAND_SERVER_ID_COLUMN_NAME)
    private int brandServerId;

    /**
     * The brand is not persisted. It is resolved lazily from brandServerId and cached on this
     * instance.
     */
    private Brand brand;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BrandCategory getBrandCategory() {
        return brandCategory;
    }

    public void setBrandCategory(BrandCategory brandCategory) {
        this.brandCategory = brandCategory;
    }

    public int getBrandServerId() {
        return brandServerId;
    }

    public void setBrandServerId(int brandServerId) {
        this.brandServerId = brandServerId;
    }

    public Brand getBrand() throws SQLException {
        if (this.brand == null) {
            this.brand = HelperFactory.getHelper().getBrandDao().findByServerId(this.brandServerId);
        }

        return this.brand;
    }

    /**
     * Copies the brand's server id into the persisted column so that both stay consistent. Passing
     * null throws a NullPointerException.
     */
    public void setBrand(Brand brand) {
        this.brand = brand;
        this.brandServerId = brand.getServerId();
    }

    /**
     * Removes every link row for the given brand server id, whatever category it points to.
     */
    public static void deleteRelationsForBrand(int brandServerId) {
        final SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        db.delete(Brand2BrandCategory.TABLE_NAME, Brand2BrandCategory.BRAND_SERVER_ID_COLUMN_NAME + " = ?", new String[]{String.valueOf(brandServerId)});
    }

    public static void makeRelationsForBrand(int brandServerId, JSONArray jBCArr) throws JSONException {
        DatabaseHelper.batchRelationsInsert(Brand2BrandCategory.TABLE_NAME, Brand2BrandCategory.BRAND_SERVER_ID_COLUMN_NAME, Brand2BrandCategory.BRAND_CATEGORY_ID_COLUMN_NAME, brandServerId, jBCArr);
    }
}
