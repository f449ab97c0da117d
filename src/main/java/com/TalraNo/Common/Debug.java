/*
 * Debugging aids. runWatcher repeats a task on the main thread at a fixed period.
 * sendLogicErrorIfChangingTmpCardIdToZero reads a card's stored tmpCardId and, when a non-zero
 * value is about to become zero, reports every thread's stack through Utils.sendLogicError.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.Map;

public class Debug {

    /**
     * The task reposts itself after each run, so userTask runs once straight away and then every
     * period milliseconds on the main looper. No handle is returned for stopping it.
     */
    public static void runWatcher(Context context, final Runnable userTask, final int period) {
        final Handler handler = new Handler(context.getMainLooper());
        Runnable watcherTask = new Runnable() {
            @Override
            public void run() {
                userTask.run();
                handler.postDelayed(this, period);
            }

        };
        handler.post(watcherTask);
    }

    /**
     * Must be called before the new tmpCardId is written, because it compares against the value
     * still stored in the card row. An unknown cardId returns without reporting.
     */
    public static void sendLogicErrorIfChangingTmpCardIdToZero(
            final SQLiteDatabase sqliteDatabase,
            final int cardId, int tmpCardId) {

        String[] columns = new String[]{"tmpCardId"};
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(cardId)};
        ConvenienceCursor cursor = new ConvenienceCursor(sqliteDatabase.query("card",
                columns, selection, selectionArgs, null, null, null));
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }else {
            cursor.moveToFirst();
            int curTmpCardId = cursor.getInt("tmpCardId");
            if (curTmpCardId != 0 && tmpCardId == 0) {
                StringBuilder sb = new StringBuilder();
                // Stack traces of every live thread are collected so the report shows which code
                // path asked for the change.
                for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    sb.append("Thread ID: ").append(entry.getKey().getId()).append("\n");
                    sb.append("===\n");
                    for (StackTraceElement el : entry.getValue()) {
                        sb.append(el.toString()).append("\n");
                    }
                    sb.append("===\n");
                }
                Utils.sendLogicError("Temp card ID is setting to zero", sb.toString());
            }
            cursor.close();
        }
    }
}
