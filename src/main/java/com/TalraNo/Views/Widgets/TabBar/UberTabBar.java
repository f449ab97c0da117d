/*
 * Draws a horizontal tab strip that paints the selected tab in one colour and the rest in a
 * default colour, with a shadow image on each unselected tab's side that faces a higher-ranked
 * neighbour. A FrameLayout stacks three full-width layers: the tab views, then a left and a right
 * row into which every tab puts its own shadow image. tabs keeps left-to-right order, while
 * tabsShadowOrder ranks tabs from the selected one outward, and updateShadowsAndColors derives
 * every colour and shadow from that ranking. Tabs report taps through selectTab, and a TabListener
 * hears each completed selection.
 */
package com.TalraNo.Views.Widgets.TabBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;

public class UberTabBar extends FrameLayout
{
    //------------------------------------------------------------------------------------------------------------------------
    // PROPERTIES
    //------------------------------------------------------------------------------------------------------------------------
    private boolean animating;
    private UberTabView currentTab;

    /**
     * Tabs in the order they were added, which is also their left-to-right order in textLayout.
     */
    private ArrayList<UberTabView> tabs = new ArrayList<UberTabView>();
    /**
     * Ranking used for shadows: after selectTab it holds the selected tab, then tabs to its right
     * moving outward, then tabs to its left moving outward; e.g. for A, B, C, D, selecting B gives
     * B, C, D, A.
     */
    private LinkedList<UberTabView> tabsShadowOrder = new LinkedList<UberTabView>();

    private ShadowLinearLayout rightShadowLayout, leftShadowLayout;
    private LinearLayout textLayout;
    private boolean layoutStarted;

    // GUI PROPERTIES
    private int selectedTabColor = 0xFFFFFFFF;
    private int defaultTabColor = 0xFF88BFFF;
    private int transitionTabColor = 0xFF4D92F0;
    private int defaultTextColor = 0xFFFFFFFF;
    private int selectedTextColor = 0xFF88BFFF;
    private boolean userInteractionEnabled = true;

    // LISTENER
    private TabListener tabListener;

    //------------------------------------------------------------------------------------------------------------------------
    // GETTERS & SETTERS
    //------------------------------------------------------------------------------------------------------------------------
    public TabListener getTabListener()
    {
        return tabListener;
    }

    public void setTabListener(TabListener tabListener)
    {
        this.tabListener = tabListener;
    }

    public boolean isUserInteractionEnabled()
    {
        return userInteractionEnabled;
    }

    /**
     * Pushes the flag to tabs already added; a tab added later keeps its own flag, which starts
     * true.
     */
    public void setUserInteractionEnabled(boolean userInteractionEnabled)
    {
        for(UberTabView tab : tabs)
        {
            tab.setUserInteractionEnabled(userInteractionEnabled);
        }
        this.userInteractionEnabled = userInteractionEnabled;
    }

    public UberTabView getCurrentTab()
    {
        return currentTab;
    }

    public int getCurrentTabIndex()
    {
        // Gives -1 before any tab is added, while currentTab is still null.
        return tabs.indexOf(currentTab);
    }

    public int getSelectedTabColor()
    {
        return selectedTabColor;
    }

    public void setSelectedTabColor(int selectedTabColor)
    {
        this.selectedTabColor = selectedTabColor;
    }

    public int getSelectedTextColor()
    {
        return selectedTextColor;
    }

    public void setSelectedTextColor(int selectedTextColor)
    {
        this.selectedTextColor = selectedTextColor;
    }

    public int getDefaultTabColor()
    {
        return defaultTabColor;
    }

    public void setDefaultTabColor(int defaultTabColor)
    {
        this.defaultTabColor = defaultTabColor;
    }

    public int getDefaultTextColor()
    {
        return defaultTextColor;
    }

    public void setDefaultTextColor(int defaultTextColor)
    {
        this.defaultTextColor = defaultTextColor;
    }

    public int getTransitionTabColor()
    {
        return transitionTabColor;
    }

    public void setTransitionTabColor(int transitionTabColor)
    {
        this.transitionTabColor = transitionTabColor;
    }

    //------------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //------------------------------------------------------------------------------------------------------------------------
    public UberTabBar(Context context)
    {
        this(context, null);
    }

