/*
 * Persists a record that pairs an offer id with a notification time, keyed by an id the caller
 * sets. The table is named OfferNotViewed, not after the class, so raw SQL must use TABLE_NAME.
 */
package com.TalraNo.Model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OfferNotifyNotViewed.TABLE_NAME)
public class OfferNotifyNotViewed
{
  public static final String TABLE_NAME = "OfferNotViewed";
  public static final String ID_COLUMN_NAME = "_id";
  public static final String TIME_NOTIFY_COLUMN_NAME = "timenotify";
  public static final String ID_OFFER_COLUMN_NAME = "idOffer";

  /**
   * With id = true and no generation, the id must be set before the row is saved.
   */
  @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
  private int id;

  @DatabaseField(columnName = ID_OFFER_COLUMN_NAME)
  private int idOffer;

  @DatabaseField(columnName = TIME_NOTIFY_COLUMN_NAME)
  private long timenotify;

  public int getId()
  {
    return id;
  }

  public void setId(final int id)
  {
    this.id = id;
  }

  public long getTimeNotify()
  {
    return timenotify;
  }

  public void setTimeNotify(long t)
  {
    this.timenotify = t;
  }

  

  public int getIdOffer() {
	return idOffer;
}

public void setIdOffer(int idOffer) {
	this.idOffer = idOffer;
}

}
