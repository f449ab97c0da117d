/*
 * ImageView that remembers the one drawable it last reported as shown. On every image change it
 * tells the new drawable that it is displayed and the previous one that it is not. Detaching from
 * the window sets no image, which releases the shown drawable. Only RecyclingBitmapDrawable and
 * ReusingBitmapDrawable react to these calls; other drawables pass through unnoticed.
 */
package com.TalraNo.ImageProcessor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells RecyclingBitmapDrawable and ReusingBitmapDrawable when it starts and stops
 * showing them, so their bitmaps are released only when no view needs them.
 */
public class RecyclingImageView extends ImageView {
    /**
     * The drawable last reported as shown. No initializer: the super constructor may already set
     * it from the XML source.
     */
    private Drawable shownDrawable;

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the drawable so it learns it is no longer shown.
        setImageDrawable(null);

        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // The new one is marked first, so setting the same drawable again never releases it.
        notifyDrawable(drawable, true);
        // Setting drawable A twice raises its display count to 2, then lowers it back to 1, so A
        // stays counted as shown.
        notifyDrawable(shownDrawable, false);
        shownDrawable = drawable;
    }

    /**
     * A resource image does not pass through setImageDrawable, so the shown one is released here.
     */
    @Override
    public void setImageResource(int resId) {
        // The super call is made before the release, so the old drawable is no longer set on the
        // view when it learns it is not displayed.
        super.setImageResource(resId);

        notifyDrawable(shownDrawable, false);
        shownDrawable = null;
    }

    /**
     * A null drawable or any other drawable type is ignored.
     */
    private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        } else if (drawable instanceof ReusingBitmapDrawable) {
            ((ReusingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        }
    }
}