    public UberTabBar(final Context context, AttributeSet attrs)
    {
        // call super
        super(context, attrs);

        // configure layout params
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        // create right shadow layout
        rightShadowLayout = new ShadowLinearLayout(context);
        // Each layer copies the bar's MATCH_PARENT width and WRAP_CONTENT height.
        ViewGroup.LayoutParams rightLayoutParams = new ViewGroup.LayoutParams(layoutParams);
        rightShadowLayout.setLayoutParams(rightLayoutParams);
        rightShadowLayout.setOrientation(LinearLayout.HORIZONTAL);

        // create left shadow layout
        leftShadowLayout = new ShadowLinearLayout(context);
        ViewGroup.LayoutParams leftLayoutParams = new ViewGroup.LayoutParams(layoutParams);
        leftShadowLayout.setLayoutParams(leftLayoutParams);
        leftShadowLayout.setOrientation(LinearLayout.HORIZONTAL);

        // create text layout
        textLayout = new LinearLayout(context);
        ViewGroup.LayoutParams textLayoutParams = new ViewGroup.LayoutParams(layoutParams);
        textLayout.setLayoutParams(textLayoutParams);
        textLayout.setOrientation(LinearLayout.HORIZONTAL);

        // add layouts to view
        addView(textLayout);
        // The shadow rows are added after the tab row, so the FrameLayout draws their images over
        // the tabs.
        addView(leftShadowLayout);
        addView(rightShadowLayout);

        // set background color
        setBackgroundColor(0xFF808000);
    }

    //------------------------------------------------------------------------------------------------------------------------
    // ACTIONS
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        layoutStarted = true;
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // measure all layers; the bar takes the full width and the height of the text layout
        textLayout.measure(widthMeasureSpec,heightMeasureSpec);
        leftShadowLayout.measure(widthMeasureSpec,heightMeasureSpec);
        rightShadowLayout.measure(widthMeasureSpec,heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only the tab row sets the height; the shadow rows are measured but don't change the
        // bar's size.
        int height = textLayout.getMeasuredHeight();
        setMeasuredDimension(width,height);
    }

    /**
     * Appends the tab and makes it current without firing the listener; addFirst puts it at the
     * head of the ranking, so after adding A, B, C the order is C, B, A and C shows as selected.
     */
    public void addTab(UberTabView tab)
    {
        // add tab
        tabs.add(tab);

        // shadow list
        tabsShadowOrder.addFirst(tab);

        // select tab
        currentTab = tab;

        // set default layouts
        tab.setRightShadowLayout(rightShadowLayout);
        // These setters put the tab's shadow images into the shared rows, so tabs must come from
        // the UberTabView title constructor, which creates those images.
        tab.setLeftShadowLayout(leftShadowLayout);
        // The tab calls back into the bar from its touch handler, so this link has to exist before
        // it gets touches.
        tab.setTabBar(this);

        // add tab to views
        textLayout.addView(tab);

        // configure shadows and colors
        updateShadowsAndColors();
    }

