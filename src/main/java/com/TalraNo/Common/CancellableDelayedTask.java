/*
 * Posts a Runnable to the main thread's Handler with a delay when constructed; cancel removes it
 * if it has not run yet.
 */
package com.TalraNo.Common;

import android.os.Handler;
import android.os.Looper;

public class CancellableDelayedTask {
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;

    public CancellableDelayedTask(Runnable task, long delayMillis) {
        this.task = task;
        handler.postDelayed(task, delayMillis);
    }

    public void cancel() {
        handler.removeCallbacks(task);
    }
}
