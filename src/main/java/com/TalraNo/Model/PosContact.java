/*
 * Stores the contact entries of a point of sale, such as URLs, phone numbers and e-mail addresses,
 * in the PosContact table. ORMLite maps the fields for reading, and two static helpers work on raw
 * SQLite. deleteContactsOfPos clears every contact of one pos. createAndSaveMultipleFromJson
 * writes a JSON array of contacts with hand-built multi-row INSERT statements. The insert never
 * removes existing rows, so replacing a pos's contacts needs the delete first.
 */
package com.TalraNo.Model;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = PosContact.TABLE_NAME)
public class PosContact {
    public static final String TABLE_NAME = "PosContact";
    public static final String ID_FIELD_NAME = "_id";
    public static final String POS_ID_COLUMN_NAME = "posId";
    public static final String TYPE_COLUMN_NAME = "type";
    public static final String NAME_COLUMN_NAME = "name";
    public static final String VALUE_COLUMN_NAME = "value";

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int id;

    @DatabaseField(columnName = POS_ID_COLUMN_NAME, foreign = true, foreignAutoRefresh = true)
    private Pos pos;

    @DatabaseField
    private String value;

    /**
     * Persisted by ORMLite as the constant's name by default, while the bulk insert writes the
     * JSON "type" string as it comes, so that string has to match URL, PHONE or E_MAIL for reads
     * to map it back.
     */
    @DatabaseField
    private Type type;

    @DatabaseField
    private String name;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Pos getPos() {
        return pos;
    }

    public void setPos(Pos pos) {
        this.pos = pos;
    }

    public static void deleteContactsOfPos(int posId) throws java.sql.SQLException {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        db.delete(
                PosContact.TABLE_NAME, PosContact.POS_ID_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(posId)});
    }

    /**
     * Builds INSERT INTO ... SELECT ... UNION SELECT ... statements holding up to 500 contacts
     * each. For example, 1200 contacts run three statements of 500, 500 and 200 rows, and an empty
     * array runs none. Each element must have "value" and "type", or getString throws
     * JSONException; "name" is optional. UNION, unlike UNION ALL, drops identical rows, so a
     * contact repeated within one batch is stored once. The string values go through
     * sqlEscapeString, which quotes them as SQL literals.
     */
    public static void createAndSaveMultipleFromJson(int posId, JSONArray json) throws java.sql.SQLException, JSONException {
        SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
        StringBuilder stringBuilder = new StringBuilder();
        JSONObject curObject;
        for (int i = 0; i < json.length(); i++) {
            curObject = json.getJSONObject(i);

            // Rows are inserted in batches of 500 per statement
            if ((i % 500) == 0) {
                // At i = 500, 1000 and so on, the statement built for the previous batch runs
                // before the builder is reset. At i = 0 there is nothing to run yet.
                if (i != 0) {
                    db.execSQL(stringBuilder.toString());
                }
                if (stringBuilder.length() > 0) {
                    stringBuilder.replace(0, stringBuilder.length(), "");
                }
                stringBuilder.append("INSERT INTO ").append(PosContact.TABLE_NAME).
                        append(" (").
                        append(PosContact.POS_ID_COLUMN_NAME).append(", ").
                        append(PosContact.VALUE_COLUMN_NAME).append(", ").
                        append(PosContact.TYPE_COLUMN_NAME).append(", ").
                        append(PosContact.NAME_COLUMN_NAME).
                        append(") ");
            } else {
                stringBuilder.append(" UNION ");
            }

            stringBuilder.append("SELECT ").
                    append(posId).append(" AS ").append(PosContact.POS_ID_COLUMN_NAME).append(",").
                    append(DatabaseUtils.sqlEscapeString(curObject.getString("value"))).append(" AS ").append(PosContact.VALUE_COLUMN_NAME).append(",").
                    append(DatabaseUtils.sqlEscapeString(curObject.getString("type"))).append(" AS ").append(PosContact.TYPE_COLUMN_NAME).append(",");
            // A missing or empty name is written as the literal '' rather than as SQL NULL.
            String name = Utils.apiNullStringToEmptyString(curObject.optString("name", null));
            if (!StringUtils.isEmpty(name)) {
                stringBuilder.append(DatabaseUtils.sqlEscapeString(name)).append(" AS ").append(PosContact.NAME_COLUMN_NAME);
            } else {
                stringBuilder.append("''").append(" AS ").append(PosContact.NAME_COLUMN_NAME);
            }

        }
        // Runs the last batch, which may be partial; this is skipped only when the array was
        // empty.
        if (stringBuilder.length() > 0) {
            db.execSQL(stringBuilder.toString());
        }
    }

    public enum Type {
        URL, PHONE, E_MAIL
    }
}
