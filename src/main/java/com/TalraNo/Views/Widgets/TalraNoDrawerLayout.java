/*
 * Adds an instant close to the support DrawerLayout. setDrawerListener keeps its own reference to
 * the listener. findDrawer picks the child whose absolute horizontal gravity matches the requested
 * side. closeDrawer(gravity, false) replaces that child's layout params and reports the close
 * itself, while the animated path and a side with no drawer both go to the inherited closeDrawer.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * DrawerLayout that can also close a drawer at once, without the slide animation.
 */
public class TalraNoDrawerLayout extends DrawerLayout {

    /**
     * Only the listener given to setDrawerListener is notified by an instant close.
     */
    private DrawerListener drawerListener;

    public TalraNoDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDrawerListener(DrawerListener listener) {
        // Kept here too, so an instant close can report itself the way an animated one does.
        drawerListener = listener;
        super.setDrawerListener(listener);
    }

    /**
     * With animate false the drawer is moved off screen in the next layout pass. Fresh layout
     * params copied from the drawer's own keep its gravity and margins but start with the drawer
     * fully closed, and the listener gets onDrawerClosed at once.
     */
    public void closeDrawer(int gravity, boolean animate) {
        View drawer = findDrawer(gravity);
        if (animate || drawer == null) {
            closeDrawer(gravity);
            return;
        }
        // Read before the params are replaced, so a drawer that was already closed gets no second
        // onDrawerClosed.
        boolean wasVisible = isDrawerVisible(drawer);
        drawer.setLayoutParams(new LayoutParams((LayoutParams) drawer.getLayoutParams()));
        // Setting new params requests a layout; invalidate also asks for the drawn frame to be
        // redone.
        invalidate();
        if (wasVisible && drawerListener != null) {
            drawerListener.onDrawerClosed(drawer);
        }
    }

    private View findDrawer(int gravity) {
        int layoutDirection = ViewCompat.getLayoutDirection(this);
        // Both sides are resolved with the current layout direction, so START matches a LEFT
        // drawer in left-to-right and a RIGHT one in right-to-left; the mask drops vertical bits.
        int side = GravityCompat.getAbsoluteGravity(gravity, layoutDirection) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first child in index order that matches wins. A request with no horizontal bits
            // gives side 0, which matches the first child whose gravity also has none.
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if ((GravityCompat.getAbsoluteGravity(childGravity, layoutDirection) & Gravity.HORIZONTAL_GRAVITY_MASK) == side) {
                return child;
            }
        }
        return null;
    }
}
