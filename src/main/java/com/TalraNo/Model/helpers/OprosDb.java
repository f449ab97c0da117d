/*
 * Keeps a local table of surveys tied to offers and cards. Rows arrive as JSON and are upserted by
 * id. An offer's first unused survey is read back, and it is later flagged as used, or all of the
 * offer's rows are removed. createOrUpdateFromJson works on a database passed in by the caller,
 * while the other methods take the writable database from the shared helper. A row enters with its
 * used flag false and drops out of the offer lookup once setOprosUsed sets it to 1.
 */
package com.TalraNo.Model.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Opros;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class OprosDb {

    public static final String TABLE_NAME = "Opros";
    public static final String COL_ID = "_id";
    public static final String COL_ID_OFFER_SERVER = "idOfferServer";
    public static final String COL_ID_CARD_SERVER = "idCardServer";

    public static final String COL_TXT_BUTTON1 = "txtButton1";
    public static final String COL_TXT_BUTTON2 = "txtButton2";
    public static final String COL_TXT_BUTTON3 = "txtButton3";
    public static final String COL_CONTENT = "content";
    /**
     * Holds 0 or 1. Only the insert branch and setOprosUsed write it, so re-syncing an existing
     * row from JSON keeps its current value.
     */
    public static final String COL_IS_USED  = "isUsed";

    public static void createOrUpdateFromJson(SQLiteDatabase database, JSONObject oprosJson, ContentValues contentValues)
            throws JSONException, SQLException
    {
        int res;
        // The caller's ContentValues is reused across rows, so it is cleared first; otherwise a
        // field from an earlier JSON object that is absent here would be written into this row.
        contentValues.clear();
        contentValues.put(COL_ID, oprosJson.getString("id"));

        if (oprosJson.has(COL_ID_OFFER_SERVER) && !oprosJson.isNull(COL_ID_OFFER_SERVER))
            contentValues.put(COL_ID_OFFER_SERVER, oprosJson.getString(COL_ID_OFFER_SERVER));

        if (oprosJson.has(COL_ID_CARD_SERVER) && !oprosJson.isNull(COL_ID_CARD_SERVER))
            contentValues.put(COL_ID_CARD_SERVER, oprosJson.getString(COL_ID_CARD_SERVER));


        tryPutString(oprosJson, "txtButton1", COL_TXT_BUTTON1, contentValues);
        tryPutString(oprosJson, "txtButton2", COL_TXT_BUTTON2, contentValues);
        tryPutString(oprosJson, "txtButton3", COL_TXT_BUTTON3, contentValues);

        tryPutString(oprosJson, COL_CONTENT, COL_CONTENT, contentValues);


        // Updates only the columns put above, matching on the JSON id, and returns how many rows
        // changed; an existing row with id 7 gives 1 and skips the insert.
        res = database.updateWithOnConflict(TABLE_NAME,
                contentValues,
                COL_ID + " = ?",
                new String[]{contentValues.getAsString(COL_ID)},
                SQLiteDatabase.CONFLICT_REPLACE);

        // No row had this id, so it is new: it is inserted with isUsed false so that
        // loadOprosForOffer can return it.
        if (res == 0) {
            contentValues.put(COL_IS_USED, false);
            database.insert(TABLE_NAME, null, contentValues);
        }
    }
    /**
     * Copies a string only when the key exists and is not JSON null; a skipped key leaves the
     * column out, so an update keeps the value already stored.
     */
    protected static void tryPutString(JSONObject jsonObj, String keyJson, String keyCv, ContentValues cv)
            throws JSONException
    {

        if (jsonObj.has(keyJson) && !jsonObj.isNull(keyJson))
            cv.put(keyCv, jsonObj.getString(keyJson));
    }

    public static Opros loadOprosForOffer(int idOffer){
        Opros ret = null;
        Cursor cur;
        SQLiteDatabase database = HelperFactory.getHelper().getWritableDatabase();

        // Only rows whose isUsed is false match; a new row is stored with isUsed false.
        cur = database.rawQuery("select * from " + TABLE_NAME + " where " + COL_ID_OFFER_SERVER + " = ? and (not " + COL_IS_USED + ")",
                new String[]{String.valueOf(idOffer)});

        if (cur != null){
            // The break stops after the first matching row, so at most one survey is returned, and
            // null when none matches.
            while (cur.moveToNext()){
                ret = new Opros();
                ret.setId(cur.getInt(cur.getColumnIndex(COL_ID)));
                ret.setContent(cur.getString(cur.getColumnIndex(COL_CONTENT)));
                ret.setTxtButton1(cur.getString(cur.getColumnIndex(COL_TXT_BUTTON1)));
                ret.setTxtButton2(cur.getString(cur.getColumnIndex(COL_TXT_BUTTON2)));
                ret.setTxtButton3(cur.getString(cur.getColumnIndex(COL_TXT_BUTTON3)));
                break;
            }
            cur.close();
        }
        return ret;
    }


    public static void setOprosUsed(Opros opros){
        SQLiteDatabase database = HelperFactory.getHelper().getWritableDatabase();
        database.execSQL("update " + TABLE_NAME + " set " + COL_IS_USED + "=1 where " + COL_ID + " = ?",
                new Object[]{String.valueOf(opros.getId())});
    }
    /**
     * Runs the update on an AsyncTask background thread and returns at once, so a
     * loadOprosForOffer call made right after may still return this survey.
     */
    public static void setOprosUsedAsync(final Opros opros){
        AsyncTask<Void, Void, Void> asyTask = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                setOprosUsed(opros);
                return null;
            }
        };
        asyTask.execute();

    }


    /**
     * Deletes every row of the offer, used or not.
     */
    public static void delOprosesOfOffer(int idOffer){
        SQLiteDatabase database = HelperFactory.getHelper().getWritableDatabase();
        database.delete(TABLE_NAME, COL_ID_OFFER_SERVER + "=?",
                new String[]{String.valueOf(idOffer)});
    }
}
