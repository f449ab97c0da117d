/*
 * Stores a notification with three answer texts, a message, a thank-you text, an image URL, an
 * allowed period, start, show and update times, a brand id and a point-of-sale address. brandName
 * is not a column, so rows read back have it null until setBrandName is called. clear resets most
 * fields to defaults so one object can be filled again. toString builds a one-line summary of the
 * id, message, brand and show time.
 */
package com.TalraNo.Model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OprosNotify.TABLE_NAME)
public class OprosNotify
{
  public static final String TABLE_NAME = "OprosNotify";
  public static final String ID_COLUMN_NAME = "_id";

  /**
   * id = true without generation, so the caller sets the id.
   */
  @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
  private int               id;
  @DatabaseField
  private int               type;
  @DatabaseField
  private String            urlImage;
  @DatabaseField
  private String            txtFunny;
  @DatabaseField
  private String            txtSad;
  @DatabaseField
  private String            txtNeutral;
  @DatabaseField
  private String            message;
  @DatabaseField
  private String            thankYouMessage;
  @DatabaseField
  private int               allowedPeriodFrom;
  @DatabaseField
  private int               allowedPeriodTo;
  @DatabaseField
  private long              startTime;
  /**
   * showTime and updateTime are the two indexed columns, which speeds queries that filter or sort
   * on them.
   */
  @DatabaseField(index = true)
  private long              showTime;
  @DatabaseField(index = true)
  private long              updateTime;
  @DatabaseField
  private int               brandId;
  /**
   * This field has no column and is set only through setBrandName.
   */
  private String            brandName;
  @DatabaseField
  private String            posAddress; // address of Pos where show

  public OprosNotify()
  {

  }

  /**
   * brandId, brandName and posAddress are not reset here, so an object reused after clear keeps
   * those three from its earlier contents.
   */
  public void clear()
  {
    this.id = 0;
    this.txtFunny = null;
    this.txtSad = null;
    this.txtNeutral = null;
    this.message = null;
    this.thankYouMessage = null;
    this.type = 0;
    this.allowedPeriodFrom = 0;
    this.allowedPeriodTo = 0;
    this.startTime = 0;
    this.urlImage = null;
    this.showTime = 0;
    this.updateTime = 0;
  }

  public long getShowTime()
  {
    return showTime;
  }

  public void setShowTime(long showTime)
  {
    this.showTime = showTime;
  }

  public long getUpdateTime()
  {
    return updateTime;
  }

  public void setUpdateTime(long updateTime)
  {
    this.updateTime = updateTime;
  }

  public String getThankYouMessage()
  {
    return thankYouMessage;
  }

  public void setThankYouMessage(String thankYouMessage)
  {
    this.thankYouMessage = thankYouMessage;
  }

  public int getId()
  {
    return id;
  }

  public void setId(final int id)
  {
    this.id = id;
  }

  public String getTxtFunny()
  {
    return txtFunny;
  }

  public void setTxtFunny(final String txtFunny)
  {
    this.txtFunny = txtFunny;
  }

  public String getTxtSad()
  {
    return txtSad;
  }

  public void setTxtSad(final String txtSad)
  {
    this.txtSad = txtSad;
  }

  public String getTxtNeutral()
  {
    return txtNeutral;
  }

  public void setTxtNeutral(final String txtNeutral)
  {
    this.txtNeutral = txtNeutral;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(final String message)
  {
    this.message = message;
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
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

  public long getStartTime()
  {
    return startTime;
  }

  public void setStartTime(long startTime)
  {
    this.startTime = startTime;
  }

  public String getUrlImage()
  {
    return urlImage;
  }

  public void setUrlImage(String urlImage)
  {
    this.urlImage = urlImage;
  }

  public int getBrandId()
  {
    return brandId;
  }

  public void setBrandId(int brandId)
  {
    this.brandId = brandId;
  }

  public String getBrandName()
  {
    return brandName;
  }

  public void setBrandName(String brandName)
  {
    this.brandName = brandName;
  }

  @Override
  public String toString()
  {
    // String concatenation prints null fields as null, so a fresh object with id 5, message Hi and
    // brandId 3 gives opros {5, "Hi", 3, null, null, 0}.
    return "opros {" + id + ", \"" + message + "\", " + brandId + ", " + brandName + ", " + posAddress
        + ", " + showTime + "}";
  }

  public String getPosAddress()
  {
    return posAddress;
  }

  public void setPosAddress(String posAdress)
  {
    this.posAddress = posAdress;
  }
}
