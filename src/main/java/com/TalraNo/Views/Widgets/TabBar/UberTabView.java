/*
 * Implements a single tab label for UberTabBar that owns its two shadow images and turns touches
 * into selections on the bar. The title constructor sets size, font and height and creates both
 * shadow images, which the bar places into its shadow rows through the two layout setters. After
 * that the bar toggles those images and the tab's colours. Touch handling needs tabBar set, which
 * UberTabBar.addTab does.
 */
package com.TalraNo.Views.Widgets.TabBar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.Utils;
import com.TalraNo.R;

public class UberTabView extends TextView
{
    //------------------------------------------------------------------------------------------------------------------------
    // STATIC
    //------------------------------------------------------------------------------------------------------------------------
    private static final String TAG = "UberTabView";

    //------------------------------------------------------------------------------------------------------------------------
    // PROPERTIES
    //------------------------------------------------------------------------------------------------------------------------
    private LinearLayout rightShadowLayout, leftShadowLayout;
    private ImageView leftShadowImageView, rightShadowImageView;
    private UberTabBar tabBar;
    /**
     * When false, touches are still consumed but cause no colour change or selection.
     */
    private boolean userInteractionEnabled = true;

    //------------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //------------------------------------------------------------------------------------------------------------------------
    public UberTabView(Context context)
    {
        this(context, null);
    }

    public UberTabView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public UberTabView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor creates the shadow images; tabs built with the others have none for
     * the bar to add or toggle.
     */
    public UberTabView(Context context, String title, int width, int height, float weight)
    {
        // call standard constructor
        this(context,null,0);

        // configure layout params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, weight);

        // configure text
        setText(title);

        // set layout params
        setLayoutParams(layoutParams);

        // set gravity
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // init left shadow
        leftShadowImageView = new ImageView(getContext());
        leftShadowImageView.setImageResource(R.drawable.left_shadow);
        // FIT_XY stretches the shadow to whatever size its row gives it.
        leftShadowImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Starts hidden; UberTabBar shows it only beside unselected tabs.
        leftShadowImageView.setVisibility(INVISIBLE);

        // init right shadow
        rightShadowImageView = new ImageView(context);
        rightShadowImageView.setImageResource(R.drawable.right_shadow);
        rightShadowImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        rightShadowImageView.setVisibility(INVISIBLE);

        // configure font
        setTypeface(Fonts.getBoldFont());
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23F);

        // configure height
        setHeight((int)Utils.convertDpToPixel(54F));
    }

    //------------------------------------------------------------------------------------------------------------------------
    // GETTERS & SETTERS
    //------------------------------------------------------------------------------------------------------------------------
    public void setRightShadowLayout(LinearLayout rightShadowLayout)
    {
        this.rightShadowLayout = rightShadowLayout;
        // Images join the shared row in the order tabs are added, which matches the tab order in
        // the bar.
        rightShadowLayout.addView(rightShadowImageView);
    }

    public void setLeftShadowLayout(LinearLayout leftShadowLayout)
    {
        this.leftShadowLayout = leftShadowLayout;
        leftShadowLayout.addView(leftShadowImageView);
    }

    public ImageView getLeftShadowImageView()
    {
        return leftShadowImageView;
    }

    public ImageView getRightShadowImageView()
    {
        return rightShadowImageView;
    }

    public void setTabBar(UberTabBar tabBar)
    {
        this.tabBar = tabBar;
    }

    //------------------------------------------------------------------------------------------------------------------------
    // ACTIONS
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();

        if(userInteractionEnabled)
        {
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // The pressed look uses the bar's transition colour, read at touch time so
                    // later colour changes apply.
                    setBackgroundColor(tabBar.getTransitionTabColor());
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    // Releasing or cancelling on the current tab restores its selected colour; on
                    // any other tab it selects the tab without delay, and updateShadowsAndColors
                    // repaints it, unless a delayed selection is pending, in which case selectTab
                    // does nothing.
                    if(tabBar.getCurrentTab() == this) setBackgroundColor(tabBar.getSelectedTabColor());
                    else tabBar.selectTab(this, false);
                    break;
                }
            }
        }
        // Always consumes the event, so parents don't receive it and the default TextView handling
        // doesn't run.
        return true;
    }

    public boolean isUserInteractionEnabled()
    {
        return userInteractionEnabled;
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled)
    {
        this.userInteractionEnabled = userInteractionEnabled;
    }
}
