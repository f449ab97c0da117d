/*
 * Supplies SelectListDialog with a cursor adapter of brands from CursorAdapterFactory, running its
 * filter with an empty string before returning it.
 */
package com.TalraNo.Views.dialogs;

import android.widget.BaseAdapter;
import android.widget.CursorAdapter;

import com.TalraNo.Views.Widgets.AutoCompleteText.CursorAdapterFactory;

public class SelBrandsWithSkyCards extends SelectListDialog {
	@Override
	protected BaseAdapter getAdapter() {
		CursorAdapter adapter = CursorAdapterFactory.getBrandsWithSkyCard(getActivity());
		adapter.getFilter().filter("");
		
		return adapter;
	}
}
