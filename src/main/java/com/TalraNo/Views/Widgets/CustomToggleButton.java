/*
 * Shows one child at a time and moves to the next child each time the visible one is clicked,
 * wrapping back to the first. Children are tracked as they are added. activeButtonIndex picks
 * which one is VISIBLE while the rest are GONE.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CustomToggleButton extends RelativeLayout {

    private static final String TAG = "CustomToggleButton(!@#)";
    private ArrayList<View> buttons = new ArrayList<>();
    private int activeButtonIndex;

    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        // Only children added through this two-argument overload are tracked, and this replaces
        // any click listener they had. After advancing, performClick lets listeners on the toggle
        // itself react.
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activeButtonIndex++;
                updateButtonsVisibility();
                performClick();
            }
        });

        buttons.add(child);
        updateButtonsVisibility();
    }

    public int getActiveButtonIndex() {
        return activeButtonIndex;
    }

    public void setActiveButtonIndex(int activeButtonIndex) {
        this.activeButtonIndex = activeButtonIndex;
        updateButtonsVisibility();
    }

    private void updateButtonsVisibility() {
        // With three children, a click from index 2 makes 3, which resets to 0. A negative index
        // is not reset, so every child would be GONE.
        if (activeButtonIndex >= buttons.size()) {
            activeButtonIndex = 0;
        }

        for (int i = 0; i < buttons.size(); i++) {
            if (i == activeButtonIndex) {
                buttons.get(i).setVisibility(View.VISIBLE);
            } else {
                buttons.get(i).setVisibility(View.GONE);
            }
        }
    }
}
