/*
 * Stores link rows between a notification id and a region server id. The index on the notification
 * id serves the delete by that id. Deletion opens the shared helper's writable database, while
 * insertion uses the SQLiteDatabase passed by the caller, so inserts run on whatever connection or
 * transaction the caller holds.
 */
package com.TalraNo.Model;

import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONException;

@DatabaseTable(tableName = OfferNotification2Region.TABLE_NAME)
public class OfferNotification2Region
{
  public static final String TABLE_NAME = "OfferNotification2Region";
  public static final String ID_FIELD_NAME = "_id";
  /**
   * offerNotifyServerId has no columnName, so its column takes the field name; this constant must
   * stay spelled the same for the delete and insert to hit it.
   */
  public static final String OFFER_NOTIFY_ID = "offerNotifyServerId";

  // in table

  @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
  private int id;

  @DatabaseField(index = true, indexName = "OfferNotification2Region_offerNotifyServerId_ind")
  private int offerNotifyServerId;

  @DatabaseField
  private int regionServerId;

  public static void deleteRelationsForOfferNotify(final int offerNotificationId) 
  {
    SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
    db.delete(TABLE_NAME, OFFER_NOTIFY_ID + " = ?", new String[] { String.valueOf(offerNotificationId) });
  }

  public static void makeRelationsForOfferNotify(final int offerNotificationId, final int regionServerId,final SQLiteDatabase db) throws SQLException, JSONException
  {
    // Both values are ints joined straight into the SQL, so no quoting is needed; _id is left out
    // because it is generated.
    String sql="insert into "+TABLE_NAME+" ("+OFFER_NOTIFY_ID+", regionServerId ) values( "+offerNotificationId+", "+regionServerId+")";
    db.execSQL(sql);
    }

}
