/*
 * Reads and writes the questionnaire field rows in the FormField table and keeps each card's
 * formFilled flag in step with them. Rows become FormField objects through getFormFieldFromRow,
 * and saveList writes them back through getContentValuesUpdate as an update-or-insert by id.
 * updateCards reads the fields through loadFormMapById, rewrites formFilled on every card that
 * lists field ids, and then fires a cards-changed event. All methods are static and take the
 * database from HelperFactory on each call.
 */
package com.TalraNo.Model.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.FormField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FormDb {
    public static final String TABLE_NAME = "FormField";
    public static final String COL_ID = "_id";
    public static final String COL_FIXED_VALUES = "fixedValues";
    public static final String COL_IS_DEFAULT = "isDefault";
    public static final String COL_IS_REQUIRED = "isRequired";
    public static final String COL_NAME = "name";
    public static final String COL_TYPE = "type";
    public static final String COL_VALUE = "value";
    public static final String COL_PARENT_ID = "parentId";

    /**
     * загрузить все поля анкеты
     */
    public static List<FormField> loadForm() {
        // Every column of every row is read. Each row gets its own new FormField, and an empty
        // table gives an empty list.
        List<FormField> ret = new ArrayList<FormField>();
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        Cursor cur = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                FormField ff = getFormFieldFromRow(cur, null);
                ret.add(ff);
            }
            cur.close();
        }
        return ret;
    }

    /**
     * Makes the same full scan as loadForm but keys the result by id. If two rows had the same id,
     * the later one would replace the earlier in the map.
     */
    public static Map<Integer, FormField> loadFormMapById() {
        Map<Integer, FormField> ret = new HashMap<Integer, FormField>();
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        Cursor cur = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                FormField ff = getFormFieldFromRow(cur, null);
                ret.put(ff.getId(), ff);
            }
            cur.close();
        }
        return ret;
    }


    /**
     * все карты, которые зависят от полей анкеты, получат обновленное значение formFilled
     */
    public static void updateCards() {
        // The field values are loaded once, before the loop, so checking each card is a map lookup
        // and not a query.
        Map<Integer, FormField> map = loadFormMapById();
        String[] cols = new String[]{
                "_id",
                "formFilled",
                "formInsistenceType",
                "formFieldIds",
        };
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        Cursor cur = db.query("card", cols, null, null, null, null, null);
        // cv and argsCardUpdate are reused for every card. cv only ever holds formFilled, so each
        // put replaces the previous card's value.
        ContentValues cv = new ContentValues();
        String[] argsCardUpdate = new String[1];
        if (cur != null) {
            while (cur.moveToNext()) {
                String ids = cur.getString(cur.getColumnIndex("formFieldIds"));
                // Cards without a field list are skipped and keep their current formFilled.
                if (ids == null || ids.length() == 0) {
                    continue;
                }
                try {
                    JSONArray jsonIds = new JSONArray(ids);
                    // A card counts as filled only if every listed id maps to a field with a
                    // non-empty value. For example, "[3,7]" where field 3 has "a" and field 7 has
                    // "" gives false, and "[]" gives true.
                    boolean formFilled = true;
                    int jsonIdsLen = jsonIds.length();
                    for (int i = 0; i < jsonIdsLen; i++) {
                        int fieldId = jsonIds.getInt(i);
                        FormField ff = map.get(fieldId);
                        String value = ff == null ? null : ff.getValue();
                        if (value == null || value.length() == 0) {
                            formFilled = false;
                            break;
                        }
                    }
                    cv.put("formFilled", formFilled);
                    argsCardUpdate[0] = cur.getString(cur.getColumnIndex("_id"));
                    db.update("card", cv, "_id=?", argsCardUpdate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cur.close();
            // Fired once, after all cards are written, and only when the query returned a cursor.
            EventManager.getInstance().obtain(EventType.CARDS_CHANGED).fire();
        }
    }

    public static void clearAll() {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        // Passing a null where clause removes every field row.
        db.delete(TABLE_NAME, null, null);
    }

    public static void saveList(List<FormField> lst) {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        String[] args = new String[]{""};
        // All rows are written in one transaction. Any exception, including one from a null list
        // or entry, is only printed, and setTransactionSuccessful is skipped, so endTransaction
        // rolls back the whole batch.
        db.beginTransaction();
        try {
            for (FormField f : lst) {
                cv = getContentValuesUpdate(f, cv);
                args[0] = String.valueOf(f.getId());
                // Update-or-insert: the row is updated by id, and only when no row matched is the
                // id added and a new row inserted.
                if (db.update(TABLE_NAME, cv, COL_ID + "=?", args) == 0) {
                    cv.put(COL_ID, f.getId());
                    db.insert(TABLE_NAME, null, cv);
                }
                // Clearing is needed because after an insert cv still holds _id. The next field's
                // values are put into the same object.
                cv.clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    //   ---------------    private  ------------------//

    private static ContentValues getContentValuesUpdate(FormField src, ContentValues dst) {
        // A null field gives null instead of a filled ContentValues. The id is never put here,
        // because callers add it only for an insert.
        if (src == null) {
            return null;
        }
        dst = dst == null ? new ContentValues() : dst;
        dst.put(COL_FIXED_VALUES, src.getFixedValues());
        // Both flags go in as Boolean, which SQLite stores as 1 or 0. getFormFieldFromRow reads
        // them back as an int above zero.
        dst.put(COL_IS_DEFAULT, src.isDefault());
        dst.put(COL_IS_REQUIRED, src.isRequired());
        dst.put(COL_NAME, src.getName());
        dst.put(COL_TYPE, src.getType());
        dst.put(COL_VALUE, src.getValue());
        dst.put(COL_PARENT_ID, src.getParentId());
        return dst;
    }

    private static FormField getFormFieldFromRow(Cursor src, FormField dst) {
        dst = dst == null ? new FormField() : dst;
        // The mapping goes by column name, so it works for any projection. Unknown columns are
        // ignored, and absent ones leave the FormField's own defaults.
        String[] names = src.getColumnNames();
        for (String col : names) {
            switch (col) {
                case COL_FIXED_VALUES:
                    dst.setFixedValues(src.getString(src.getColumnIndex(col)));
                    break;
                case COL_ID:
                    dst.setId(src.getInt(src.getColumnIndex(col)));
                    break;
                case COL_IS_DEFAULT:
                    dst.setDefault(src.getInt(src.getColumnIndex(col)) > 0);
                    break;
                case COL_IS_REQUIRED:
                    dst.setRequired(src.getInt(src.getColumnIndex(col)) > 0);
                    break;
                case COL_NAME:
                    dst.setName(src.getString(src.getColumnIndex(col)));
                    break;
                case COL_TYPE:
                    dst.setType(src.getString(src.getColumnIndex(col)));
                    break;
                case COL_VALUE:
                    dst.setValue(src.getString(src.getColumnIndex(col)));
                    break;
                case COL_PARENT_ID:
                    dst.setParentId(src.getInt(src.getColumnIndex(col)));
                    break;
            }
        }
        return dst;
    }
}
