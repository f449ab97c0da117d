/*
 * BitmapDrawable with two reference counts, one for caches and one for views, plus a flag set on
 * first display. Every count change ends in checkState, which recycles the bitmap once both counts
 * are at or below zero and the drawable has been shown.
 */
package com.TalraNo.ImageProcessor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Counts how many caches and views hold this drawable and recycles its bitmap once none does,
 * provided it has been shown at least once. Used before Honeycomb, where bitmap memory is not
 * freed by the garbage collector soon enough.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int cacheRefCount = 0;
    private int displayRefCount = 0;
    private boolean hasBeenDisplayed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Called by RecyclingImageView when it starts or stops showing this drawable.
     */
    public void setIsDisplayed(boolean isDisplayed) {
        // The counts change under the lock, and checkState then takes the lock again, so it reads
        // the latest values of both counts.
        synchronized (this) {
            if (isDisplayed) {
                displayRefCount++;
                hasBeenDisplayed = true;
            } else {
                displayRefCount--;
            }
        }
        checkState();
    }

    /**
     * Called by the memory cache when this drawable is added to or removed from it.
     */
    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                cacheRefCount++;
            } else {
                cacheRefCount--;
            }
        }
        checkState();
    }

    private synchronized void checkState() {
        Bitmap bitmap = getBitmap();
        // hasBeenDisplayed keeps a bitmap that was cached and evicted before any view showed it.
        // For example, a cache count going 1 to 0 with a display count of 0 recycles nothing until
        // a view has displayed it once.
        if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed
                && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
