/*
 * RelativeLayout that reports each touch passing through it to optional listeners without
 * consuming it. dispatchTouchEvent feeds the event to a GestureDetector, whose inner listener
 * forwards single taps and flings to MyGestureListener, then hands the raw event to
 * MyEventListener, and finally lets normal dispatch to children continue. Listener return values
 * are ignored, so callbacks cannot stop child handling.
 */
package com.TalraNo.Views.MainScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MyAnotherLayout extends RelativeLayout {

    private GestureDetector gestureDetector;
    private MySimpleGestureListener simpleGestureListener;
    private final static String TAG  = MyAnotherLayout.class.getSimpleName();
    private MyEventListener myEventListener;
    private MyGestureListener myGestureListener;

    public void setMyGestureListener(MyGestureListener listener){
        myGestureListener = listener;
    }


    private class MySimpleGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(myGestureListener!=null)
                myGestureListener.onSingleTapUp(e);
            // The forwarded listener's result is dropped; the default superclass result is
            // returned.
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(myGestureListener!=null)
                myGestureListener.onFling(e1, e2, velocityX, velocityY);
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public interface MyGestureListener{
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
        boolean onSingleTapUp(MotionEvent event);
    }

    public MyAnotherLayout(Context context) {
       this(context, null);
    }

    public MyAnotherLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public MyAnotherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor preview no detector is created, so gestureDetector stays null
        // there.
        if (!isInEditMode()){
            simpleGestureListener = new MySimpleGestureListener();
            gestureDetector = new GestureDetector(getContext(), simpleGestureListener);
        }
    }

    public void setMyOnTouchListener(MyEventListener myEventListener){
        this.myEventListener = myEventListener;
    }


    /**
     * Receives every raw event dispatched to this layout, after gesture detection has seen it.
     */
    public interface MyEventListener {
        void onEvent(MotionEvent event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before super so gesture detection sees every event, including ones a child will
        // consume.
        gestureDetector.onTouchEvent(ev);
        if (myEventListener != null) {
            myEventListener.onEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
