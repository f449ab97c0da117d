package com.TalraNo.Common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 *  Repeats the task callable until it returns true. When the instance is created, the first
 *  execution of the task happens in the calling thread.
 */
public class CancellableRepeatingTask {
    private static final String TAG = LogUtils.makeLogTag(CancellableRepeatingTask.class);
    private Handler handler = new Handler(Looper.getMainLooper());
    private Callable<Boolean> task;
    private long delayMillis;
    /**
     * Runs on the main thread and reposts itself for as long as call() returns false.
     */
    private Runnable repeatingTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.LOGD(TAG, "repeatingTask");
            try {
                if (!task.call()) {
                    handler.postDelayed(this, delayMillis);
                }
            } catch (Exception e) {
                // The checked exception is rethrown with only its message; the original cause is
                // not attached.
                throw new RuntimeException("Exception: " + e.getMessage());
            }
        }
    };
    /**
     *
     * @param delayMillis first execution does not have delay
     */
    public CancellableRepeatingTask(Callable<Boolean> task, long delayMillis) {
        this.task = task;
        this.delayMillis = delayMillis;
        try {
            // The first call runs synchronously on the constructing thread. If it already returns
            // true, nothing is posted.
            if (!task.call()) {
                handler.postDelayed(repeatingTask, delayMillis);
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception: " + e.getMessage());
        }
    }

    public void cancel() {
        // Removes the pending repeat, so no further calls are made.
        handler.removeCallbacks(repeatingTask);
    }
}
