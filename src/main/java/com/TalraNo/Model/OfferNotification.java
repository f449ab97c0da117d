/*
 * Persists one notification rule for an offer. Its type comes from NotificationType, and per-type
 * condition fields hold a time point, a time interval, a closeness distance, a polygon as a JSON
 * string, or birthday times. Two fields are not stored. regions is set by callers and checked by
 * isInRegions. polygonPoints is parsed from the stored polygon string on the first call to
 * getPolygonPoints. Saving many rules from a server JSON array is handed to OfferNotificationDb.
 */
package com.TalraNo.Model;

import com.TalraNo.Common.Utils;
import com.TalraNo.Model.helpers.OfferNotificationDb;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = OfferNotification.TABLE_NAME)
public class OfferNotification
{
  public static final String TABLE_NAME = "OfferNotification";

  // in table
  public static final String ID_COLUMN_NAME = "_id";
  public static final String OFFER_ID_COLUMN_NAME = "offerId";
  public static final String TIME_NOTIFY_COLUMN_NAME = "timeNotify";
  public static final String TYPE_COLUMN_NAME = "type";
  public static final String ALLOW_BACKGROUND_COLUMN_NAME = "allowBackground";
  public static final String MIN_INTERVAL_COLUMN_NAME = "minInterval";
  public static final String ALLOWED_PERIOD_FROM_COLUMN_NAME = "allowedPeriodFrom";
  public static final String ALLOWED_PERIOD_TO_COLUMN_NAME = "allowedPeriodTo";
  public static final String TIME_POINT_VALUE_COLUMN_NAME = "timePointValue";
  public static final String TIME_INTERVAL_FROM_COLUMN_NAME = "timeIntervalFrom";
  public static final String TIME_INTERVAL_TO_COLUMN_NAME = "timeIntervalTo";
  public static final String POS_CLOSENESS_DISTANCE = "posClosenessDistance";
  public static final String POLYGON_ENTERING_POLYGON = "polygonEnteringPolygon";
  public static final String BIRTHDAY_TIME_NOTIFY = "timeBirthdayNotify";
  public static final String BIRTHDAY_SHIFT = "timeBirthdayShift";

  /**
   * ORMLite stores enum fields by constant name by default, so renaming a constant stops existing
   * rows from reading back.
   */
  public enum NotificationType
  { 
    TIME_POINT, TIME_INTERVAL, POS_CLOSENESS, POLYGON_ENTERING, BIRTHDAY, 
  }

  /**
   * With id = true and no generation, the caller must set the id before saving.
   */
  @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
  private int               id;

