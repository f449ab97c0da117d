/*
 * Drawer layout that passes each touch event to the activity's onTouchEvent, when an activity is
 * registered, before normal dispatch. It then returns whatever the drawer's own dispatch returns.
 */
package com.TalraNo.Views.MainScreen;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.TalraNo.Views.Widgets.TalraNoDrawerLayout;

/**
 * Drawer layout of the offers and cards screen. It lets the activity see every touch event,
 * even ones the drawer or a child view consumes.
 */
public class MyDrawerLayout extends TalraNoDrawerLayout {

    /**
     * Null until setOnTouchEventListener is called; until then touches go only through normal
     * dispatch.
     */
    private Activity onTouchEventListener;

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchEventListener(Activity activity) {
        this.onTouchEventListener = activity;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fed before child dispatch, as in MyAnotherLayout. The activity's onTouchEvent does not
        // dispatch to views, so this cannot loop back here.
        if (onTouchEventListener != null) {
            // The activity's return value is ignored, so the activity can observe an event but
            // never consume or cancel it.
            onTouchEventListener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
