/*
 * Text view filled from a string keyed by model and field names read from XML. It can hide itself
 * and a related title view when it gets no data. setData first makes both views visible, then
 * hides them for empty data when the attributes ask for it.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.TalraNo.R;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;

import org.apache.commons.lang3.StringUtils;

public class FillableTextView extends TextViewWithTypeface implements FillableView {

    private String modelName;
    private String fieldName;
    private boolean hideIfEmpty;
    private int titleViewId;
    private boolean hideTitleIfEmpty;

    public FillableTextView(Context context) {
        super(context);
    }

    public FillableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            extractAttributes(context, attrs);
        }
    }

    public FillableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            extractAttributes(context, attrs);
        }
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public void setData(String data) {
        // The title view is looked up from the root on each call, so it is null when absent from
        // this hierarchy.
        View titleView = getRootView().findViewById(titleViewId);

        setVisibility(VISIBLE);
        if (titleView != null) {
            titleView.setVisibility(VISIBLE);
        }

        // Empty or null data leaves the old text in place; nothing clears it here.
        if (StringUtils.isEmpty(data)) {
            if (hideIfEmpty) {
                setVisibility(GONE);

                // The title is hidden only when this view is hidden too, because this check sits
                // inside the hideIfEmpty branch.
                if (hideTitleIfEmpty && titleView != null) {
                    titleView.setVisibility(GONE);
                }
            }
        } else {
            setText(data);
        }
    }

    private void extractAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FillableTextView, 0, 0);

        try {
            modelName = attributes.getString(0);
            fieldName = attributes.getString(1);
            // Both flags default to false and the title id to 0 when the attributes are absent.
            hideIfEmpty = attributes.getBoolean(2, false);
            hideTitleIfEmpty = attributes.getBoolean(4, false);
            titleViewId = attributes.getResourceId(3, 0);
        } finally {
            attributes.recycle();
        }
    }
}
