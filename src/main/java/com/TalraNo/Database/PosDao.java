/*
 * DAO for Pos rows built on ServerIdDaoImpl with Integer keys; DatabaseHelper creates and caches
 * it.
 */
package com.TalraNo.Database;

import com.TalraNo.Model.Pos;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PosDao extends ServerIdDaoImpl<Pos, Integer> {
	protected PosDao(ConnectionSource connectionSource, Class<Pos> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
