/*
 * Wraps any Cursor and adds getters that look up a column name's index on each call and then use
 * the index-based getter.
 */
package com.TalraNo.Common;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Cursor with getters by column name. An unknown name throws IllegalArgumentException.
 */
public class ConvenienceCursor extends CursorWrapper {

    public ConvenienceCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * The name is looked up on every call, so a loop over many rows repeats the lookup each time.
     */
    public int getInt(String columnName) {
        return getInt(getColumnIndexOrThrow(columnName));
    }
}
