/*
 * Shows a list of strings in an untitled, non-cancelable dialog fragment and reports the tapped
 * row to the host activity. onViewCreated calls the argument hook, builds the adapter, wires
 * clicks and then calls the checked-state hook, so subclasses customise it by overriding those
 * hooks. By default the rows come from the string array stored under DLG_VALUES.
 */
package com.TalraNo.Views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.TalraNo.R;

public class SelectListDialog extends Dialogs{

	protected ListView lst;

	public static final String DLG_VALUES = "CheckListDialog.DLG_VALUES";

	public interface SelectListDialogListener {
		public void onClickSaveSelected(final String dlgTag,int ind,SelectListDialog slDlg);
	}

	public SelectListDialog(){
		setStyle(STYLE_NORMAL, R.style.DialogNoTitle);
		setCancelable(false);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dlg_selectlist, container);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);

		handleArguments();

		BaseAdapter adapter = getAdapter();

		lst = (ListView) view.findViewById(R.id.dlgList);
		lst.setAdapter(adapter);

		lst.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The callback runs only if the host activity implements the listener, but every
				// tap dismisses the dialog; passing the dialog itself lets the receiver call
				// getItemAtPosition.
				if (getActivity() instanceof SelectListDialogListener){
					SelectListDialogListener listener = (SelectListDialogListener) getActivity();
					listener.onClickSaveSelected(getTag(),position,SelectListDialog.this);
				}
				dismiss();
			}
		});

		iniChecked();
	}

	protected void  handleArguments(){}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected BaseAdapter  getAdapter(){
	return new ArrayAdapter(
				getActivity(),
				R.layout.li_suggestion, 
				getArguments().getStringArray(DLG_VALUES)
				);
	}
	
	protected void iniChecked(){}

	/**
	 * Works only after onViewCreated has assigned lst.
	 */
	public Object getItemAtPosition(int pos){
		return lst.getItemAtPosition(pos);
	}
}
