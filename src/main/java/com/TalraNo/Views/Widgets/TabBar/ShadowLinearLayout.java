/*
 * Lays out the shadow views over the tabs after the ordinary LinearLayout pass. onLayout scans the
 * parent's children, treats each ViewGroup that is not a shadow layer as a tab layer, and moves
 * each UberTabView's shadow views that belong to this layer onto that tab's edges. Tab positions
 * are converted into this layer's coordinates by the difference between the two layers' left and
 * top edges, so the tab layer must already be laid out.
 */
package com.TalraNo.Views.Widgets.TabBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A shadow layer of UberTabBar, stacked above the tab layer. Each child is a tab's left or right
 * shadow image, and it is laid out against that edge of its tab, over the tab's full height. The
 * layer is not clickable, so touches fall through to the tabs beneath.
 */
public class ShadowLinearLayout extends LinearLayout
{
    public ShadowLinearLayout(Context context)
    {
        super(context);
        // The layer is only as tall as its tallest image, so its children must be free to draw
        // over the whole tab height; the bar itself still clips them to the tab strip.
        setClipChildren(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Runs first so every child is measured and has a default place; only the shadows matched
        // below are moved afterwards, and any other child keeps the place LinearLayout gave it.
        super.onLayout(changed, l, t, r, b);

        // The parent is null while the layer is detached, and then the default placement stands.
        ViewGroup tabBar = (ViewGroup) getParent();
        if (tabBar == null) return;

        // The tab layer is the bar's sibling layer that holds the UberTabViews; the bar lays it
        // out before the shadow layers.
        for (int i = 0; i < tabBar.getChildCount(); ++i)
        {
            View layer = tabBar.getChildAt(i);
            // Any ViewGroup sibling that is not a shadow layer counts as a tab layer, so a second
            // such sibling would be scanned too.
            if (layer == this || layer instanceof ShadowLinearLayout || !(layer instanceof ViewGroup)) continue;

            ViewGroup tabLayer = (ViewGroup) layer;
            // Converts from tab-layer to shadow-layer coordinates: with the tab layer at left 0
            // and this layer at left 10, dx is -10, so a tab at left 100 puts its left shadow at x
            // 90.
            int dx = tabLayer.getLeft() - getLeft();
            int dy = tabLayer.getTop() - getTop();
            for (int j = 0; j < tabLayer.getChildCount(); ++j)
            {
                if (!(tabLayer.getChildAt(j) instanceof UberTabView)) continue;

                UberTabView tab = (UberTabView) tabLayer.getChildAt(j);
                View left = tab.getLeftShadowImageView();
                View right = tab.getRightShadowImageView();
                int top = dy + tab.getTop();
                int bottom = dy + tab.getBottom();
                // The parent check leaves alone any shadow view that another layer holds.
                if (left != null && left.getParent() == this)
                {
                    int x = dx + tab.getLeft();
                    left.layout(x, top, x + left.getMeasuredWidth(), bottom);
                }
                if (right != null && right.getParent() == this)
                {
                    int x = dx + tab.getRight();
                    // Right-aligned to the tab: a tab right edge of 200 and a 12 px wide shadow
                    // give 188 to 200.
                    right.layout(x - right.getMeasuredWidth(), top, x, bottom);
                }
            }
        }
    }
}
