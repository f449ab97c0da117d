/*
 * Keeps named setting values, each with an update time, in the SettingsItem table. loadItems reads
 * every row into a map keyed by name. saveItems writes a collection back inside one transaction,
 * inserting items whose id is 0 and updating the rest by id. Rows are read through the cursor
 * constructor rather than through ORMLite.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "SettingsItem")
public class SettingsItem {
	public static final String TABLE_NAME = "SettingsItem";	
	public static final String NAME_COLUMN_NAME = "name";
	public static final String VALUE_COLUMN_NAME = "value";
	public static final String TIME_UPDATE_COLUMN_NAME = "timeUpdate";
	public final static String ID_COLUMN_NAME = "id";

	@DatabaseField(generatedId = true, columnName = ID_COLUMN_NAME)
	private int id;

	@DatabaseField(index = true)
	private String name;

	@DatabaseField
	private String value;

	@DatabaseField
	private long timeUpdate;

	public SettingsItem() {
		super();
	}

	public SettingsItem(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	public SettingsItem(String name, String value, long timeUpdate) {
		super();
		this.name = name;
		this.value = value;
		this.timeUpdate = timeUpdate;
	}
	
	/**
	 * Fills fields by matching each cursor column name against the column constants. Other columns
	 * are ignored, and a missing one leaves its field at the default.
	 */
	protected SettingsItem(Cursor cur) {
		String[] colNames = cur.getColumnNames();
		for (String colName : colNames) {
			int ind = cur.getColumnIndex(colName);
			switch (colName) {
			case ID_COLUMN_NAME:
				this.id = cur.getInt(ind);
				break;
			case NAME_COLUMN_NAME:
				this.name = cur.getString(ind);
				break;
			case VALUE_COLUMN_NAME:
				this.value = cur.getString(ind);
				break;
			case TIME_UPDATE_COLUMN_NAME:
				this.timeUpdate = cur.getLong(ind);
				break;
			}
		}		
	}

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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getTimeUpdate() {
		return timeUpdate;
	}

	public void setTimeUpdate(long timeUpdate) {
		this.timeUpdate = timeUpdate;
	}		
	
	/**
	 * Reuses dest when given, clearing it first, or creates a new HashMap, and returns whichever
	 * map was filled. If two rows share a name, the one read later replaces the earlier one in the
	 * map.
	 */
	public static Map<String, SettingsItem> loadItems(Map<String, SettingsItem> dest) {
		if (dest == null) {
			dest = new HashMap<String, SettingsItem>();
		}
		
		dest.clear();
		Cursor cur;
		SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
		            
		cur = db.query(TABLE_NAME, null, null, null, null, null, null);		
		if (cur != null) {		
			while (cur.moveToNext()) {
				SettingsItem si = new SettingsItem(cur);
				dest.put(si.getName(), si);
			}			
			cur.close();
		}
		
		return dest;
	}
	
	public static void saveItems(Collection<SettingsItem> items) {
		if (items != null) {
			SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			
			// One transaction covers the whole collection. Any exception inside the loop skips
			// setTransactionSuccessful, so endTransaction rolls back every write of this call, and
			// the method still returns normally.
			db.beginTransaction();
			
			try {
				for (SettingsItem si : items) {
					cv.clear();
					cv.put(NAME_COLUMN_NAME, si.getName());
					cv.put(VALUE_COLUMN_NAME, si.getValue());
					cv.put(TIME_UPDATE_COLUMN_NAME, si.getTimeUpdate());
					
					// Items without an id are new rows
					if (si.getId() == 0) {
						db.insert(TABLE_NAME, null, cv);
					} else {
						// Updates by id; if no row has that id, nothing is written for the item.
						db.update(TABLE_NAME, cv, ID_COLUMN_NAME + "=?", new String[]{String.valueOf(si.getId())});
					}			
				}		
				
				db.setTransactionSuccessful();
				
			} catch (Exception e) { }
			finally {
				db.endTransaction();
			}
			
		}
	}
	
}
