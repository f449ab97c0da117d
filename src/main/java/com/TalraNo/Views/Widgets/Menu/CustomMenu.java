/*
 * Builds a pop-up panel of text items inside a host RelativeLayout that the caller passes in, and
 * shows or hides it by switching the host's visibility rather than its own. The constructor adds
 * the panel and a right-aligned button image to that host, with the panel placed just below the
 * button. A tap on the button or on the host hides everything. Items go into a vertical white
 * wrapper, each given a minimum width from the widest text seen so far, and each MenuItem keeps a
 * reference back so it can hide the menu after a tap. toggle acts once per onMenuKeyUp, which
 * re-arms it.
 */
package com.TalraNo.Views.Widgets.Menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.TalraNo.Common.Utils;
import com.TalraNo.R;

import java.util.ArrayList;

public class CustomMenu extends RelativeLayout
{
    //------------------------------------------------------------------------------------------------------------------------
    // STATIC
    //------------------------------------------------------------------------------------------------------------------------
    private static final String TAG = "CustomMenu(!@#)";

    //------------------------------------------------------------------------------------------------------------------------
    // PROPERTIES
    //------------------------------------------------------------------------------------------------------------------------

    private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
    /**
     * Anchor image at the top right of the host; it lives in the host, not in this panel, so it
     * hides along with the menu.
     */
    private ImageView activeMenuButton;
    /**
     * Decoded in initActiveMenuButton; init reads its height, so that method has to run before the
     * panel's margin is set.
     */
    private Bitmap activeMenuButtonBitmap;
    private RelativeLayout menuLayout;
    /**
     * Vertical container with a white background that holds the MenuItem views; the panel around
     * it only carries the shadow background.
     */
    private LinearLayout contentWrapper;
    /**
     * Widest item width in pixels so far (text plus both side paddings); it only ever grows.
     */
    private int minWidth;
    /**
     * Set by toggle and cleared only by onMenuKeyUp, so further toggle calls between key releases
     * do nothing.
     */
    private boolean toggleLocked;

    //------------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //------------------------------------------------------------------------------------------------------------------------
    public CustomMenu(Context context, RelativeLayout menuLayout)
    {
        super(context);
        this.menuLayout = menuLayout;
        // Runs after menuLayout is assigned, because init adds views to it and sets its click
        // listener.
        init();
    }

    //------------------------------------------------------------------------------------------------------------------------
    // METHODS
    //------------------------------------------------------------------------------------------------------------------------
    private void initActiveMenuButton()
    {
        // init active menu button

        // create
        activeMenuButton = new ImageView(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Aligned right like the panel, so the panel's top margin drops it directly under this
        // button.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        activeMenuButton.setLayoutParams(layoutParams);

        // load bitmap
        activeMenuButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.active_menu_button);

        // apply image
        activeMenuButton.setImageBitmap(activeMenuButtonBitmap);
    }

    private void init()
    {
        //----------------------------------------------------------------------
        // init active menu button
        //----------------------------------------------------------------------
        initActiveMenuButton();
        // Tapping the button hides the host, and with it both the button and the panel.
        activeMenuButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hide();
            }
        });

        //----------------------------------------------------------------------
        // init menu
        //----------------------------------------------------------------------
        RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The top margin equals the button bitmap's pixel height, e.g. a 60px tall image puts the
        // panel's top edge 60px below the host's top.
        menuLayoutParams.setMargins(0, activeMenuButtonBitmap.getHeight(), 0, 0);
        setLayoutParams(menuLayoutParams);
        setBackgroundResource(R.drawable.menu_shadow);

        //----------------------------------------------------------------------
        // init content wrapper
        //----------------------------------------------------------------------
        RelativeLayout.LayoutParams wrapperLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentWrapper = new LinearLayout(getContext());
        contentWrapper.setLayoutParams(wrapperLayoutParams);
        // 10dp of padding on every side frames the items in the wrapper's white.
        int padding = (int) Utils.convertDpToPixel(10F);
        contentWrapper.setPadding(padding,padding,padding,padding);
        contentWrapper.setBackgroundColor(0xFFFFFFFF);
        contentWrapper.setOrientation(LinearLayout.VERTICAL);
        addView(contentWrapper);

        //----------------------------------------------------------------------
        // add views to menu layout
        //----------------------------------------------------------------------
        menuLayout.addView(this);
        // Added after the panel, so the RelativeLayout draws the button on top of it.
        menuLayout.addView(activeMenuButton);

        //---------------------------------------------------------------
        // Configure clickable menu layout
        //---------------------------------------------------------------
        menuLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any tap that reaches the host itself also closes the menu.
                hide();
            }
        });
    }

    /**
     * Visibility lives on the host, so the panel and button appear and vanish together.
     */
    public void show()
    {
        menuLayout.setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Flips visibility at most once until onMenuKeyUp clears the lock, e.g. two toggle calls with
     * no onMenuKeyUp between them show a hidden menu once and leave it shown.
     */
    public void toggle()
    {
        if(!toggleLocked)
        {
            toggleLocked = true;
            if(isVisible()) hide();
            else show();
        }
    }

    /**
     * Reads the host, not this view, matching how show and hide change state.
     */
    public boolean isVisible()
    {
        return menuLayout.getVisibility() == View.VISIBLE;
    }

    //------------------------------------------------------------------------------------------------------------------------
    // ACTIONS
    //------------------------------------------------------------------------------------------------------------------------
    public void onMenuKeyUp()
    {
        // Re-arms toggle for its next call.
        toggleLocked = false;
    }

    public void addMenuItem(MenuItem menuItem)
    {
        // measure item's width
        Rect bounds = new Rect();
        Paint textPaint = menuItem.getPaint();
        String text = menuItem.getText().toString();
        // Pixel width of the item's text drawn with the item's own paint, whose font and size the
        // MenuItem constructor has already set.
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // set new minWidth - because of equal item's width
        int width = (int) (bounds.width() + Utils.convertDpToPixel(MenuItem.LEFT_PADDING_DIP * 2));
        // The candidate adds both side paddings, e.g. text bounds of 120px plus
        // convertDpToPixel(32) giving 64px makes 184px; minWidth keeps the largest candidate.
        if(width > minWidth)
        {
            minWidth = width;
        }

        // The cast holds for MenuItem, whose constructor sets LinearLayout params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuItem.getLayoutParams();

        // add top margin = 1 - because of separation lines
        if(items.size() >= 1)
        {
            // Every item after the first gets a 1dp top gap, and the wrapper's white background
            // shows through it as a separator line.
            layoutParams.setMargins(0,(int) Utils.convertDpToPixel(1),0,0);
            menuItem.setLayoutParams(layoutParams);
        }

        // set minWidth
        menuItem.setMinWidth(minWidth);

        // add item
        items.add(menuItem);
        // Earlier items keep the minWidth they had when they were added; only this item receives
        // the current value.
        contentWrapper.addView(menuItem);

        // set menu ref to item
        menuItem.setMenu(this);
    }

    /**
     * Builds a MenuItem from the title and listener, then sends it through addMenuItem for width,
     * margin and the menu link.
     */
    public void createAndAddMenuItem(String title, OnClickListener onClickListener)
    {
        // create new item
        MenuItem item = new MenuItem(getContext(),title);

        // set click listener
        item.setOnClickListener(onClickListener);

        // add item to menu
        addMenuItem(item);
    }
}
