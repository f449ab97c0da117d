/*
 * Gives Offer rows a DAO based on ServerIdDaoImpl with Integer keys; DatabaseHelper builds it
 * through the protected constructor.
 */
package com.TalraNo.Database;

import com.TalraNo.Model.Offer;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class OfferDao extends ServerIdDaoImpl<Offer, Integer> {
	protected OfferDao(ConnectionSource connectionSource, Class<Offer> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
