/*
 * For widgets that accept an Android typeface and report the weight variant they declared.
 */
package com.TalraNo.Views.Widgets.typefacesupport;

public interface ViewWithTypeface {
	public void setTypeface(android.graphics.Typeface typeface);
	public com.TalraNo.Views.Widgets.typefacesupport.Typeface getTypefaceVariant();
}
