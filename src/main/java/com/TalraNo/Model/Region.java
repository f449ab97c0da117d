/*
 * Describes a circular geographic region by its center latitude and longitude and a radius, and
 * tests whether a point lies inside it. Regions are saved from JSON by upsert on their server id.
 * They are loaded either all at once into a caller's list or as the set linked to one offer
 * notification through the OfferNotification2Region table. The distance comes from Android's
 * Location.distanceTo, which returns meters, so radius is compared in meters.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Region")
public class Region {
	public static final String TABLE_NAME = "Region";
	public static final String ID_COLUMN_NAME = "_id";

	/**
	 * Two Location objects shared by all instances and reused on each test; isInRegion guards both
	 * by locking centerLocation, so any other use of them has to hold that same lock.
	 */
	private static final Location centerLocation = new Location((String) null);

	private static final Location ptLocation = new Location((String) null);

	/**
	 * Not generated: the id is the server id, set by saveRegion.
	 */
	@DatabaseField(id = true, columnName = ID_COLUMN_NAME)
	private int id;

	@DatabaseField
	private double latitude;

	@DatabaseField
	private double longitude;

	@DatabaseField
	private double radius;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * Sets the shared center and point under the lock, then returns true only when the distance is
	 * strictly below radius, so a point exactly radius meters away counts as outside. The distance
	 * is computed twice, once for the console output.
	 */
	public boolean isInRegion(double latitude, double longitude) {
		synchronized (centerLocation) {
			centerLocation.setLatitude(this.latitude);
			centerLocation.setLongitude(this.longitude);
			ptLocation.setLatitude(latitude);
			ptLocation.setLongitude(longitude);
			System.out.println("Region isInRegion dist: "
					+ centerLocation.distanceTo(ptLocation) + " radius: "
					+ this.radius);
			return (centerLocation.distanceTo(ptLocation) < this.radius);
		}
	}

	/**
	 * Tries an update first; when no row has this id, update returns 0 and the row is inserted
	 * with the id added. cv is cleared first, so a caller may reuse one ContentValues for many
	 * regions. A missing key throws JSONException before anything is written.
	 */
	public static void saveRegion(JSONObject json, ContentValues cv,
			SQLiteDatabase db) throws JSONException {
		cv.clear();
		int id = json.getInt("id");
		String idStr = String.valueOf(id);
		cv.put("latitude", json.getDouble("latitude"));
		cv.put("longitude", json.getDouble("longitude"));
		cv.put("radius", json.getDouble("radius"));
		if (db.update(TABLE_NAME, cv, ID_COLUMN_NAME + " = ?",
				new String[] { idStr }) == 0) {
			cv.put(ID_COLUMN_NAME, idStr);
			db.insert(TABLE_NAME, null, cv);
		}
	}

	public static void loadRegions(ArrayList<Region> sourceList,
			SQLiteDatabase db) {
		// Replaces the contents of sourceList with every Region row; a null list is ignored and
		// nothing is queried.
		if (sourceList == null) {
			return;
		}

		sourceList.clear();
		Cursor cur = db.query(TABLE_NAME, null, null, null, null, null, null);
		if (cur != null) {
			int idColInd = cur.getColumnIndex(ID_COLUMN_NAME),
					latitudeColInd = cur.getColumnIndex("latitude"),
					longitudeColInd = cur.getColumnIndex("longitude"),
					radiusColInd = cur.getColumnIndex("radius");
			while (cur.moveToNext()) {
				Region r = new Region();
				r.id = cur.getInt(idColInd);
				r.latitude = cur.getDouble(latitudeColInd);
				r.longitude = cur.getDouble(longitudeColInd);
				r.radius = cur.getDouble(radiusColInd);
				sourceList.add(r);
			}
			cur.close();
		}
	}

	/**
	 * @param offerNotifyId
	 *            server id
	 * @return or null
	 */
	public static ArrayList<Region> loadRegions(int offerNotifyId) {
		// Joins Region with OfferNotification2Region on _id = regionServerId, keeping the rows
		// whose offerNotifyServerId equals the given id, which is concatenated into the SQL text
		// as an int.
		ArrayList<Region> result = null;
		SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
		String query = "select " + TABLE_NAME + ".* from " + TABLE_NAME + ", "
				+ "OfferNotification2Region" + " where "
				+ "OfferNotification2Region" + "."
				+ "offerNotifyServerId" + " = "
				+ offerNotifyId + " and " + TABLE_NAME + "." + ID_COLUMN_NAME
				+ " = " + "OfferNotification2Region" + "."
				+ "regionServerId";
		Cursor cur = db.rawQuery(query, null);
		if (cur != null) {
			if (cur.getCount() > 0) {
				result = new ArrayList<Region>();
				int idColInd = cur.getColumnIndex(ID_COLUMN_NAME),
						latitudeColInd = cur.getColumnIndex("latitude"),
						longitudeColInd = cur.getColumnIndex("longitude"),
						radiusColInd = cur.getColumnIndex("radius");
				while (cur.moveToNext()) {
					Region r = new Region();
					r.id = cur.getInt(idColInd);
					r.latitude = cur.getDouble(latitudeColInd);
					r.longitude = cur.getDouble(longitudeColInd);
					r.radius = cur.getDouble(radiusColInd);
					result.add(r);
				}
			}
			cur.close();
		}
		return result;
	}
}
