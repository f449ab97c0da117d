/*
 * Turns the check list into an editor for a FormField of type CHECKBOX_LIST. The rows are the
 * field's child names, and a row starts checked when its child has a non-empty value. The field
 * travels as a Parcelable argument and is read in the hooks that CheckListDialog calls.
 */
package com.TalraNo.Views.dialogs;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.TalraNo.Model.FormField;
import com.TalraNo.Model.FormField.FormFieldTypes;
import com.TalraNo.R;

public class ChkListFormFieldDlg extends CheckListDialog {

	public static final String PARAM_FORMFIELD = "ChkListFormFieldDlg.PARAM_FORMFIELD";

	private FormField ff;

	@Override
	protected void handleArguments() {
		ff = getArguments().getParcelable(PARAM_FORMFIELD);
	}

	@Override
	protected ArrayAdapter<?> getAdapter() {
		
		// Reads the field again itself. valueOf throws IllegalArgumentException for a type name
		// that is not in the enum, and any other known type raises the RuntimeException below.
		ff = (FormField) getArguments().getParcelable(PARAM_FORMFIELD); 
		if (FormFieldTypes.valueOf(ff.getType()) != FormFieldTypes.CHECKBOX_LIST)
			throw new RuntimeException("Incorrect form field type for creating check list dialog (current type=" + ff.getType());

		return new ArrayAdapter<String>(getActivity(), R.layout.li_checkbox_1, R.id.liTxt, ff.getChildsNames());
	}

	/**
	 * Row i is matched to child i, so the names from getChildsNames must follow the order of
	 * getChilds.
	 */
	protected void iniChecked() {
		FormField[] childs = ff.getChilds();

		for (int i = 0; i < childs.length; ++i) {
			FormField child = childs[i];
			boolean checked = child.getValue() != null && !child.getValue().isEmpty();
			lst.setItemChecked(i, checked);
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// statics
	// ///////////////////////////////////////////////////////////////////

	public static ChkListFormFieldDlg newChkFormFieldDlg(FormField parent) {
		ChkListFormFieldDlg dlg = new ChkListFormFieldDlg();
		Bundle args = new Bundle();
		args.putParcelable(PARAM_FORMFIELD, parent);
		dlg.setArguments(args);

		return dlg;
	}
	
	/**
	 * The title goes under the inherited PARAM_TITLE key, which the base onViewCreated shows; the
	 * other factory leaves it unset, so the title is hidden.
	 */
	public static ChkListFormFieldDlg newChkFormFieldDlg(FormField parent, String title) {
		ChkListFormFieldDlg dlg = new ChkListFormFieldDlg();
		Bundle args = new Bundle();
		args.putParcelable(PARAM_FORMFIELD, parent);
		args.putString(PARAM_TITLE, title);
		dlg.setArguments(args);

		return dlg;
	}
}
