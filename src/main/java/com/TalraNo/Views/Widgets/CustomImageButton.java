/*
 * Image button that swaps between two bitmaps, loaded from XML resource attributes, while it is
 * pressed, and clicks on release. init decodes both bitmaps and shows the default one.
 * onTouchEvent then toggles between them using a pressed flag.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.TalraNo.Common.Utils;
import com.TalraNo.R;

public class CustomImageButton extends ImageView {

    private Bitmap defaultBitmap;
    private Bitmap pressedBitmap;
    private boolean pressed;

    /**
     * This constructor skips init, so no bitmaps are loaded and touches set a null image.
     */
    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        init(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void extractAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomImageButton, 0, 0);

        try {
            // Index 0 supplies the default image and index 1 the pressed one, each decoded to a
            // bitmap once here.
            defaultBitmap = BitmapFactory.decodeResource(getResources(), attributes.getResourceId(0, 0));
            pressedBitmap = BitmapFactory.decodeResource(getResources(), attributes.getResourceId(1, 0));
        } finally {
            attributes.recycle();
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor nothing is decoded, and the default bitmap set below is null.
        if (!isInEditMode()) {
            extractAttributes(context, attrs);
        }

        setImageBitmap(defaultBitmap);
    }

    /**
     * Every event is consumed. Release or cancel after a press restores the default bitmap; only a
     * release clicks once.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!pressed) {
                    pressed = true;
                    setImageBitmap(pressedBitmap);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                    setImageBitmap(defaultBitmap);
                    // No bounds check is made, so a release outside the view still clicks.
                    if (action == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public int getBaseline() {
        // Half the measured height is taken by integer division, then Utils.convertDpToPixel(10)
        // is added. If that returned 20.0, a 101-pixel-high view would give 50 + 20 = 70.
        return (int) (getMeasuredHeight() / 2 + Utils.convertDpToPixel(10));
    }
}
