/*
 * Measures a frame as wide as the main activity's cards tab and nearby tab together, with its
 * height taken from the parent's spec. Each child is then measured against exact specs of that
 * size. It relies on being hosted in MainActivity and on both tabs having been measured first.
 */
package com.TalraNo.Views.MainScreen.OffersAndCards;

import static com.TalraNo.Common.LogUtils.LOGD;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Views.MainScreen.MainActivity;

public class CardsDrawerFrame extends FrameLayout {

    private static final String TAG = LogUtils.makeLogTag(CardsDrawerFrame.class);

    public CardsDrawerFrame(Context context) {
        super(context);
    }

    public CardsDrawerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardsDrawerFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int origWidthMeasureSpec, final int origHeightMeasureSpec) {
        // The context is cast straight to MainActivity, so hosting this frame anywhere else throws
        // ClassCastException.
        final MainActivity mainActivity = (MainActivity) getContext();

        final View cardsTab = mainActivity.getCardsTab();
        // A tab not yet measured reports 0. Two measured tabs of 120 and 150 px give a frame 270
        // px wide.
        final int cardsTabWidth = cardsTab.getMeasuredWidth();
        final View nearbyTab = mainActivity.getNearbyTab();
        final int nearbyTabWidth = nearbyTab.getMeasuredWidth();

        final int width = cardsTabWidth + nearbyTabWidth;
        // getSize ignores the spec mode, so an UNSPECIFIED parent can give a height of 0.
        final int height = MeasureSpec.getSize(origHeightMeasureSpec);

        // The frame spans both tabs; the height comes from the parent.
        this.setMeasuredDimension(width, height);

        // Now we can set sizes for child views.
        LOGD(TAG, "Size: " + width + "; " + height);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            // measureChild subtracts the frame's padding and applies each child's layout params
            // within these exact specs. A MATCH_PARENT child therefore gets the frame size minus
            // padding.
            measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
