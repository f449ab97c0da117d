/*
 * Lets a CheckedTextView declare a typeface variant through the TextViewWithTypeface attributes,
 * then passes itself to Fonts.setTypeface. Only the two constructors that take attributes read
 * them, and only outside edit mode; otherwise the variant stays null.
 */
package com.TalraNo.Views.Widgets.typefacesupport;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.R;

public class CheckedTextViewWithTypeface extends CheckedTextView implements ViewWithTypeface{
	private Typeface typefaceVariant;
	
	public CheckedTextViewWithTypeface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			extractAttributes(context,attrs);
		}
	}
	
	public CheckedTextViewWithTypeface(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			extractAttributes(context,attrs);
		}
	}

	public CheckedTextViewWithTypeface(Context context) {
		super(context);
	}
	
	private void extractAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs,R.styleable.TextViewWithTypeface,0,0);
		try {
			// A missing attribute gives code 1, MEDIUM. Unknown codes throw
			// IllegalArgumentException, and the finally block still recycles the array.
			typefaceVariant = Typeface.valueOf(a.getInt(0, 1));
		} finally {
			a.recycle();
		}
		Fonts.setTypeface(this);
	}

	@Override
	public Typeface getTypefaceVariant() {
		return typefaceVariant;
	}
}
