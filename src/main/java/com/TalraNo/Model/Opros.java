/*
 * ORMLite entity holding content text, three button labels, the server ids of an offer and a card,
 * and a used flag, keyed by an id the caller sets. The constructors fill only the text fields, so
 * the id, both server ids and the flag need their setters before saving.
 */
package com.TalraNo.Model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Opros.TABLE_NAME)
public class Opros
{
  public static final String TABLE_NAME = "Opros";
  public static final String ID_COLUMN_NAME = "_id";

  /**
   * id = true without generation, so the caller sets the id.
   */
  @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
  private int               id;

  /**
   * Columns without a columnName take the field names, such as idOfferServer here.
   */
  @DatabaseField
  private int idOfferServer; //server id

  @DatabaseField
  private int idCardServer; //server id
  
  /**
   * The column is named isUsed after the field, while the accessors are isUsed and setUsed.
   */
  @DatabaseField
  private boolean isUsed;

  @DatabaseField
  private String            txtButton1;
  @DatabaseField
  private String            txtButton2;
  @DatabaseField
  private String            txtButton3;

  @DatabaseField
  private String            content;
 
  public Opros()
  {

  }
  
  /**
   * This constructor leaves content null; the four-argument one below also sets it.
   */
  public Opros(final String txtButton1, final String txtButton2, final String txtButton3)
  {

    this.txtButton1 = txtButton1;
    this.txtButton2 = txtButton2;
    this.txtButton3 = txtButton3;
  }
 
  public Opros(final String content,final String txtButton1, final String txtButton2, final String txtButton3)
  {
    this.txtButton1 = txtButton1;
    this.txtButton2 = txtButton2;
    this.txtButton3 = txtButton3;
    this.content = content;
  }
 
  public int getId()
  {
    return id;
  }

  public void setId(final int id)
  {
    this.id = id;
  }


  public int getIdOfferServer() {
	return idOfferServer;
  }

  public void setIdOfferServer(int idOfferServer) { 
	this.idOfferServer = idOfferServer;
  }

public int getIdCardServer() {
	return idCardServer;
}

public void setIdCardServer(int idCardServer) {
	this.idCardServer = idCardServer;
}

public boolean isUsed() {
	return isUsed;
}

public void setUsed(boolean isUsed) {
	this.isUsed = isUsed;
}

public String getTxtButton1()
  {
    return txtButton1;
  }

  public void setTxtButton1(final String txtButton1)
  {
    this.txtButton1 = txtButton1;
  }

  public String getTxtButton2()
  {
    return txtButton2;
  }

  public void setTxtButton2(final String txtButton2)
  {
    this.txtButton2 = txtButton2;
  }

  public String getTxtButton3()
  {
    return txtButton3;
  }

  public void setTxtButton3(final String txtButton3)
  {
    this.txtButton3 = txtButton3;
  }

  public String getContent()
  {
    return content;
  }

  public void setContent(String content)
  {
    this.content = content;
  }

}