  /**
   * foreignAutoRefresh loads the whole Offer when this row is read, which is what lets
   * getPromoTitle and getBrandName reach its fields.
   */
  @DatabaseField(columnName = OFFER_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
  private Offer             offer;

  @DatabaseField(columnName = TIME_NOTIFY_COLUMN_NAME)
  private long              timeNotify;

  @DatabaseField(columnName = TYPE_COLUMN_NAME)
  private NotificationType  type;

  @DatabaseField(columnName = ALLOW_BACKGROUND_COLUMN_NAME)
  private boolean           allowBackground;

  @DatabaseField(columnName = MIN_INTERVAL_COLUMN_NAME)
  private int               minInterval;

  // conditions

  @DatabaseField(columnName = ALLOWED_PERIOD_FROM_COLUMN_NAME)
  private int               allowedPeriodFrom;

  @DatabaseField(columnName = ALLOWED_PERIOD_TO_COLUMN_NAME)
  private int               allowedPeriodTo;

  /**
   * This field has no column, so a row read from the database has null regions until setRegions is
   * called.
   */
  private ArrayList<Region> regions;

  @DatabaseField(columnName = TIME_POINT_VALUE_COLUMN_NAME)
  private long              timePointValue;

  @DatabaseField(columnName = TIME_INTERVAL_FROM_COLUMN_NAME)
  private int               timeIntervalFrom;

  @DatabaseField(columnName = TIME_INTERVAL_TO_COLUMN_NAME)
  private int               timeIntervalTo;

  @DatabaseField(columnName = POS_CLOSENESS_DISTANCE)
  private int               posClosenessDistance;

  @DatabaseField(columnName = POLYGON_ENTERING_POLYGON)
  private String            polygonEnteringPolygon;

  /**
   * This is a cache built from polygonEnteringPolygon; it is not stored.
   */
  private ArrayList<PolygonPoint> polygonPoints;

  @DatabaseField(columnName = BIRTHDAY_TIME_NOTIFY)
  private long              timeBirthdayNotify;
  @DatabaseField(columnName = BIRTHDAY_SHIFT)
  private long              timeBirthdayShift;

  public long getTimeNotify()
  {
    return timeNotify;
  }

  public void setTimeNotify(final long timeNotify)
  {
    this.timeNotify = timeNotify;
  }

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

  public void setOffer(final Offer offer)
  {
    this.offer = offer;
  }

  public int getOfferId()
  {
    // This dereferences offer, so it throws a NullPointerException when no Offer is attached.
    return offer.getId();
  }

  public String getPromoTitle()
  {
    return getOffer().getPromoTitle();
  }

  public String getBrandName()
  {
    return getOffer().getBrandName();
  }

  public NotificationType getType()
  {
    return type;
  }

  public void setType(final NotificationType type)
  {
    this.type = type;
  }

  public boolean isAllowBackground()
  {
    return allowBackground;
  }

  public void setAllowBackground(final boolean allowBackground)
  {
    this.allowBackground = allowBackground;
  }

  public int getMinInterval()
  {
    return minInterval;
  }

  public void setMinInterval(int minInterval)
  {
    this.minInterval = minInterval;
  }

  public int getAllowedPeriodFrom()
  {
    return allowedPeriodFrom;
  }

  public void setAllowedPeriodFrom(int allowedPeriodFrom)
  {
    this.allowedPeriodFrom = allowedPeriodFrom;
  }

  public int getAllowedPeriodTo()
  {
    return allowedPeriodTo;
  }

  public void setAllowedPeriodTo(int allowedPeriodTo)
  {
    this.allowedPeriodTo = allowedPeriodTo;
  }

  public long getTimePointValue()
  {
    return timePointValue;
  }

  public void setTimePointValue(long timePointValue)
  {
    this.timePointValue = timePointValue;
  }

  public int getTimeIntervalFrom()
  {
    return timeIntervalFrom;
  }

  public void setTimeIntervalFrom(int timeIntervalFrom)
  {
    this.timeIntervalFrom = timeIntervalFrom;
  }

  public int getTimeIntervalTo()
  {
    return timeIntervalTo;
  }

  public void setTimeIntervalTo(int timeIntervalTo)
  {
    this.timeIntervalTo = timeIntervalTo;
  }

  public int getPosClosenessDistance()
  {
    return posClosenessDistance;
  }

  public void setPosClosenessDistance(int posClosenessDistance)
  {
    this.posClosenessDistance = posClosenessDistance;
  }

  public String getPolygonEnteringPolygon()
  {
    return polygonEnteringPolygon;
  }

  public void setPolygonEnteringPolygon(String polygonEnteringPolygon)
  {
    this.polygonEnteringPolygon = polygonEnteringPolygon;
  }

  public long getTimeBirthdayNotify()
  {
    return timeBirthdayNotify;
  }

  public void setTimeBirthdayNotify(long timeBirthdayNotify)
  {
    this.timeBirthdayNotify = timeBirthdayNotify;
  }

  public long getTimeBirthdayShift()
  {
    return timeBirthdayShift;
  }

  public void setTimeBirthdayShift(long timeBirthdayShift)
  {
    this.timeBirthdayShift = timeBirthdayShift;
  }

  // parsed lazily from the polygon JSON
  public ArrayList<PolygonPoint> getPolygonPoints()
  {
    // The list is built once. Later calls return the cache, even after setPolygonEnteringPolygon
    // changes the string. With no polygon string, the result is null.
    if (this.polygonPoints == null && this.polygonEnteringPolygon != null)
    {
      JSONArray polygonPointsArray;
      // The list is assigned before parsing, so after a JSONException the points parsed so far
      // stay cached and are returned, and no new parse is tried.
      this.polygonPoints = new ArrayList<PolygonPoint>();
      try
      {
        polygonPointsArray = new JSONArray(this.polygonEnteringPolygon);
        JSONObject polygonPoint;
        for (int i = 0; i < polygonPointsArray.length(); i++)
        {
          polygonPoint = polygonPointsArray.getJSONObject(i);
          // Each element must be an object with lat and lng. getString gives numbers in text form,
          // and Float.valueOf parses them, so {"lat":55.75,"lng":37.61} becomes
          // PolygonPoint(55.75f, 37.61f).
          this.polygonPoints.add(new PolygonPoint(Float.valueOf(polygonPoint.getString("lat")), Float.valueOf(polygonPoint.getString("lng"))));
        }
      }
      catch (JSONException e)
      {
        // The parse error is reported through Utils.sendLogicError instead of thrown, so callers
        // get the partial list.
        Utils.sendLogicError("JSONException",e.getMessage(), e.getStackTrace());
      }

    }
    return polygonPoints;
  }

  public ArrayList<Region> getRegions()
  {
    return regions;
  }

  public void setRegions(ArrayList<Region> regions)
  {
    this.regions = regions;
  }

  public static class PolygonPoint
  {
    public PolygonPoint(float lat, float lng)
    {
      this.lat = lat;
      this.lng = lng;
    }

    public float lat = 0;
    public float lng = 0;
  }

  /**
   * A null or empty region list means no restriction, so the result is true. Otherwise the result
   * is true once any region contains the point: with two regions where only the second matches,
   * two checks run and true is returned.
   */
  public boolean isInRegions(final double latitude, final double longitude)
  {
    boolean result = true;
    if (regions != null && regions.size() > 0)
    {
      result = false;
      for (Region r : regions)
      {
        if (r.isInRegion(latitude, longitude))
        {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  public static void createAndSaveMultipleFromJson(final int offerId, final JSONArray jarr) throws JSONException, SQLException
  {
    // All parsing and saving for the offer's notifications happens in OfferNotificationDb.
    OfferNotificationDb.saveNotificationsOfOffer(offerId, jarr);
  }

}
