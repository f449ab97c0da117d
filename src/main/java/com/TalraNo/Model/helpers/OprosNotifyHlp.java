/*
 * Converts survey notifications between server JSON, OprosNotify objects, ContentValues and cursor
 * rows of the OprosNotify table, and posts them as Android status-bar notifications. A typical
 * path is setFromJson into an object, then createOrUpdate to store it, then showNotifies.
 * showNotifies picks rows that are due, not yet shown and inside their allowed time of day, posts
 * one notification each, and stamps showTime so later runs skip them. deleteOld cancels the
 * notifications of rows whose updateTime is older than a cutoff and then deletes those rows.
 * showNotifies and deleteOld share one id mapping: the Android notification id is the survey id
 * plus 10.
 */
package com.TalraNo.Model.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;

import com.TalraNo.Common.AlarmPlayer;
import com.TalraNo.Common.DateUtil;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.OprosNotify;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OprosNotifyHlp {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_TXT_FUNNY = "txtFunny";
    public static final String FIELD_TXT_NEUTRAL = "txtNeutral";
    public static final String FIELD_TXT_SAD = "txtSad";
    public static final String FIELD_BRAND_ID = "brandId";
    public static final String FIELD_POS_ADDRESS = "posAddress";
    public static final String FIELD_MESSAGE_THANK = "thankYouMessage";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_URL_IMAGE = "urlImage";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_START_TIME = "startTime";
    public static final String FIELD_SHOW_TIME = "showTime";
    public static final String FIELD_UPDATE_TIME = "updateTime";

    public static final String FIELD_ALLOWED_PERIOD_FROM = "allowedPeriodFrom";
    public static final String FIELD_ALLOWED_PERIOD_TO = "allowedPeriodTo";

    /**
     * Fills dst from a server object. id, type, allowedPeriodFrom, allowedPeriodTo and startTime
     * are read without checks, so a missing one throws JSONException, while the text fields are
     * set only when present and non-null. The JSON key image feeds urlImage.
     */
    public static void setFromJson(JSONObject obj, OprosNotify dst) throws JSONException {
        dst.setId(obj.getInt("id"));
        if (hasField(obj, "txtFunny"))
            dst.setTxtFunny(obj.getString("txtFunny"));
        if (hasField(obj, "txtSad"))
            dst.setTxtSad(obj.getString("txtSad"));
        if (obj.has("brandId"))
            dst.setBrandId(obj.getInt("brandId"));
        if (hasField(obj, "posAddress"))
            dst.setPosAddress(obj.getString("posAddress"));
        // When txtNeutral is absent or null, the else branch stores the string false instead of
        // leaving the field unset.
        if (hasField(obj, "txtNeutral"))
            dst.setTxtNeutral(obj.getString("txtNeutral"));
        else
            dst.setTxtNeutral("false");

        if (hasField(obj, "thankYouMessage"))
            dst.setThankYouMessage(obj.getString("thankYouMessage"));

        if (hasField(obj, "message")){
            dst.setMessage(obj.getString("message"));
        }
        if (hasField(obj, "image")){
            dst.setUrlImage(obj.getString("image"));
        }
        dst.setType(obj.getInt("type"));
        dst.setAllowedPeriodFrom(obj.getInt("allowedPeriodFrom"));
        dst.setAllowedPeriodTo(obj.getInt("allowedPeriodTo"));
        // Scaled by 1000 to milliseconds, the unit the queries compare against
        // System.currentTimeMillis(); for example 1500 becomes 1500000.
        dst.setStartTime(obj.getLong("startTime")*1000);
    }
    public static boolean hasField(JSONObject obj, String fld){
        return obj.has(fld) && !obj.isNull(fld);
    }

    /**
     * showTime is not put here, so an update through createOrUpdate leaves a stored showTime alone
     * and a notification already shown is not shown again.
     */
    public static void setContentValue(OprosNotify src, ContentValues dst){
        dst.put(FIELD_ID, src.getId());
        dst.put(FIELD_ALLOWED_PERIOD_FROM, src.getAllowedPeriodFrom());
        dst.put(FIELD_ALLOWED_PERIOD_TO, src.getAllowedPeriodTo());
        dst.put(FIELD_MESSAGE, src.getMessage());
        dst.put(FIELD_MESSAGE_THANK, src.getThankYouMessage());
        dst.put(FIELD_START_TIME, src.getStartTime());
        dst.put(FIELD_TXT_FUNNY, src.getTxtFunny());
        dst.put(FIELD_TXT_NEUTRAL, src.getTxtNeutral());
        dst.put(FIELD_TXT_SAD, src.getTxtSad());
        dst.put(FIELD_TYPE, src.getType());
        dst.put(FIELD_URL_IMAGE,src.getUrlImage());
        dst.put(FIELD_UPDATE_TIME, src.getUpdateTime());
        dst.put(FIELD_BRAND_ID, src.getBrandId());
        dst.put(FIELD_POS_ADDRESS, src.getPosAddress());
    }
    /**
     * Expects a brandName column beside the table's own columns; loadById and showNotifies take it
     * from the Brand join, and loadAll supplies the constant 'unknown'.
     */
    public static void setFromCursor(Cursor cur, OprosNotify dst){
        dst.setId(cur.getInt(cur.getColumnIndex(FIELD_ID)));
        dst.setType(cur.getInt(cur.getColumnIndex(FIELD_TYPE)));

        dst.setStartTime(cur.getLong(cur.getColumnIndex(FIELD_START_TIME)));
        dst.setShowTime(cur.getLong(cur.getColumnIndex(FIELD_SHOW_TIME)));
        dst.setUpdateTime(cur.getLong(cur.getColumnIndex(FIELD_UPDATE_TIME)));

        dst.setAllowedPeriodFrom(cur.getInt(cur.getColumnIndex(FIELD_ALLOWED_PERIOD_FROM)));
        dst.setAllowedPeriodTo(cur.getInt(cur.getColumnIndex(FIELD_ALLOWED_PERIOD_TO)));

        dst.setMessage(cur.getString(cur.getColumnIndex(FIELD_MESSAGE)));
        dst.setThankYouMessage(cur.getString(cur.getColumnIndex(FIELD_MESSAGE_THANK)));

        dst.setUrlImage(cur.getString(cur.getColumnIndex(FIELD_URL_IMAGE)));
        dst.setTxtFunny(cur.getString(cur.getColumnIndex(FIELD_TXT_FUNNY)));
        dst.setTxtNeutral(cur.getString(cur.getColumnIndex(FIELD_TXT_NEUTRAL)));
        dst.setTxtSad(cur.getString(cur.getColumnIndex(FIELD_TXT_SAD)));

        dst.setBrandId(cur.getInt(cur.getColumnIndex(FIELD_BRAND_ID)));
        dst.setBrandName(cur.getString(cur.getColumnIndex("brandName")));
        System.out.println("OprosNotifyHlp setFromCursor " +  cur.getString(cur.getColumnIndex("brandName")));
        dst.setPosAddress(cur.getString(cur.getColumnIndex(FIELD_POS_ADDRESS)));
    }

    public static OprosNotify loadById(int idOpros){
        OprosNotify ret = null;
        Cursor cur;
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        // The inner join drops a row whose brandId matches no Brand serverId, and the startTime
        // filter hides a survey not yet due, so either case returns null.
        cur = db.rawQuery("select OprosNotify.*, " +
                        "Brand.name as brandName " +
                        "from Brand, " +
                        "OprosNotify" +
                        " where OprosNotify." + FIELD_ID + "= ? and " +
                        "OprosNotify." + FIELD_BRAND_ID + "=Brand.serverId" +
                        " and " + FIELD_START_TIME + " < ? " ,
                new String[]{String.valueOf(idOpros),
                        String.valueOf(System.currentTimeMillis())});

        if (cur != null){
            // If several rows matched, each overwrites ret and the last one is returned.
            while (cur.moveToNext()){
                ret = new OprosNotify();
                setFromCursor(cur, ret);
            }
            cur.close();
        }

        return ret;
    }
    /**
     * Writes src as an upsert on _id (update first, insert if no row changed) and returns true
     * only when the insert ran, that is, when the id was not yet stored. A null cv is replaced by
     * a fresh one; a passed cv is cleared and left holding src's values.
     */
    public static boolean createOrUpdate(OprosNotify src, ContentValues cv){

        int res;
        boolean ret = false;
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        if (cv == null)
            cv = new ContentValues();
        cv.clear();

        setContentValue(src, cv);

        res = db.updateWithOnConflict("OprosNotify",
                cv,
                FIELD_ID + " = ?",
                new String[]{String.valueOf(src.getId())},
                SQLiteDatabase.CONFLICT_REPLACE);

        if (res == 0){
            ret = true;
            db.insert("OprosNotify", null, cv);
        }

        return ret;
    }

    /**
     * Cancels the status-bar notification of every row with updateTime before time, then deletes
     * those rows; cancelling comes first because the ids are gone after the delete. loadAll has no
     * Brand join, so rows without a brand are cancelled too.
     */
    public static void deleteOld(long time){

        NotificationManager noteManager = (NotificationManager)TalraNoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<OprosNotify> lst = loadAll();
        for (OprosNotify o : lst){

            if (o.getUpdateTime() < time){
                System.out.println("OprosNotifyHlp deleteOld cancel " + o.getId());
                // Same id mapping as showNotifies: survey 5 was posted as notification 15.
                noteManager.cancel(o.getId()+10);
            }
        }

        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        db.delete("OprosNotify", FIELD_UPDATE_TIME + " < ?", new String[]{String.valueOf(time)});

        // Reloaded only to log how many rows remain.
        lst = loadAll();
        System.out.println("OprosNotifyHlp deleteOld size after delete " + lst.size());
    }
    /**
     * A nonzero showTime excludes the row from later showNotifies queries.
     */
    public static void setShowedTime(int id, long timeShow){
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(FIELD_SHOW_TIME, timeShow);
        db.update("OprosNotify", cv, FIELD_ID + "=?", new String[]{String.valueOf(id)});
    }

    public static void showNotifies(){
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();

        Cursor cur;
        // Compared with the allowed period bounds, which the query therefore treats as seconds
        // since midnight.
        long secFromMidnight =  DateUtil.getSecFromMidnight();
        String strSecFromMidnight = String.valueOf(secFromMidnight);
        // Selects rows that have a Brand, whose startTime has passed, whose showTime is 0 or null,
        // and where allowedPeriodFrom <= now < allowedPeriodTo in seconds of the day. For example,
        // from 32400 and to 64800 match at 36000 but not at 64800.
        String sql  = "select OprosNotify.*, " +
                "Brand.name as brandName " +
                "from Brand, " +
                "OprosNotify" +
                " where OprosNotify." + FIELD_BRAND_ID + "=Brand.serverId" +
                " and " + FIELD_START_TIME + " < ? and " +
                "(OprosNotify." + FIELD_SHOW_TIME + " =0 or OprosNotify." + FIELD_SHOW_TIME + " is null) and " +
                " (OprosNotify." + FIELD_ALLOWED_PERIOD_FROM + " <= ? and " +
                " OprosNotify." + FIELD_ALLOWED_PERIOD_TO + ">?) ";

        cur = db.rawQuery(sql,
                new String[]{
                String.valueOf(System.currentTimeMillis()),
                        strSecFromMidnight,
                        strSecFromMidnight});

        ArrayList<OprosNotify> lst = new ArrayList<OprosNotify>();

        if (cur != null){
            while (cur.moveToNext()){
                OprosNotify o = new OprosNotify();
                setFromCursor(cur, o);
                lst.add(o);
                System.out.println("OprosNotifyHlp showNotifies while " + o);
            }
            cur.close();
        }

        // Nothing is due, so no notification is posted and no alarm plays.
        if (lst.size() == 0)
            return;

        // One timestamp serves as the notification time and as the showTime stored for every row
        // of this batch.
        long curTime = System.currentTimeMillis();

        NotificationManager noteManager = (NotificationManager)
                TalraNoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        for (OprosNotify o : lst) {
            int idNotify = o.getId()+10;

            Notification notification = newNotification(o.getId(), o.getMessage(), idNotify, curTime, o.getBrandName());

            noteManager.notify(idNotify, notification);
            // Stamped right after posting so the next call's showTime filter skips this row.
            setShowedTime(o.getId(), curTime);
        }

        // The alarm plays once per batch, not once per notification.
        if (lst.size() > 0 )
            AlarmPlayer.getInstance().alarm();
    }
    /**
     * Returns every stored row whose startTime has passed, without the Brand join; brandName is
     * the constant 'unknown' so setFromCursor can read it.
     */
    public static List<OprosNotify> loadAll(){
        ArrayList<OprosNotify> lst = new ArrayList<OprosNotify>();
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        Cursor cur = db.rawQuery("select OprosNotify.*, 'unknown' as brandName" +
                " from  OprosNotify" +
                " where  " + FIELD_START_TIME + " < ? " ,
                new String[]{String.valueOf(System.currentTimeMillis())});
        if (cur != null){
            System.out.println("OprosNotifyHlp showNotifies cur rows " + cur.getCount());
            while (cur.moveToNext()){
                OprosNotify o = new OprosNotify();
                setFromCursor(cur, o);
                lst.add(o);
            }
            cur.close();
        }
        return lst;
    }

    public static Notification newNotification(int idOpros,
                                               String promoTitle,
                                               int androidIdNotification,
                                               long timems,
                                               String brandName) {
        int resNotifyLogo = R.drawable.ic_notify_small;

        Context appContext = TalraNoApplication.getInstance();
        Intent intent = new Intent("OprosActivity.ACTION_SHOW_OPROS_NOTIFY");

        intent.putExtra("OprosActivity.PARAM_ID_OPROS_NOTIFY", idOpros);
        intent.putExtra("OfferActivity.NOTIFY_ID", androidIdNotification);

        // The notification id doubles as the request code, so each survey gets its own pending
        // intent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same code so its extras
        // are current.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
                androidIdNotification,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String text = brandName + ": " + promoTitle;


        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(appContext)
                .setContentTitle("SkyCard \u043e\u043f\u0440\u043e\u0441")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(resNotifyLogo);



        notifyBuilder.setWhen(timems+3);
        Notification notification =  notifyBuilder.getNotification();

        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;


    }

}
