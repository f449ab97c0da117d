/*
 * Records offer views as rows of an offer id and a timestamp in seconds. Milliseconds are
 * converted in the constructor, in addRow and in delOldStats. toJsonData writes every row as a
 * JSON array string, and delOldStats removes rows older than a threshold. The static methods all
 * use the SQLiteDatabase the caller passes.
 */
package com.TalraNo.Model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OfferViewStat.TABLE_NAME)
public class OfferViewStat {

	public static final String TABLE_NAME = "OfferViewStat";
	public static final String ID_FIELD_NAME = "_id";

	@DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
	private int id;

	/**
	 * The index on timestamp serves the range delete in delOldStats.
	 */
	@DatabaseField(index = true, indexName = "OfferViewStat_timestamp_ind")
	private long timestamp; // in seconds

	@DatabaseField
	private int offerId;

	public OfferViewStat() {
	}

	public OfferViewStat(int offerId, long timems) {
		this.offerId = offerId;
		// Integer division truncates, so 1500 ms is stored as 1 second.
		this.timestamp = timems / 1000; // ms->s;
	}
  
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getOfferId() {
		return offerId;
	}

	public void setOfferId(int offerId) {
		this.offerId = offerId;
	}
	// statics
	public static void delOldStats(SQLiteDatabase db, long timemsThreshold) { 
	  // The threshold is truncated to seconds like the stored values, so 90500 ms removes rows
	  // with timestamps 89 and below and keeps 90.
	  String sql="delete from "+OfferViewStat.TABLE_NAME+" where timestamp < "
	              + (timemsThreshold/1000); //ms to  s 
	  db.execSQL(sql);
	}
	
	public static String toJsonData(SQLiteDatabase db){ 
	  String sql="select * from "+OfferViewStat.TABLE_NAME; 
	  StringBuilder sb = new StringBuilder();
	  Cursor cursor=null;
	  int cOfferId, cViewTime;
	  sb.append("[");
	 
	  cursor = db.rawQuery(sql, null);
	  if(cursor!=null)
	  {
	    cOfferId  =  cursor.getColumnIndex("offerId");
	    cViewTime = cursor.getColumnIndex("timestamp");
	    
	    while (cursor.moveToNext())
	    { 
	      // Each row adds text such as { "offerId": 7, "viewTime": 90 } followed by ", ", all with
	      // padding spaces.
	      sb.append(" { ");
	        sb.append(" \"offerId\": ").append(cursor.getInt(cOfferId)) .append(", ");
	        sb.append("\"viewTime\": ").append(cursor.getLong(cViewTime)); 
	      sb.append(" }, ");
	    }
	    
	    // With no rows the builder holds only "[" (length 1), so trimming happens only after at
	    // least one row; it cuts the last ", " so the final object ends in "}".
	    if (sb.length() > 1) 
	    {
        sb.setLength(sb.length() - 2); // remove last ", "
      }
	    
	    sb.append("]");
	    
	    cursor.close();
	 	} 
		return sb.toString();
	}
	
	public static void addRow(SQLiteDatabase db,int idOffer, long timems) 
	{
	  // The seconds value is computed the same way as in the constructor, so rows from both paths
	  // compare alike in delOldStats.
	  String sql= "insert into "+OfferViewStat.TABLE_NAME+" (offerId"+
	                                                  ", timestamp"+
	                 ") values ("+ idOffer+      
	                   ", "+  (timems / 1000)+")"; 
	  db.execSQL(sql);
	}
	
}
