/*
 * ORMLite DAO for ApiAction rows keyed by Integer ids; it adds nothing to BaseDaoImpl and only
 * passes the connection source and entity class up.
 */
package com.TalraNo.Database;

import com.TalraNo.NetClient.Actions.ApiAction;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ApiActionDao extends BaseDaoImpl<ApiAction, Integer> {

    protected ApiActionDao(ConnectionSource connectionSource, Class<ApiAction> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


}
