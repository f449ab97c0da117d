/*
 * Lets a TextView declare a typeface variant in XML and then passes itself to Fonts.setTypeface.
 * Only the two constructors that take attributes read it, and only outside edit mode; otherwise
 * the variant stays null.
 */
package com.TalraNo.Views.Widgets.typefacesupport;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.R;

public class TextViewWithTypeface extends TextView implements ViewWithTypeface{
	private Typeface typefaceVariant;
	
	public TextViewWithTypeface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			extractAttributes(context,attrs);
		}
	}
	
	public TextViewWithTypeface(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			extractAttributes(context,attrs);
		}
	}

	public TextViewWithTypeface(Context context) {
		super(context);
	}
	
	private void extractAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs,R.styleable.TextViewWithTypeface,0,0);
		try {
			// The default code 1 selects MEDIUM, and the finally block recycles the array even
			// when valueOf throws.
			typefaceVariant = Typeface.valueOf(a.getInt(0, 1));
		} finally {
			a.recycle();
		}
		// typefaceVariant is assigned before this call, so getTypefaceVariant already returns it
		// while the call runs.
		Fonts.setTypeface(this);
	}

	@Override
	public Typeface getTypefaceVariant() {
		return typefaceVariant;
	}
}
