/*
 * Stores ORMLite link rows that tie a Pos to a brand. The Pos is a foreign row loaded on read, and
 * the brand is held by server id. getBrand resolves the Brand on first use with findByServerId and
 * caches it, and setBrand writes both the server id and the cache. The static methods delete or
 * batch-insert every link of one Pos.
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

@DatabaseTable(tableName = Pos2Brand.TABLE_NAME)
public class Pos2Brand
{

  public static final String TABLE_NAME = "Pos2Brand";
  public static final String ID_FIELD_NAME = "_id";
  public static final String POS_ID_COLUMN_NAME = "posId";
  /**
   * brandServerId has no columnName, so its column takes the field name; this constant must keep
   * that spelling for the batch insert.
   */
  public static final String BRAND_SERVER_ID_FIELD_NAME = "brandServerId";

  @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
  private int    id;

  private static final String TAG = "Pos2Brand(!@#)";

  @DatabaseField(columnName = Pos2Brand.POS_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
  private Pos pos;

  @DatabaseField
  private int brandServerId; 

  /**
   * This field has no column and only caches the result of the server-id lookup.
   */
  private Brand              brand; // loaded lazily by brandServerId

  public int getId()
  {
    return this.id;
  }

  public void setId(final int id)
  {
    this.id = id;
  }

  public Pos getPos() throws SQLException
  {
    // foreignAutoRefresh fills pos when the row is read, so this only returns the field.
    return this.pos;
  }

  public void setPos(Pos pos)
  {
    this.pos = pos;
  }

  public Brand getBrand() throws SQLException
  {
    // The lookup runs while the cache is null, so an unknown server id is queried again on each
    // call.
    if (this.brand == null)
    {
      this.brand = HelperFactory.getHelper().getBrandDao().findByServerId(this.brandServerId);
    }
    return this.brand;
  }

  public void setBrand(Brand brand)
  {
    // The brand's server id is stored, not its local id, matching the findByServerId lookup in
    // getBrand; a null brand throws a NullPointerException.
    this.brandServerId = brand.getServerId();
    this.brand = brand;
  }

  public int getBrandServerId()
  {
    return this.brandServerId;
  }

  public void setBrandServerId(int serverId)
  {
    this.brandServerId = serverId;
  }

  public static void deleteRelationsForPos(final int posId)
  {
    SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

    // The Pos id is matched as a bound argument; when no link exists, the delete removes nothing.
    db.delete(TABLE_NAME, POS_ID_COLUMN_NAME + " = ?", new String[] { String.valueOf(posId) });
  }

  public static void makeRelationsForPos(final int posId, final JSONArray brandsIdsArray) throws SQLException, JSONException
  {
    // The table, the posId column, the brandServerId column, the Pos id and the JSON array go to
    // the shared batch helper, which builds the rows.
    DatabaseHelper.batchRelationsInsert(TABLE_NAME, POS_ID_COLUMN_NAME, BRAND_SERVER_ID_FIELD_NAME, posId, brandsIdsArray);
  }
}
