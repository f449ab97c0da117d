/*
 * Plain ORMLite DAO for PosContact rows keyed by Integer, adding nothing to BaseDaoImpl;
 * DatabaseHelper creates and caches it.
 */
package com.TalraNo.Database;

import com.TalraNo.Model.PosContact;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PosContactDao extends BaseDaoImpl<PosContact, Integer> {
	protected PosContactDao(ConnectionSource connectionSource, Class<PosContact> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