    /**
     * Changes selection only when no delayed selection is pending and the tab differs from
     * currentTab; otherwise nothing happens, e.g. selecting the current tab again never fires the
     * listener.
     */
    public void selectTab(final UberTabView tab, boolean animated)
    {
        // work only with different tab and when animation of tab changing is end
        if(!animating && tab != currentTab)
        {
            // no animation
            if(!animated)
            {
                // find position and clear z-index queue
                tabsShadowOrder.clear();
                int pos = tabs.indexOf(tab);

                // push selected tab
                tabsShadowOrder.add(tab);

                // push all following tabs, if any exist
                if(!isTabLast(tab))
                {
                    for(int i = pos + 1; i < tabs.size(); ++i)
                        tabsShadowOrder.add(tabs.get(i));
                }

                // push all preceding tabs, if any exist
                if(!isTabFirst(tab))
                {
                    for(int i = pos - 1; i >= 0; --i)
                        tabsShadowOrder.add(tabs.get(i));
                }

                // update shadows and colors
                updateShadowsAndColors();

                // select tab
                currentTab = tab;

                // fire event
                if(tabListener != null) tabListener.onTabSelected(tab);
            }
            else
            {
                // start animating
                animating = true;

                // set transition color to tab
                tab.setBackgroundColor(transitionTabColor);

                // end animation delayed
                postDelayed(new Runnable()
                {
                    // After 100 ms this rebuilds the ranking exactly as the immediate branch does,
                    // so until then the tab shows the transition colour; animating is cleared only
                    // after the listener runs, so a selectTab call made from onTabSelected is
                    // ignored.
                    @Override
                    public void run()
                    {
                        // find position and clear z-index queue
                        tabsShadowOrder.clear();
                        int pos = tabs.indexOf(tab);

                        // push selected tab
                        tabsShadowOrder.add(tab);

                        // push all following tabs, if any exist
                        if(!isTabLast(tab))
                        {
                            for(int i = pos + 1; i < tabs.size(); ++i)
                                tabsShadowOrder.add(tabs.get(i));
                        }

                        // push all preceding tabs, if any exist
                        if(!isTabFirst(tab))
                        {
                            for(int i = pos - 1; i >= 0; --i)
                                tabsShadowOrder.add(tabs.get(i));
                        }

                        // update shadows and colors
                        updateShadowsAndColors();

                        // select tab
                        currentTab = tab;

                        // fire event
                        if(tabListener != null) tabListener.onTabSelected(tab);

                        // end animating
                        animating = false;

                    }
                },100L);
            }
        }
    }

    public void selectTab(UberTabView tab)
    {
        // Taps from UberTabView use the immediate path; this overload takes the delayed one.
        selectTab(tab, true);
    }

    private boolean isTabFirst(UberTabView tab)
    {
        return tabs.indexOf(tab) == 0;
    }

    private boolean isTabLast(UberTabView tab)
    {
        return tabs.indexOf(tab) == tabs.size() - 1;
    }

    /**
     * Callers must first rule out the first tab, or get(-1) throws.
     */
    private UberTabView getLeftTab(UberTabView tab)
    {
        return tabs.get(tabs.indexOf(tab) - 1);
    }

    /**
     * Callers must first rule out the last tab, or the index runs past the end and throws.
     */
    private UberTabView getRightTab(UberTabView tab)
    {
        return tabs.get(tabs.indexOf(tab) + 1);
    }

    /**
     * First paints every ranked tab as selected with both shadows hidden, then for each tab marks
     * any neighbour ranked after it as unselected and shows that neighbour's shadow on the side
     * facing it. With A, B, C ranked B, C, A: B turns A (right shadow) and C (left shadow) to
     * default, while C and A find B ranked earlier and change nothing, so only B stays selected.
     */
    private void updateShadowsAndColors()
    {
        // prepare all tabs (all can be selected for animated effect)
        for(UberTabView tab : tabsShadowOrder)
        {
            tab.setBackgroundColor(selectedTabColor);
            tab.setTextColor(selectedTextColor);
            tab.getLeftShadowImageView().setVisibility(INVISIBLE);
            tab.getRightShadowImageView().setVisibility(INVISIBLE);
        }

        for(int i = 0; i < tabsShadowOrder.size(); ++i)
        {
            UberTabView tab = tabsShadowOrder.get(i);

            if(!isTabFirst(tab))
            {
                UberTabView leftTab = getLeftTab(tab);
                int leftTabOrder = tabsShadowOrder.indexOf(leftTab);

                if(leftTabOrder > i)
                {
                    leftTab.setBackgroundColor(defaultTabColor);
                    leftTab.setTextColor(defaultTextColor);
                    leftTab.getRightShadowImageView().setVisibility(VISIBLE);
                }
            }

            if(!isTabLast(tab))
            {
                UberTabView rightTab = getRightTab(tab);
                int rightTabOrder = tabsShadowOrder.indexOf(rightTab);

                if(rightTabOrder > i)
                {
                    rightTab.setBackgroundColor(defaultTabColor);
                    rightTab.setTextColor(defaultTextColor);
                    rightTab.getLeftShadowImageView().setVisibility(VISIBLE);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    // LISTENERS
    //------------------------------------------------------------------------------------------------------------------------
    public static interface TabListener
    {
        /**
         * Called from either selectTab branch after currentTab is updated; addTab never calls it.
         */
        public void onTabSelected(UberTabView tab);
    }
}
