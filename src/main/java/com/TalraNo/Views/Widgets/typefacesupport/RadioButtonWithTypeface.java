/*
 * Lets a RadioButton declare a typeface variant, read from the EditTextWithTypeface styleable, and
 * then passes itself to Fonts.setTypeface. Both constructors that take attributes read it, in edit
 * mode too; the context-only constructor leaves the variant null.
 */
package com.TalraNo.Views.Widgets.typefacesupport;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.TalraNo.Common.Fonts;
import com.TalraNo.R;

public class RadioButtonWithTypeface extends RadioButton implements ViewWithTypeface {
	private Typeface typefaceVariant;

	public RadioButtonWithTypeface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		extractAttributes(context,attrs);
	}
	
	public RadioButtonWithTypeface(Context context, AttributeSet attrs) {
		super(context, attrs);
		extractAttributes(context,attrs);
	}

	public RadioButtonWithTypeface(Context context) {
		super(context);
	}
	
	private void extractAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs,R.styleable.EditTextWithTypeface,0,0);
		try {
			// An absent attribute means code 1, MEDIUM, and codes outside 0 to 2 throw
			// IllegalArgumentException.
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
