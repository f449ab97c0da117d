/*
 * Image view that acts as a one-shot button. On touch down it swaps to the pressed image and
 * background from XML attributes, and on release it restores the defaults and fires performClick.
 * It fires at most once until rearm is called. It consumes every touch event itself, and a cancel
 * restores the look without clicking.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.TalraNo.Common.ApiBackCompatibility;
import com.TalraNo.R;

public class AnotherCustomImageButton extends ImageView {
    /**
     * True between an accepted down and the following up or cancel. It keeps a second down from
     * reapplying the pressed state.
     */
    private boolean pressed;
    /**
     * Once true, further ups only restore the look until rearm clears it.
     */
    private boolean clicked;

    private Drawable defaultImage;
    private Drawable pressedImage;
    private Drawable defaultBackground;
    private Drawable pressedBackground;

    public AnotherCustomImageButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AnotherCustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AnotherCustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Вызов этого метода приводит к тому, что для кнопки можно ещё один раз вызвать событие OnClick
     */
    public void rearm() {
        // Only clears the latch. The visual state is untouched.
        clicked = false;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // In the layout editor no attributes are read, so all four drawables stay null and the
        // view shows nothing.
        if (!isInEditMode()) {
            // The indices 0..3 assume the styleable lists default image, pressed image, default
            // background and pressed background in that order.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AnotherCustomImageButton, 0, 0);

            // A missing attribute gives resource id 0, which loadDrawable maps to null, clearing
            // that image or background.
            defaultImage = loadDrawable(a.getResourceId(0, 0));
            pressedImage = loadDrawable(a.getResourceId(1, 0));
            defaultBackground = loadDrawable(a.getResourceId(2, 0));
            pressedBackground = loadDrawable(a.getResourceId(3, 0));

            a.recycle();
        }

        setImageDrawable(defaultImage);
        ApiBackCompatibility.setBackground(this, defaultBackground);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    private Drawable loadDrawable(int resId) {
        return resId == 0 ? null : getResources().getDrawable(resId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked removes the pointer index bits, so multi-touch down and up variants are
        // not matched here.
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Событие нажатия должно появиться до события отпускания
                if (!pressed) {
                    pressed = true;
                    setImageDrawable(pressedImage);
                    ApiBackCompatibility.setBackground(this, pressedBackground);
                }
                break;
            case MotionEvent.ACTION_UP:
            // ACTION_MOVE is not handled, so sliding the finger off the view and lifting it still
            // clicks.
            case MotionEvent.ACTION_CANCEL:
                // Если кнопка до этого нажалась по обычным правилам, то отжать кнопку мы можем в любом случае
                if (pressed) {
                    pressed = false;
                    setImageDrawable(defaultImage);
                    ApiBackCompatibility.setBackground(this, defaultBackground);

                    // Событие OnClick должно появлять только по движению вверх и только один раз
                    if (action == MotionEvent.ACTION_UP && !clicked) {
                        clicked = true;
                        performClick();
                    }
                }
                break;
        }

        // Always true, so the view keeps the whole gesture and click listeners run only through
        // performClick above.
        return true;
    }
}
