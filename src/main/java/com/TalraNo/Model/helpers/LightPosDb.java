/*
 * Loads the map points linked to one entity. The link table is joined to LightPos, and each result
 * row becomes a LightPos that holds only its latitude and longitude.
 */
package com.TalraNo.Model.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.LightPos;

import java.util.LinkedList;

public class LightPosDb {

    /**
     * заполнить список точками,
     * относящимися к переданной сущности.
     */
    public static LinkedList<LightPos> getLightPosListByEntityId(int idEntity, LinkedList<LightPos> lst) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        String sql = "select * from LightPos2LightPosEntity left join LightPos on lightPosId = _id" +
                " where lightPosEntityId = ? ";
        String[] args = new String[]{String.valueOf(idEntity)};
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor != null) {
            // A list passed in is cleared and refilled, so its earlier contents are lost, and a
            // null list is replaced by a new one. If the cursor is null, the argument is returned
            // as it was passed.
            lst = lst == null ? new LinkedList<LightPos>() : lst;
            lst.clear();
            while (cursor.moveToNext()) {
                LightPos pos = getLightPosFromRow(cursor, null);
                lst.add(pos);
            }
            cursor.close();
        }
        return lst;
    }

    private static LightPos getLightPosFromRow(Cursor src, LightPos dst) {
        dst = dst == null ? new LightPos() : dst;
        String[] names = src.getColumnNames();
        // Only latitude and longitude are copied. All other joined columns, such as the link ids,
        // are skipped.
        for (String col : names) {
            switch (col) {
                case "latitude":
                    dst.setLatitude(src.getFloat(src.getColumnIndex("latitude")));
                    break;
                case "longitude":
                    dst.setLongitude(src.getFloat(src.getColumnIndex("longitude")));
                    break;
            }
        }
        return dst;
    }
}
