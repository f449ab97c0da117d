/*
 * Builds a pick-one dialog from a select-type form field's fixed values, reusing the parent
 * dialog's list, click reporting and dismissal. The factory puts the field into the arguments
 * bundle, and both hooks read it back from there before the list is built.
 */
package com.TalraNo.Views.dialogs;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.TalraNo.Model.FormField;
import com.TalraNo.R;

public class SelLstFormFieldDlg extends SelectListDialog {

	public static final String PARAM_FORMFIELD = "SelLstFormFieldDlg.PARAM_FORMFIELD";
	
	private FormField ff; 
	
	@Override
	protected void handleArguments() {
		ff = (FormField) getArguments().getParcelable(PARAM_FORMFIELD);
	}
	
	@Override
	protected ArrayAdapter<?> getAdapter() {
		ff = (FormField) getArguments().getParcelable(PARAM_FORMFIELD);
		// An unknown type name makes valueOf throw first, so only a known type other than SELECT
		// reaches this message.
		if (FormField.FormFieldTypes.valueOf(ff.getType()) != FormField.FormFieldTypes.SELECT){
		throw new RuntimeException(
				"Incorrect form field type for creating select list dialog (current type="+ff.getType());
		}
		return new ArrayAdapter<String>(getActivity(), R.layout.li_suggestion,
				ff.getFixedValuesAsArray((getString(R.string.userform_not_pointed_item))));
	}
	
	public static SelLstFormFieldDlg newSelFormFieldDlg(FormField parent){
		SelLstFormFieldDlg dlg = new SelLstFormFieldDlg();
		Bundle args = new Bundle();
		args.putParcelable(PARAM_FORMFIELD, parent);
		dlg.setArguments(args);
		return dlg;
	}
	
	
}
