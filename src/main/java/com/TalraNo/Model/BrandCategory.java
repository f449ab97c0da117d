/*
 * Maps a brand category whose primary key is the server-assigned id and not a generated one. The
 * bulk loader takes a JSON object keyed by category id and creates or updates one row per key
 * through the category DAO. Brand joins to these rows through Brand2BrandCategory.
 */
package com.TalraNo.Model;

import com.TalraNo.Database.BrandCategoryDao;
import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@DatabaseTable(tableName = BrandCategory.TABLE_NAME)
public class BrandCategory {
    public static final String TABLE_NAME = "BrandCategory";
    public static final String ID_COLUMN_NAME = "_id";

    /**
     * With id = true the caller supplies the key, and createOrUpdate uses it to decide between
     * insert and update.
     */
    @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
    private int id;
    @DatabaseField()
    private String name;
    @DatabaseField()
    private int parentId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Each key of the object is a category id. For example, {"5": {"name": "Food", "parentId": 1}}
     * stores id 5 and parentId 1. getInt parses the key text, so a non-numeric key throws a
     * JSONException. A missing parentId is stored as 0.
     */
    public static void createAndSaveMultipleFromJson(JSONObject jObj) throws JSONException, SQLException {
        final JSONArray brandCategoryIds = jObj.names();
        final BrandCategoryDao bcDao = HelperFactory.getHelper().getBrandCategoryDao();

        for (int i = 0; i < brandCategoryIds.length(); i++) {
            final JSONObject brandCategoryJson = jObj.getJSONObject(brandCategoryIds.getString(i));

            final BrandCategory brandCategory = new BrandCategory();
            brandCategory.setId(brandCategoryIds.getInt(i));
            brandCategory.setName(brandCategoryJson.getString("name"));
            brandCategory.setParentId(brandCategoryJson.optInt("parentId"));

            bcDao.createOrUpdate(brandCategory);
        }
    }

    /**
     * Brand.getCompiledCategories joins categories through this method, so the names appear in
     * that string.
     */
    @Override
    public String toString() {
        return this.getName();
    }
}
