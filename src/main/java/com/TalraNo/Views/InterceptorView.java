/*
 * A plain view that consumes clicks with an empty listener, so views beneath it do not receive
 * them.
 */
package com.TalraNo.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class InterceptorView extends View {
	
	private final static String TAG = "InterceptorView(!@#)";
	
	/**
	 * Shared by all three constructors, so views built in code and views inflated from XML behave
	 * alike.
	 */
	private void init() {
		// Skipped in the layout editor's edit mode.
		if(!isInEditMode()){
			// swallows clicks so they don't reach the views below
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}
	}
	
	public InterceptorView(Context context) {
		super(context);
		init();
	}
	
	public InterceptorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public InterceptorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
}
