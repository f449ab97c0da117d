/*
 * An autocomplete text field that offers suggestions as soon as it gains focus, even before any
 * text is typed. It also carries a typeface variant read from XML attributes, which other code can
 * query.
 */
package com.TalraNo.Views.Widgets.AutoCompleteText;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.TalraNo.R;
import com.TalraNo.Views.Widgets.typefacesupport.Typeface;
import com.TalraNo.Views.Widgets.typefacesupport.ViewWithTypeface;

public class AutoComleteWithTypeface extends AutoCompleteTextView implements ViewWithTypeface {
    private Typeface typefaceVariant;

    public AutoComleteWithTypeface(Context context) {
        super(context);
        this.ini();
    }

    public AutoComleteWithTypeface(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.extractAttributes(context, attrs);
        this.ini();
    }

    public AutoComleteWithTypeface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.extractAttributes(context, attrs);
        this.ini();
    }

    /**
     * Returning true lets filtering run at any text length, including empty text.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    private void ini()
    {

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Filters with the current text on gaining focus, so the suggestion list fills at once. A
        // failure is only printed, and the focus change still goes through.
        if (focused) {
            try {
                if (getFilter() != null) {
                    performFiltering(getText(), 0);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads the first attribute of the EditTextWithTypeface styleable, with a default of 1 when it
     * is unset. The array is recycled even if the conversion throws.
     */
    private void extractAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.EditTextWithTypeface,
                0, 0);

        try {
            int assetValue = a.getInt(0, 1);
            this.typefaceVariant = Typeface.valueOf(assetValue);
        } finally {
            a.recycle();
        }

    }

    /**
     * Returns null when the view was built with only a Context, because that constructor reads no
     * attributes.
     */
    @Override
    public Typeface getTypefaceVariant() {
        return this.typefaceVariant;
    }
}
