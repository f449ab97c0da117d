/*
 * Stores ORMLite link rows that tie one Offer to one point of sale. The Offer is kept as a foreign
 * row, and the Pos is kept only as its server id. getPos resolves the Pos on first use through the
 * shared helper's Pos DAO and caches it. setPos writes both the id and the cache, so the two
 * agree. The static methods work on every link of one offer: deleteRelationsForOffer removes them
 * with a direct SQLite delete, and makeRelationsForOffer hands a JSON array to DatabaseHelper's
 * batch insert.
 */
package com.TalraNo.Model;

import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.DatabaseHelper;
import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName = Offer2Pos.TABLE_NAME)
public class Offer2Pos
{

  public static final String TABLE_NAME = "Offer2Pos";
  public static final String ID_COLUMN_NAME = "_id";

  public static final String OFFER_ID_COLUMN_NAME = "offerId";
  /**
   * The posServerId field has no columnName, so ORMLite names its column after the field; this
   * constant must keep the same spelling or batch inserts target a missing column.
   */
  public static final String POS_SERVER_ID_COLUMN_NAME = "posServerId";


  @DatabaseField(columnName = ID_COLUMN_NAME, generatedId = true)
  private int       id;

  private static final String TAG = "Offer2Pos(!@#)";

  @DatabaseField(columnName = Offer2Pos.OFFER_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
  private Offer offer;

  @DatabaseField
  private int posServerId;

  /**
   * This field has no column; it is only a cache of the row found by posServerId.
   */
  private Pos pos; // loaded lazily by posServerId

  public int getId()
  {
    return id;
  }

  public void setId(final int id)
  {
    this.id = id;
  }

  public Offer getOffer()
  {
    return offer;
  }

  public void setOffer(Offer offer)
  {
    this.offer = offer;
  }

  public int getPosServerId()
  {
    return posServerId;
  }

  public void setPosServerId(int id)
  {
    this.posServerId = id;
  }

  public Pos getPos() throws SQLException
  {
    // The query runs only while the cache is null, so when no Pos row has that id, queryForId
    // returns null and every later call queries again.
    if (pos == null)
    {
      // A Pos row keeps its server id as its own id.
      pos = HelperFactory.getHelper().getPosDao().queryForId(posServerId);
    }
    return pos;
  }

  public void setPos(Pos pos)
  {
    // The id is read from the argument, so passing null throws a NullPointerException before
    // anything is changed.
    posServerId = pos.getId();
    this.pos = pos;
  }

  public static void deleteRelationsForOffer(int offerServerId) throws SQLException
  {
	SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
	
    // The value goes in as a bound argument matched against the offerId foreign column; when no
    // row matches, nothing is removed and no error is raised.
    db.delete(Offer2Pos.TABLE_NAME, OFFER_ID_COLUMN_NAME + " = ?", new String[] { String.valueOf(offerServerId) });
  }

  public static void makeRelationsForOffer(final int offerId, final JSONArray keeperIds) throws JSONException
  {
    // The table, the offer column, the posServerId column, the offer id and the JSON array all go
    // to the shared batch helper, which builds the rows.
    DatabaseHelper.batchRelationsInsert(TABLE_NAME, OFFER_ID_COLUMN_NAME, POS_SERVER_ID_COLUMN_NAME, offerId, keeperIds);
  }

}
