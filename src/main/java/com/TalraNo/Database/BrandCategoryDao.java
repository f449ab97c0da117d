/*
 * DAO for BrandCategory records with Integer ids; it adds no queries, and its constructor just
 * forwards to ServerIdDaoImpl.
 */
package com.TalraNo.Database;

import com.TalraNo.Model.BrandCategory;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class BrandCategoryDao extends ServerIdDaoImpl<BrandCategory, Integer> {

    protected BrandCategoryDao(ConnectionSource connectionSource, Class<BrandCategory> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
