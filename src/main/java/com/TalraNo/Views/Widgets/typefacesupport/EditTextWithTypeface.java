/*
 * Lets an EditText declare a typeface variant in XML and then passes itself to Fonts.setTypeface.
 * Both constructors that take attributes read it, in edit mode as well; the context-only
 * constructor leaves the variant null.
 */
package com.TalraNo.Views.Widgets.typefacesupport;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.TalraNo.Common.Fonts;
import com.TalraNo.R;

public class EditTextWithTypeface extends EditText implements ViewWithTypeface {
	private Typeface typefaceVariant;

	public EditTextWithTypeface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		extractAttributes(context,attrs);
	}
	
	public EditTextWithTypeface(Context context, AttributeSet attrs) {
		super(context, attrs);
		extractAttributes(context,attrs);
	}

	public EditTextWithTypeface(Context context) {
		super(context);
	}
	
	private void extractAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs,R.styleable.EditTextWithTypeface,0,0);
		try {
			// Code 1, MEDIUM, is used when the attribute is absent, and the array is recycled even
			// if valueOf throws.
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
