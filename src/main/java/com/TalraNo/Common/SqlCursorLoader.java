/*
 * Loads a raw SQL query on a given database in the background, following the loader lifecycle.
 * onStartLoading hands back a cursor it already holds and starts a load when content changed or
 * nothing is held. loadInBackground runs the query, and deliverResult swaps the held cursor. The
 * single cursor field is the shared state, and every path that drops a cursor closes it unless it
 * is still the one held.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor for a raw SQL query in the background, like CursorLoader does for a content
 * provider. Delivered cursors are closed when replaced, cancelled or reset.
 */
public class SqlCursorLoader extends AsyncTaskLoader<Cursor> {
    protected SQLiteDatabase db;
    protected String sql;
    protected String[] selectionArgs;

    /**
     * This is the last delivered cursor. It stays open until it is replaced or the loader is
     * reset.
     */
    private Cursor cursor;

    public SqlCursorLoader(Context context, SQLiteDatabase db, String sql, String[] selectionArgs) {
        super(context);
        this.db = db;
        this.sql = sql;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = db.rawQuery(sql, selectionArgs);
        // Fills the cursor window here, off the main thread.
        result.getCount();
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        // A result that arrives after a reset has no receiver, so it is closed at once.
        if (isReset()) {
            if (data != null)
                data.close();
            return;
        }

        Cursor old = cursor;
        cursor = data;

        if (isStarted())
            super.deliverResult(data);

        // The old cursor is closed only after the new one has been delivered, so a consumer never
        // holds a closed cursor. Handing back the same cursor from onStartLoading leaves it open
        // because old equals data.
        if (old != null && old != data && !old.isClosed())
            old.close();
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null)
            deliverResult(cursor);
        // A held cursor is shown at once, and a reload still follows when the content changed.
        if (takeContentChanged() || cursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed())
            data.close();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (cursor != null && !cursor.isClosed())
            cursor.close();
        cursor = null;
    }
}
