/*
 * Checks once which newer Android APIs exist on the device by calling each one on a throwaway View
 * and on the default Display. A NoSuchMethodError or NoClassDefFoundError sets a static "absent"
 * flag. The wrapper methods then call either the newer API or an older equivalent based on these
 * flags. Until initWithContext runs, every flag is false, so the wrappers always take the newer
 * API.
 */
package com.TalraNo.Common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaActionSound;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.TalraNo.R;

/**
 *  initWithContext() must be called before the other methods are used.
 */
public class ApiBackCompatibility {
    private static final String TAG = "ApiBackCompatibility(!@#)";
    private static boolean removeOnGlobalLayoutListenerAbsent;
    private static boolean getSizeAbsent;
    /**
     * getXAbsent also decides getY, and setXAbsent also decides setY; there is no separate probe
     * for Y.
     */
    private static boolean getXAbsent, setXAbsent;
    private static boolean setBackgroundAbsent;
    private static boolean mediaActionSoundAbsent;

    @TargetApi(16)
    public static void initWithContext(Context context) {
        // The view is never attached; it only gives the method lookups below a target.
        View v = new View(context);

        try{
            // The return value is discarded; only whether the method resolves matters.
            v.getX();
        } catch (NoSuchMethodError e) {
            getXAbsent = true;
        }

        try{
            v.setX(0);
        } catch (NoSuchMethodError e) {
            setXAbsent = true;
        }

        try {
            // The spacer drawable is only an argument for the probe call.
            v.setBackground(context.getResources().getDrawable(R.drawable.spacer));
        } catch (NoSuchMethodError e) {
            setBackgroundAbsent = true;
        }

        try{
            // The instance is discarded; the probe only checks whether the class can be loaded.
            MediaActionSound mastmp = new MediaActionSound();
        } catch (NoClassDefFoundError e) {
            mediaActionSoundAbsent = true;
        }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        try{
            // Filling size here is only a side effect; the probe checks whether getSize exists.
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            getSizeAbsent = true;
        }

        try{
            // Removing a listener that was never added is harmless; the call only tests whether
            // the method resolves.
            v.getViewTreeObserver().removeOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {}
            });
        } catch (NoSuchMethodError e) {
            removeOnGlobalLayoutListenerAbsent = true;
        }
    }

    public static boolean isMediaActionSoundAbsent() {
        return mediaActionSoundAbsent;
    }

    @TargetApi(16)
    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listenerToBeRemoved) {
        if (removeOnGlobalLayoutListenerAbsent) {
            // Falls back to the older spelling removeGlobalOnLayoutListener.
            observer.removeGlobalOnLayoutListener(listenerToBeRemoved);
        } else {
            observer.removeOnGlobalLayoutListener(listenerToBeRemoved);
        }
    }

    @TargetApi(13)
    public static void getSize(Display display, Point outSize) {
        if (getSizeAbsent) {
            outSize.x = display.getWidth();
            outSize.y = display.getHeight();
        } else {
            display.getSize(outSize);
        }
    }

    @TargetApi(11)
    public static float getX(View view) {
        // The fallback returns the left edge only, so any translation is not included.
        return getXAbsent ? view.getLeft() : view.getX();
    }

    @TargetApi(11)
    public static float getY(View view) {
        return getXAbsent ? view.getTop() : view.getY();
    }

    @TargetApi(11)
    public static void setX(View view, float x) {
        if (setXAbsent) {
            // The view's layout params must be RelativeLayout.LayoutParams or null, or this cast
            // throws.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (params == null)
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The fraction is cut off: 12.7 becomes a 12 px left margin.
            params.leftMargin = (int) x;
            view.setLayoutParams(params);
        } else
            view.setX(x);
    }

    @TargetApi(11)
    public static void setY(View view, float y) {
        if (setXAbsent) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (params == null)
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) y;
            view.setLayoutParams(params);
        } else
            view.setY(y);
    }

    @TargetApi(16)
    public static void setBackground(View view, Drawable background) {
        if (setBackgroundAbsent) {
            // Older API with the same effect of replacing the view's background.
            view.setBackgroundDrawable(background);
        } else {
            view.setBackground(background);
        }
    }
}
