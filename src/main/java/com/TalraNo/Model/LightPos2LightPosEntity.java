/*
 * Join table linking LightPos rows to entity ids, written and cleared directly through
 * SQLiteDatabase rather than ORMLite DAOs; LightPos's nearest-card query matches the entity id
 * against card.serverId.
 */
package com.TalraNo.Model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LightPos2LightPosEntity.TABLE_NAME)
public class LightPos2LightPosEntity {
	public static final String TABLE_NAME                   = "LightPos2LightPosEntity";
	public static final String LIGHT_POS_ENTITY_ID_COLUMN_NAME      = "lightPosEntityId";
	public static final String LIGHT_POS_ID_COLUMN_NAME             = "lightPosId";

    @DatabaseField private int lightPosId;
    @DatabaseField private int lightPosEntityId;

	/**
	 * Deletes every link of the given point, whatever entity it points to.
	 */
	public static void removeRelationsForLightPos(SQLiteDatabase db, int lightPosId) {
		String where = LIGHT_POS_ID_COLUMN_NAME + " = ?";
        String[] whereArgs = new String[] {String.valueOf(lightPosId)};
        db.delete(TABLE_NAME, where, whereArgs);
	}

    /**
     * Adds one link row with a plain insert.
     */
    public static void makeRelation(SQLiteDatabase db, int lightPosId, int lightPosEntityId) {
        ContentValues values = new ContentValues();
        values.put(LIGHT_POS_ID_COLUMN_NAME, lightPosId);
        values.put(LIGHT_POS_ENTITY_ID_COLUMN_NAME, lightPosEntityId);

        db.insert(TABLE_NAME, null, values);
    }
}
