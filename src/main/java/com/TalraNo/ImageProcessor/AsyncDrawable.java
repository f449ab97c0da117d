package com.TalraNo.ImageProcessor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * A placeholder Drawable that keeps a weak reference to the
 * background task that is processing the work.
 */
public class AsyncDrawable extends BitmapDrawable {
    /**
     * Weak, so the placeholder does not keep a finished or abandoned task alive.
     */
    private final WeakReference<ImageProcessor.BitmapWorkerTask> bitmapWorkerTaskReference;

    public AsyncDrawable(Resources res, Bitmap bitmap,
                         ImageProcessor.BitmapWorkerTask bitmapWorkerTask) {
        super(res, bitmap);
        bitmapWorkerTaskReference =
                new WeakReference<>(bitmapWorkerTask);
    }

    /**
     * Returns null once the task has been garbage-collected.
     */
    public ImageProcessor.BitmapWorkerTask getBitmapWorkerTask() {
        return bitmapWorkerTaskReference.get();
    }
}
