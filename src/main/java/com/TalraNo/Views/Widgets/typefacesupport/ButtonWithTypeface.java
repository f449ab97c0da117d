/*
 * Lets a Button declare a typeface variant in XML and then passes itself to Fonts.setTypeface.
 * Only the two constructors that take attributes read the variant, and only outside edit mode. The
 * context-only constructor reads nothing, so the variant stays null.
 */
package com.TalraNo.Views.Widgets.typefacesupport;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.TalraNo.Common.Fonts;
import com.TalraNo.R;

public class ButtonWithTypeface extends Button implements ViewWithTypeface{
	private Typeface typefaceVariant;
	
	public ButtonWithTypeface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			extractAttributes(context,attrs);
		}
	}
	
	public ButtonWithTypeface(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			extractAttributes(context,attrs);
		}
	}

	public ButtonWithTypeface(Context context) {
		super(context);
	}
	
	private void extractAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs,R.styleable.ButtonWithTypeface,0,0);
		try {
			// A missing attribute gives code 1, which is MEDIUM, and any code outside 0 to 2 makes
			// valueOf throw. The finally block recycles the array even then.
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
