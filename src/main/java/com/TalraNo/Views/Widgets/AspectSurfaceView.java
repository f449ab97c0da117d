/*
 * SurfaceView whose ratio is set at runtime through setAspect. onMeasure picks the side that lets
 * the ratio cover the offered area, so one dimension may exceed what was offered. Aspect 0
 * restores normal measuring.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AspectSurfaceView extends SurfaceView {

    private float aspect;

    public AspectSurfaceView(Context context) {
        super(context);
    }

    public AspectSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspect == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

            // An offered height of 0 makes this infinite, and the width branch is taken.
            final float availableAspect = (float) availableWidth / (float) availableHeight;
            if (availableAspect > aspect) {
                // освободито достаточно места по ширине, выбираем ее в качестве базового значения
                final int newWidth = availableWidth;
                final int newHeight = (int) ((float) newWidth / aspect);

                setMeasuredDimension(newWidth, newHeight);
            } else {
                // не хватает ширины, используем в качестве базового значения высоту
                final int newHeight = availableHeight;
                // Example: 600×800 offered with aspect 1.0. The ratio 0.75 is not greater, so
                // height 800 gives width 800, which is wider than offered.
                final int newWidth = (int) ((float) newHeight * aspect);

                setMeasuredDimension(newWidth, newHeight);
            }
        }
    }
}
