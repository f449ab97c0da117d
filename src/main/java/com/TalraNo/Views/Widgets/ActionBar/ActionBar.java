/*
 * Builds a horizontal bar that stacks three children: a logo image, a shadow strip and a
 * transparent layer that holds the buttons. Callers add buttons to a left list or a right list.
 * Each addition clears the button layer and lays out both lists again from the start. The bar's
 * height comes from the logo alone: onMeasure sizes the bar and the shadow to the logo's measured
 * height, and onLayout then places every child from the top-left corner at that height.
 */
package com.TalraNo.Views.Widgets.ActionBar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.TalraNo.R;

import java.util.ArrayList;

public class ActionBar extends RelativeLayout {
    public static final int COLOR = Color.parseColor("#88BFFF");

    private ImageView logo;
    private RelativeLayout buttonsLayout;
    private RelativeLayout shadowLayout;

    /**
     * Buttons are kept in the order they were added. The first one sits against the edge, and each
     * later one sits next to the one before it, moving inward.
     */
    private ArrayList<ActionBarButton> leftButtons = new ArrayList<ActionBarButton>();
    private ArrayList<ActionBarButton> rightButtons = new ArrayList<ActionBarButton>();

    public ActionBar(Context context) {
        super(context);
        init();
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        this.setLayoutParams(params);
        this.setBackgroundColor(COLOR);

        this.logo = new ImageView(getContext());
        this.logo.setImageResource(R.drawable.action_bar_logo);
        RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.logo.setLayoutParams(logoLayoutParams);

        this.shadowLayout = new RelativeLayout(getContext());
        this.shadowLayout.setBackgroundResource(R.drawable.action_bar_shadow);

        this.buttonsLayout = new RelativeLayout(getContext());
        this.buttonsLayout.setBackgroundColor(Color.TRANSPARENT);

        // Later children draw on top, so the buttons appear over the shadow and the shadow appears
        // over the logo.
        this.addView(this.logo);
        this.addView(this.shadowLayout);
        this.addView(this.buttonsLayout);
    }

    /**
     * Places every child itself instead of calling the superclass. Each child starts at the bar's
     * top-left corner, keeps its own measured width and takes the bar's measured height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int i = 0; i < this.getChildCount(); ++ i) {
            View childView = this.getChildAt(i);
            childView.layout(0, 0, childView.getMeasuredWidth(), this.getMeasuredHeight());
        }
    }

    /**
     * The logo is measured first because its height sets the height of the whole bar and of the
     * shadow. The shadow is forced to exactly the full width at that height, and the button layer
     * gets the parent's specs unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        this.logo.measure(widthMeasureSpec, heightMeasureSpec);
        this.buttonsLayout.measure(widthMeasureSpec, heightMeasureSpec);
        this.shadowLayout.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.logo.getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        this.setMeasuredDimension(width, this.logo.getMeasuredHeight());
    }

    public void addLeftButton(ActionBarButton button) {
        this.leftButtons.add(button);
        this.rebuildButtons();
    }

    public void addRightButton(ActionBarButton button) {
        this.rightButtons.add(button);
        this.rebuildButtons();
    }

    /**
     * Rebuilds the button layer from both lists. Example: a left list A, B, C puts A against the
     * left edge, B right of A, and C right of B. A right list X, Y puts X against the right edge
     * and Y left of X. Buttons are placed relative to each other by view id, so each button needs
     * an id, as set by the three-argument ActionBarButton constructor.
     */
    private void rebuildButtons() {
        this.buttonsLayout.removeAllViews();

        int prevId = 0;

        for(int i = 0; i < this.leftButtons.size(); ++ i) {
            ActionBarButton button = this.leftButtons.get(i);

            RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            if(i == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                button.setLayoutParams(params);
            }
            else {
                params.addRule(RelativeLayout.RIGHT_OF, prevId);
                button.setLayoutParams(params);
            }

            prevId = button.getId();
            this.buttonsLayout.addView(button);
        }

        // prevId still holds the last left button's id at this point. The first right button
        // ignores it because it uses ALIGN_PARENT_RIGHT.
        for(int i = 0; i < this.rightButtons.size(); ++ i) {
            ActionBarButton button = this.rightButtons.get(i);

            RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            if(i == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                button.setLayoutParams(params);
            }
            else {
                params.addRule(RelativeLayout.LEFT_OF, prevId);
                button.setLayoutParams(params);
            }

            prevId = button.getId();
            this.buttonsLayout.addView(button);
        }
    }

    public void hideShadow() {
        this.shadowLayout.setVisibility(GONE);
    }

    public void showShadow() {
        this.shadowLayout.setVisibility(VISIBLE);
    }
}
