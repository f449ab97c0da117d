/*
 * Image button that toggles a search mode. Entering it hides a supplied set of views and the
 * button itself, and shows a SearchEditText the button created in the given container; leaving it
 * reverses both. Touches only swap the default and pressed bitmaps, and setTextEditMode is the
 * only method that changes modes.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.TalraNo.R;

public class SearchButton extends ImageView {

    public static final float[] SIZE_FACTORS = new float[]{0.17962962f, 0.10104167f};
    private Bitmap defaultBitmap;
    private Bitmap pressedBitmap;
    private boolean pressed;
    private boolean textEditMode;
    private View[] hidingViews;
    private SearchEditText searchEditText;
    private RelativeLayout container;

    public boolean isTextEditMode() {
        return textEditMode;
    }

    public void setTextEditMode(boolean textEditMode) {
        this.textEditMode = textEditMode;
        if (textEditMode) {
            hideViews();
            showEditText();
        } else {
            showViwes();
            hideEditText();
        }
    }

    public SearchEditText getSearchEditText() {
        return searchEditText;
    }

    public SearchButton(Context context, View[] hidingViews, RelativeLayout container) {
        super(context);

        this.hidingViews = hidingViews;
        this.container = container;

        // Starts at 0 by 0 in a RelativeLayout, so the view has no size until its parameters are
        // replaced.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
        setLayoutParams(layoutParams);
        Bitmap defaultOrig = BitmapFactory.decodeResource(getResources(), R.drawable.search);
        Bitmap pressedOrig = BitmapFactory.decodeResource(getResources(), R.drawable.search_pressed);
        // Both images are rescaled to their own decoded width and height.
        defaultBitmap = Bitmap.createScaledBitmap(defaultOrig, defaultOrig.getWidth(), defaultOrig.getHeight(), false);
        pressedBitmap = Bitmap.createScaledBitmap(pressedOrig, pressedOrig.getWidth(), pressedOrig.getHeight(), false);
        setImageBitmap(defaultBitmap);

        // The edit text is added to the container at once but stays GONE until text edit mode is
        // turned on.
        searchEditText = new SearchEditText(context);
        container.addView(searchEditText);
        searchEditText.setVisibility(GONE);
    }

    private void showEditText() {
        searchEditText.setVisibility(VISIBLE);
    }

    private void hideEditText() {
        searchEditText.setVisibility(GONE);
    }

    private void hideViews() {
        for (View view : hidingViews) {
            // INVISIBLE rather than GONE keeps these views' space in the layout while the edit
            // text is shown.
            view.setVisibility(INVISIBLE);
        }

        setVisibility(INVISIBLE);
    }

    private void showViwes() {
        for (View view : hidingViews) {
            view.setVisibility(VISIBLE);
        }

        setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!pressed) {
                    pressed = true;
                    setImageBitmap(pressedBitmap);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                    // No performClick is made, so touches alone fire no click listeners, and every
                    // event is consumed.
                    setImageBitmap(defaultBitmap);
                }
                break;
        }

        return true;
    }
}
