/*
 * Shows a list of checkbox rows that allows several choices, with an optional title, a cancel
 * button and a save button. onViewCreated calls three hooks in a fixed order: handleArguments,
 * then getAdapter, then iniChecked once the adapter is attached. This lets subclasses read their
 * arguments, supply the rows and preset the checks. Save reports the checked positions to the host
 * activity when it implements CheckListDialogListener.
 */
package com.TalraNo.Views.dialogs;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.TalraNo.R;

public class CheckListDialog extends Dialogs {

	/**
	 * The key text carries the subclass prefix, but ChkListFormFieldDlg inherits this very
	 * constant, so the title it writes is the one read here.
	 */
	public static final String PARAM_TITLE = "ChkListFormFieldDlg.PARAM_TITLE";

	protected ListView lst;

	public static final String DLG_VALUES = "CheckListDialog.DLG_VALUES";

	public CheckListDialog() {
		setStyle(STYLE_NORMAL, R.style.DialogNoTitle);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dlg_checklist, container);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		handleArguments();
		ArrayAdapter<?> adapter = getAdapter();

		lst = (ListView) view.findViewById(R.id.dlgList);
		// Multiple-choice mode is what lets getCheckedItemPositions on save report every checked
		// row.
		lst.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lst.setAdapter(adapter);

		
		TextView tvTitle = (TextView) view.findViewById(R.id.dlgTitle);
		String title = getArguments().getString(ChkListFormFieldDlg.PARAM_TITLE);
		// A null or empty title hides the title view; any other title is shown.
		if (title == null || title.length() <= 0) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
		}
		
		
		View cancel = view.findViewById(R.id.dlgCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		View save = view.findViewById(R.id.dlgSave);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save closes the dialog whether or not a listener exists; the SparseBooleanArray
				// maps each row position to its checked state.
				if (getActivity() instanceof CheckListDialogListener) {
					CheckListDialogListener l = (CheckListDialogListener) getActivity();
					l.onClickSaveSelected(getTag(), lst.getCheckedItemPositions(), CheckListDialog.this);
				}
				dismiss();
			}
		});

		// Runs last because rows can only be checked once the adapter is on the list.
		iniChecked();
	}

	
	protected void handleArguments() {
	}
	
	protected ArrayAdapter<?> getAdapter() {
		return new ArrayAdapter<String>(getActivity(), R.layout.li_checkbox_1, R.id.liTxt, getArguments().getStringArray(DLG_VALUES));
	}
	
	protected void iniChecked() {

	}

	
	// ///////////////////////////////////////////////////////////////////
	// statics
	// ///////////////////////////////////////////////////////////////////

	public static CheckListDialog newInstance(String[] values) {
		Bundle args = new Bundle();
		args.putStringArray(DLG_VALUES, values);

		CheckListDialog dlg = new CheckListDialog();
		dlg.setArguments(args);

		return dlg;
	}

	// ///////////////////////////////////////////////////////////////////
	// events
	// ///////////////////////////////////////////////////////////////////

	public interface CheckListDialogListener {
		void onClickSaveSelected(String tag, SparseBooleanArray checkedItems, CheckListDialog dialog);
	}
}
