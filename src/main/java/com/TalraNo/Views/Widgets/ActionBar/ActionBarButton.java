/*
 * An image button that shows its own pressed state. A touch-down paints a solid highlight
 * background. Lifting or cancelling the touch restores the spacer drawable, and a click fires only
 * on lift.
 */
package com.TalraNo.Views.Widgets.ActionBar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.TalraNo.R;

public class ActionBarButton extends ImageView {
    private static final int TRANSITION_COLOR = Color.parseColor("#4D92F0");
    private boolean pressed;

    public ActionBarButton(Context context) {
        super(context);
    }

    public ActionBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the id that ActionBar uses to place neighbouring buttons next to this one.
     */
    public ActionBarButton(Context context, int id, int resource) {
        super(context);
        this.setImageResource(resource);
        this.setId(id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if(pressed == false && action ==MotionEvent.ACTION_DOWN) {
            pressed = true;
            ActionBarButton.this.setBackgroundColor(TRANSITION_COLOR);
        }
        else if(pressed == true && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            pressed = false;
            ActionBarButton.this.setBackgroundResource(R.drawable.spacer);
            if (action == MotionEvent.ACTION_UP)
                performClick();
        }

        // Every event is consumed, moves included, so the superclass touch handling never runs and
        // clicks come only from the performClick call above.
        return true;
    }
}
