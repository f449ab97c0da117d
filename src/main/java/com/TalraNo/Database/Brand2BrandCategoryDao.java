/*
 * DAO for Brand2BrandCategory records with Integer ids, built on ServerIdDaoImpl; its protected
 * constructor only forwards the connection source and entity class.
 */
package com.TalraNo.Database;

import com.TalraNo.Model.Brand2BrandCategory;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class Brand2BrandCategoryDao extends ServerIdDaoImpl<Brand2BrandCategory, Integer> {

    protected Brand2BrandCategoryDao(ConnectionSource connectionSource, Class<Brand2BrandCategory> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
