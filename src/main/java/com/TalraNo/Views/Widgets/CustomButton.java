/*
 * Builds a text button from a LinearLayout holding one styled TextView, and lets it be filled as a
 * FillableView whose data becomes the title. The model name, field name and first title come from
 * XML attributes. init then creates the inner view, which keeps the title and paints the default
 * and pressed colors. Touches are handled by the inner view. It calls performClick on the outer
 * layout only when a release lands inside its bounds, so clicks reach listeners set on the
 * CustomButton itself.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.Utils;
import com.TalraNo.R;

public class CustomButton extends LinearLayout implements FillableView {

    private static final int DEFAULT_BUTTON_COLOR = 0xff88bfff;
    private static final int PRESSED_BUTTON_COLOR = 0xff4d92f0;
    private static final int TITLE_COLOR = 0xffffffff;
    private static final String TAG = "CustomButton(!@#)";
    private ButtonTextView buttonTextView;
    private String title;
    private String modelName;
    private String fieldName;

    public String getTitle() {
        return buttonTextView.getTitle();
    }

    public void setTitle(String title) {
        buttonTextView.setTitle(title);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor no attributes are read and no inner view is built, so
        // buttonTextView stays null.
        if (!isInEditMode()) {
            extractAttributes(context, attrs);
            init(title);
        }
    }

    public CustomButton(Context context) {
        super(context);
        if (!isInEditMode()) {
            init("");
        }
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            extractAttributes(context, attrs);
            init(title);
        }
    }

    /**
     * This constructor has no edit-mode check, unlike the others, which is why ButtonTextView
     * guards its own font lookup.
     */
    public CustomButton(Context context, String title) {
        super(context);
        init(title);
    }

    private void init(String title) {
        buttonTextView = new ButtonTextView(getContext(), title);
        buttonTextView.setSingleLine();
        buttonTextView.setEllipsize(TextUtils.TruncateAt.END);
        // The drawable goes on the outer layout while the inner view paints its own color inside a
        // margin, so the drawable stays visible around it.
        setBackgroundResource(R.drawable.button_shadow);
        addView(buttonTextView);
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public void setData(String data) {
        setTitle(data);
    }

    private void extractAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);

        try {
            // Styleable index 2 is read as the title, 0 as the model name and 1 as the field name.
            // recycle in finally returns the array even if a read throws.
            title = attributes.getString(2);
            modelName = attributes.getString(0);
            fieldName = attributes.getString(1);
        } finally {
            attributes.recycle();
        }
    }

    private class ButtonTextView extends TextView {

        private String title;

        private String getTitle() {
            return title;
        }

        private void setTitle(String title) {
            this.title = title;
            setText(title);
        }

        public ButtonTextView(Context context, String title) {
            super(context);
            LinearLayout.LayoutParams params = new LayoutParams(-1, -1);
            int margin = (int) Utils.convertDpToPixel(2.3f);
            params.setMargins(margin, margin, margin, margin);
            setGravity(Gravity.CENTER);
            setLayoutParams(params);
            if (!isInEditMode()) {
                setTypeface(Fonts.getBoldFont());
            }
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
            int paddingTopAndBottom = (int) Utils.convertDpToPixel(9);
            int paddingLeftAndRight = (int) Utils.convertDpToPixel(14);
            setPadding(paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
            setBackgroundColor(DEFAULT_BUTTON_COLOR);
            setTextColor(TITLE_COLOR);
            setTitle(title);
        }

        private boolean pressed;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (!pressed) {
                        pressed = true;
                        // The outer field points at this same instance, so the pressed color lands
                        // on this view.
                        CustomButton.this.buttonTextView.setBackgroundColor(PRESSED_BUTTON_COLOR);
                    }
                    break;
                // ACTION_MOVE is not handled, so the pressed color stays while a finger drags off,
                // until it lifts or the gesture is cancelled.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pressed) {
                        pressed = false;
                        CustomButton.this.buttonTextView.setBackgroundColor(DEFAULT_BUTTON_COLOR);
                        // The click reaches the outer button only for a release inside this view's
                        // own coordinates. With a width of 200, a release at x=210 restores the
                        // color but does not click.
                        if (action == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() < getWidth()
                                && event.getY() >= 0 && event.getY() < getHeight()) {
                            CustomButton.this.performClick();
                        }
                    }
                    break;
            }

            return true;
        }


    }
}
