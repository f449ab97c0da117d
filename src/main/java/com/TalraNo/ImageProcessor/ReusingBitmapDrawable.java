/*
 * BitmapDrawable that adds its bitmap, at most once, to a shared set of soft references that a
 * later decode can reuse. It does so only when the bitmap is out of the memory cache and no view
 * shows it. setIsCached records the cache state, and checkState records the set and makes the
 * decision. Once the set is known, every display change runs the check again with that remembered
 * set.
 */
package com.TalraNo.ImageProcessor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.SoftReference;
import java.util.Set;

/**
 * Honeycomb and later: instead of recycling, hands the bitmap to the set of reusable bitmaps once
 * it has left the memory cache and no view shows it, so a later decode can use it as inBitmap.
 * ImageProcessor puts every new one into the memory cache and reports only its eviction.
 */
public class ReusingBitmapDrawable extends BitmapDrawable {
    private boolean isCached = true;
    private int displayRefCount = 0;
    /**
     * Set once the bitmap has been added, so the bitmap is never offered twice even if the counts
     * rise and fall again.
     */
    private boolean offered;

    /**
     * Known from the eviction on; until then the bitmap cannot be offered.
     */
    private Set<SoftReference<Bitmap>> reusableBitmaps;

    public ReusingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Called by RecyclingImageView when it starts or stops showing this drawable.
     */
    public void setIsDisplayed(boolean isDisplayed) {
        Set<SoftReference<Bitmap>> set;
        synchronized (this) {
            displayRefCount += isDisplayed ? 1 : -1;
            set = reusableBitmaps;
        }
        // The set is read under the lock but checked outside it, because checkState takes the lock
        // itself.
        if (set != null)
            checkState(set);
    }

    public synchronized void setIsCached(boolean isCached) {
        this.isCached = isCached;
    }

    /**
     * Adds the bitmap to reusableBitmaps when neither the cache nor a view holds it any more.
     */
    public void checkState(Set<SoftReference<Bitmap>> reusableBitmaps) {
        Bitmap bitmap;
        synchronized (this) {
            this.reusableBitmaps = reusableBitmaps;
            bitmap = getBitmap();
            // Immutable bitmaps are never offered, because a decode can reuse only a mutable
            // bitmap as inBitmap.
            if (offered || isCached || displayRefCount > 0 || bitmap == null || bitmap.isRecycled() || !bitmap.isMutable())
                return;
            offered = true;
        }
        // The add happens outside the drawable's lock, so that lock is not held while the shared
        // set is touched.
        reusableBitmaps.add(new SoftReference<>(bitmap));
    }
}
