/*
 * Maps a brand row stored in SQLite through ORMLite and upserts it from server JSON with raw SQL,
 * replacing the brand's category links in Brand2BrandCategory on each upsert. Categories are read
 * lazily through that link table, which is joined on the brand's server id and not on its local
 * _id. A static last-refresh time is cached in memory and mirrored in preferences, so the setter
 * and the clearing method each update both copies. isBrandListOutdated compares that time with the
 * configured timeout.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@DatabaseTable(tableName = Brand.TABLE_NAME)
public class Brand {
    /**
     * The raw SQL below uses these column names. The logo, name and searchName fields have no
     * explicit columnName, so ORMLite names their columns after the fields, and these constants
     * must keep matching those field names.
     */
    public static final String TABLE_NAME = "Brand";
    public static final String ID_COLUMN_NAME = "_id";
    public static final String SERVER_ID_COLUMN_NAME = "serverId";
    public static final String LOGO_COLUMN_NAME = "logo";
    public static final String NAME_COLUMN_NAME = "name";
    public static final String SEARCH_NAME_COLUMN_NAME = "searchName";

    /**
     * Preference key under which the last brand list refresh time is persisted.
     */
    private static String BRAND_LIST_UPDATE_TIME = "BRAND_LIST_UPDATE_TIME";

    @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true)
    private int id;
    /**
     * Indexed because the upsert looks up rows with "serverId = ?" and link rows refer to brands
     * by this value.
     */
    @DatabaseField(columnName = SERVER_ID_COLUMN_NAME, index = true)
    private int serverId;
    @DatabaseField()
    private String logo;
    @DatabaseField()
    private String name;
    @DatabaseField()
    private String searchName;

    /**
     * These two fields have no annotation, so they are not persisted. Each is a per-instance cache
     * that is filled on first use and never reset, so later link changes are not seen by the same
     * object.
     */
    private List<BrandCategory> categories;
    private String compiledCategories;

    /**
     * A null value means the preference has not been read yet in this process.
     */
    private static Long brandListUpdateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * searchName is kept as a lowercased copy of the name, for example "Acme" becomes "acme",
     * using the default locale. A null name leaves the previous searchName unchanged.
     */
    public void setName(String name) {
        this.name = name;
        if (name != null) {
            this.searchName = name.toLowerCase();
        }
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getSearchName() {
        return searchName;
    }

    /**
     * Builds a subquery that selects the category ids of link rows whose brandServerId equals
     * this.serverId. It then returns the BrandCategory rows whose _id is in that set, as a single
     * query.
     */
    public List<BrandCategory> getCategories() throws SQLException {
        if (this.categories == null) {
            final Dao<Brand2BrandCategory, Integer> b2bcDao = HelperFactory.getHelper().getBrand2BrandCategoryDao();
            final Dao<BrandCategory, Integer> bcDao = HelperFactory.getHelper().getBrandCategoryDao();

            final QueryBuilder<Brand2BrandCategory, Integer> b2bcQb = b2bcDao.queryBuilder();
            b2bcQb.selectColumns(Brand2BrandCategory.BRAND_CATEGORY_ID_COLUMN_NAME);
            b2bcQb.where().eq(Brand2BrandCategory.BRAND_SERVER_ID_COLUMN_NAME, this.serverId);

            QueryBuilder<BrandCategory, Integer> bcQb = bcDao.queryBuilder();
            bcQb.where().in(BrandCategory.ID_COLUMN_NAME, b2bcQb);

            this.categories = bcQb.query();
        }

        return this.categories;
    }

    /**
     * The join calls each category's toString, which returns its name, so the result looks like
     * "Food, Drinks". An empty category list gives an empty string.
     */
    public String getCompiledCategories() throws SQLException {
        if (compiledCategories == null) {
            compiledCategories = StringUtils.join(getCategories(), ", ");
        }

        return compiledCategories;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Only the first call reads the preference. Later calls return the in-memory value until
     * clearBrandListUpdateTime resets it.
     */
    public static long getBrandListUpdateTime() {
        if (Brand.brandListUpdateTime == null) {
            Brand.brandListUpdateTime = PCPreferences.getLong(BRAND_LIST_UPDATE_TIME);
        }

        return Brand.brandListUpdateTime;
    }

    public static void setBrandListUpdateTime(long brandListUpdateTime) {
        PCPreferences.putLong(BRAND_LIST_UPDATE_TIME, brandListUpdateTime);
        Brand.brandListUpdateTime = brandListUpdateTime;
    }

    /**
     * Setting the cache to null makes the next read go back to the preference, which has just been
     * removed.
     */
    public static void clearBrandListUpdateTime() {
        Brand.brandListUpdateTime = null;
        PCPreferences.remove(BRAND_LIST_UPDATE_TIME);
    }

    /**
     * Upsert keyed on server id. A missing "id" becomes 0, and serverId 0 always inserts a new
     * row. Brand links are then replaced: all are deleted and rebuilt from "categoryIds".
     * getJSONArray throws when that key is absent, after the row is already written and its old
     * links are removed. Returns the local _id. Synchronized, as the brand, offer and card lists
     * are handled on parallel threads and each would otherwise insert the same new brand.
     */
    public static synchronized int createOrUpdateFromJsonAndReturnId(JSONObject jObj) throws JSONException {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        ContentValues cv = new ContentValues();

        // optInt returns 0 when "id" is absent or not numeric, and the insert branch below handles
        // that case.
        final int serverId = jObj.optInt("id");
        cv.put(Brand.SERVER_ID_COLUMN_NAME, serverId);

        cv.put(Brand.LOGO_COLUMN_NAME, Utils.apiNullStringToEmptyString(jObj.optString("logo")));

        // getString throws here when "name" is missing, before anything has been written.
        cv.put(Brand.NAME_COLUMN_NAME, jObj.getString("name"));
        cv.put(Brand.SEARCH_NAME_COLUMN_NAME, jObj.getString("name").toLowerCase());

        final String[] serverIdArg = {String.valueOf(serverId)};
        final Cursor brandCursor = db.rawQuery(
            "SELECT " + Brand.ID_COLUMN_NAME + " FROM " + Brand.TABLE_NAME
            + " WHERE " + Brand.SERVER_ID_COLUMN_NAME + " = ?",
            serverIdArg
        );
        // The cursor must be positioned on its first row before the update branch reads column 0.
        brandCursor.moveToFirst();

        int brandId;
        // For example, serverId 42 with an existing row whose _id is 7 goes to the update branch
        // and returns 7. An unknown serverId, or 0, inserts a new row.
        if (serverId == 0 || brandCursor.getCount() == 0) {
            // SQLiteDatabase.insert returns the new rowid, or -1 on failure, which becomes -1
            // after the cast.
            brandId = (int) db.insert(Brand.TABLE_NAME, null, cv);
        } else {
            brandId = brandCursor.getInt(0);

            // The WHERE clause matches on serverId, so every row with that serverId receives the
            // new values, while brandId comes from the first of them.
            db.updateWithOnConflict(Brand.TABLE_NAME, cv, Brand.SERVER_ID_COLUMN_NAME + " = ?", serverIdArg, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // Links are keyed by server id, so a brand inserted with serverId 0 shares its links with
        // every other serverId-0 brand.
        Brand2BrandCategory.deleteRelationsForBrand(serverId);
        Brand2BrandCategory.makeRelationsForBrand(serverId, jObj.getJSONArray("categoryIds"));

        brandCursor.close();

        return brandId;
    }

    /**
     * Runs the upsert, then reads back the serverId of the row with the returned local _id. For
     * example, JSON with "id" 42 returns 42. If no row has that _id, for example after a failed
     * insert returned -1, the result is 0.
     */
    public static int createOrUpdateFromJsonAndReturnServerId(JSONObject jObj) throws JSONException {
        final int brandId = createOrUpdateFromJsonAndReturnId(jObj);

        final SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        final Cursor brandCursor = db.rawQuery(
            "SELECT " + Brand.SERVER_ID_COLUMN_NAME + " FROM " + Brand.TABLE_NAME
            + " WHERE " + Brand.ID_COLUMN_NAME + " = ?",
            new String[] {"" + brandId}
        );

        brandCursor.moveToFirst();

        int result;
        if (brandCursor.getCount() == 0) {
            result = 0;
        } else {
            result = brandCursor.getInt(0);
        }

        brandCursor.close();

        return result;

    }

    public static boolean isBrandListOutdated() {
        // The stored time is in milliseconds, and the configured timeout is treated as seconds.
        // For example, a timeout of 3600 makes the list outdated once more than 3,600,000 ms have
        // passed since the last update.
        return (System.currentTimeMillis() - getBrandListUpdateTime() > Config.getBrandListTimeout() * 1000L);
    }
}
