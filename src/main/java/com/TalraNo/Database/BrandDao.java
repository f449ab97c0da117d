/*
 * Reads Brand rows for lookup and autocomplete. Two methods run raw SQL on the shared helper's
 * database and return a cursor already moved to its first row. One method finds a brand by exact
 * name through the ORMLite query builder, and a static accessor fetches the helper's BrandDao.
 */
package com.TalraNo.Database;

import android.database.Cursor;

import com.TalraNo.Common.Utils;
import com.TalraNo.Model.Brand;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class BrandDao extends ServerIdDaoImpl<Brand, Integer> {

    protected BrandDao(ConnectionSource connectionSource, Class<Brand> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Without a constraint every Brand row is returned, serverId 0 included; with one, only rows
     * with a nonzero serverId whose searchName starts with the trimmed, lowercased text, e.g. " Ad
     * " is bound as "ad%".
     */
    public Cursor getBrandsCursor(String constraint){
        String queryString = "SELECT _id, serverId , name FROM Brand";
        if (constraint != null){
            constraint = constraint.trim() + "%";
            queryString += " WHERE serverId != 0 AND searchName LIKE ?";
        }
        Cursor cursor = HelperFactory.getHelper().getWritableDatabase()
                .rawQuery(queryString, constraint == null ? null : new String[]{constraint.toLowerCase()});
        if (cursor != null){
            // Puts the cursor on its first row so callers can read it without moving it
            // themselves.
            cursor.moveToFirst();
        } else {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Builds one compound query over brands linked to a card, brands with at least one Offer, and
     * brands listed in Pos2Brand, each limited to a nonzero, non-null serverId. The constraint is
     * trimmed and lowercased once and reused for all three filters.
     */
    public Cursor getBrandsCursorWithEmptyBrand(String constraint){
        if (constraint != null){
            constraint = constraint.trim().toLowerCase();
        }

        StringBuilder queryString = new StringBuilder();

        // Adds the SkyCard row (_id and serverId 0, order1 0) when there is no constraint, the
        // trimmed constraint is empty, or it is a prefix of "skycard"; e.g. " Sky" becomes "sky"
        // and keeps the row, while "ad" drops it.
        if (constraint == null ||
                constraint.length() == 0 ||
                (constraint.length() > 0 && "SkyCard".toLowerCase().startsWith(constraint))){
            // return skycard
            queryString.append("select ").append(0).append(" as ").append("_id").append(", ");
            queryString.append(0).append(" as ").append("serverId").append(", ");
            queryString.append("'SkyCard'").append(" as ").append("name").append(", ");
            queryString.append(" 0 ").append(" as ").append(" order1").append(" ");
            queryString.append(" union all ");
        }

        // cards
        queryString.append("  select ").append("Brand._id").append(" as _id, ");
        queryString.append("Brand.serverId").append(" as serverId, ");
        queryString.append("Brand.name").append(" as name , ");
        queryString.append(" 1 ").append(" as ").append(" order1").append(" ");
        queryString.append(" from ").append("card").append(" left join Brand on Brand._id=card.brand_id");
        queryString.append(" where ").append("Brand.serverId").append(" != 0 and Brand.serverId").append(" is not null ");

        if (constraint != null){
            queryString.append("  AND ").append("Brand.searchName").append(" like ?");
        }

        // offers
        queryString.append(" union ");
        queryString.append("  select ").append("Brand._id").append(" as _id, ");
        queryString.append("Brand.serverId").append(" as serverId, ");
        queryString.append("Brand.name").append(" as name , ");
        queryString.append(" 1 ").append(" as ").append(" order1").append(" ");
        queryString.append(" from ").append("Brand").append(" left join Offer on Brand._id=Offer.brandId");
        queryString.append(" where ").append("Brand.serverId").append(" != 0 and Brand.serverId is not null ")
        .append(" and ").append("Offer.brandId").append(" is not null ");

        if (constraint != null){
            queryString.append("  AND ").append("Brand.searchName").append(" like ?");
        }

        // brands from Pos2Brand
        queryString.append(" union ");
        queryString.append("  select ").append("Brand._id").append(" as _id, ");
        queryString.append("Brand.serverId").append(" as serverId, ");
        queryString.append("Brand.name").append(" as name , ");
        queryString.append(" 1 ").append(" as ").append(" order1").append(" ");
        queryString.append(" from ").append("Pos2Brand").append(" left join Brand on Brand.serverId=Pos2Brand.brandServerId");
        queryString.append(" where ").append("Brand.serverId").append(" != 0 and Brand.serverId is not null ");
        if (constraint != null){
            queryString.append("  AND ").append("Brand.searchName").append(" like ?");
        }
        // order1 puts the SkyCard row first, then brands sorted by name.
        queryString.append(" order by order1, ").append("Brand.name");

        // A non-null constraint adds exactly three LIKE placeholders, one per brand source, so
        // three copies of the pattern are bound; an empty constraint gives "%", which matches any
        // non-null searchName.
        Cursor cursor = HelperFactory.getHelper().getWritableDatabase()
                .rawQuery(queryString.toString(), constraint == null ? null :
                        new String[]{constraint+"%", constraint+"%", constraint+"%"});
        if (cursor != null){
            cursor.moveToFirst();
        } else {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Matches name exactly, not searchName, and returns the first match or null; a SQLException is
     * rethrown unchecked with only its message.
     */
    public Brand searchForBrand(String brandName){
        QueryBuilder<Brand, Integer> qb = this.queryBuilder();
        List<Brand> brands;
        try {
            brands = qb.where().eq("name",
                    Utils.wrapValueIntoSelectArg(brandName)).query();
        } catch (SQLException e){
            throw new RuntimeException("SQLException: "+e.getMessage());
        }
        return brands.size() > 0 ? brands.get(0):null;
    }

    /**
     * Returns null after printing the stack trace if the helper fails to supply the DAO, so
     * callers must check for null.
     */
    public static BrandDao getInstance(){
        BrandDao brandDao = null;
        try {
            brandDao = HelperFactory.getHelper().getBrandDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return brandDao;
    }


}
