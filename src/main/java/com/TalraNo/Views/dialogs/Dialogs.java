/*
 * Serves as the base DialogFragment for the dialogs here. It holds the tag constants used when
 * showing them and makes every dialog it creates cancelable.
 */
package com.TalraNo.Views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class Dialogs extends DialogFragment {

	//////////////////////////////////////////////////////////////////////
	// constants
	//////////////////////////////////////////////////////////////////////
	
	public static final String DLG_BINDCARDS = "DialogBase.DLG_BINDCARDS";
	public static final String DLG_NO_CARD_NUMBER = "DialogBase.DLG_NO_CARD_NUMBER";
	public static final String DLG_SUSPICIOUS_BRAND_NAME = "DialogBase.DLG_SUSPICIOUS_BRAND_NAME";
	public static final String DLG_LOGOUT_CONFIRM = "DialogBase.DLG_LOGAUT_CONFIRM";
	public static final String DLG_FORM_FIELD_SELECTER = "DialogBase.DLG_FORM_FIELD_SELECTER";
	public static final String DLG_FORM_FIELD_CHECKER = "DialogBase.DLG_FORM_FIELD_CHECKER";

	//////////////////////////////////////////////////////////////////////
	// methods
	//////////////////////////////////////////////////////////////////////

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg =  super.onCreateDialog(savedInstanceState);
		// Runs after a subclass constructor, so any setCancelable(false) made there is replaced by
		// true and the dialog can be cancelled with back.
		setCancelable(true);
		return dlg;
	}
}
