/*
 * Provides a tappable text row for CustomMenu that draws its own pressed state and closes the menu
 * after a tap. The constructor fixes font, size, padding and colours. onTouchEvent consumes every
 * touch, tints the row while pressed, fires the click listener on release and then hides the menu
 * set through setMenu, which CustomMenu.addMenuItem supplies.
 */
package com.TalraNo.Views.Widgets.Menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.Utils;

public class MenuItem extends TextView
{
    //------------------------------------------------------------------------------------------------------------------------
    // STATIC
    //------------------------------------------------------------------------------------------------------------------------
    public static final int LEFT_PADDING_DIP = 16;
    /**
     * Paddings are in dp; CustomMenu doubles LEFT_PADDING_DIP to account for both sides when it
     * sizes items.
     */
    public static final int TOP_PADDING_DIP = 14;
    public static final int RIGHT_PADDING_DIP = 16;
    public static final int BOTTOM_PADDING_DIP = 18;
    private static final int ITEM_DEFAULT_COLOR = 0xFFC3DFFF;
    private static final int ITEM_TITLE_COLOR = 0xFF6D6E71;
    private static final int ITEM_SELECTED_COLOR = 0xFFA6C8F7;
    private static final String TAG = "MenuItem(!@#)";

    //------------------------------------------------------------------------------------------------------------------------
    // PROPERTIES
    //------------------------------------------------------------------------------------------------------------------------
    private CustomMenu menu;
    /**
     * True between an ACTION_DOWN and the next release or cancel; it stops the colour change and
     * hide from running twice and makes a release with no press do nothing.
     */
    private boolean pressed;

    //------------------------------------------------------------------------------------------------------------------------
    // GETTERS & SETTERS
    //------------------------------------------------------------------------------------------------------------------------
    public CustomMenu getMenu()
    {
        return menu;
    }

    public void setMenu(CustomMenu menu)
    {
        this.menu = menu;
    }

    //------------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------------------------------------------------------
    public MenuItem(Context context, String title)
    {
        super(context);

        // configure layout params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT width lets each row fill the wrapper, and CustomMenu casts these to
        // LinearLayout params when it sets the top margin.
        setLayoutParams(layoutParams);

        // configure font
        setTypeface(Fonts.getRegularFont());
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21F);

        // configure padding
        setPadding((int) Utils.convertDpToPixel(LEFT_PADDING_DIP), (int) Utils.convertDpToPixel(TOP_PADDING_DIP), (int) Utils.convertDpToPixel(RIGHT_PADDING_DIP), (int) Utils.convertDpToPixel(BOTTOM_PADDING_DIP));

        // configure appearance
        setBackgroundColor(ITEM_DEFAULT_COLOR);
        setTextColor(ITEM_TITLE_COLOR);
        setText(title);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // ACTIONS
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Masked so pointer-index bits don't change which case is taken.
        int action = event.getActionMasked();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Repeated downs while already pressed are ignored.
                if(!pressed)
                {
                    pressed = true;
                    setBackgroundColor(ITEM_SELECTED_COLOR);
                }
                break;
            }

            // Release and cancel both restore the colour and hide the menu; only release fires the
            // click listener.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                if(pressed)
                {
                    pressed = false;
                    setBackgroundColor(ITEM_DEFAULT_COLOR);
                    if (action == MotionEvent.ACTION_UP)
                        performClick();
                    // Needs menu set by CustomMenu.addMenuItem; an item never added to a menu has
                    // a null menu here.
                    menu.hide();
                }
                break;
            }
        }

        // original touches controller isn't needed in action listener of this view
        return true;
    }
}
