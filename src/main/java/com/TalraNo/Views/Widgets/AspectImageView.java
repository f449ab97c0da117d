/*
 * RecyclingImageView that, when an aspect attribute is set, sizes itself to that width-to-height
 * ratio. It takes the full offered width and shrinks both sides if the derived height exceeds the
 * offered height. With no aspect it measures like its parent class.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.TalraNo.ImageProcessor.RecyclingImageView;
import com.TalraNo.R;

public class AspectImageView extends RecyclingImageView {

    /**
     * Width divided by height. 0, the default, means no ratio is enforced.
     */
    private float aspect;

    /**
     * Reads no attributes, so the view keeps aspect 0.
     */
    public AspectImageView(Context context) {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        extractAttributes(context, attrs);
    }

    public AspectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        extractAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspect == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Only the sizes are used. The measure-spec modes are ignored.
            final int widthSpecification = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSpecification = MeasureSpec.getSize(heightMeasureSpec);

            int width = widthSpecification;
            // Example: width 300 and aspect 1.5 give height 200. With an offered height of 150 the
            // cap applies, giving height 150 and width 225. An offered height of 0 disables the
            // cap.
            int height = (int) (widthSpecification / aspect);
            if (heightSpecification > 0 && height > heightSpecification) {
                height = heightSpecification;
                width = (int) (heightSpecification * aspect);
            }

            setMeasuredDimension(width, height);
        }
    }

    private void extractAttributes(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectImageView);
            // Iterates only the attributes actually present in XML. An absent aspect leaves 0.
            final int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                final int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.AspectImageView_aspect:
                        aspect = a.getFloat(attr, 0);

                        break;
                }
            }
            a.recycle();
        }
    }
}
