/*
 * Shows a fixed, untitled prompt with two buttons that suggests registering. The left button only
 * closes the dialog. The right button starts CheckRegistrationActivity from the host activity and
 * then closes. It reuses the two-button layout of Alert2buttons, but sets its texts and actions
 * directly instead of reading arguments or calling a listener, so it needs no arguments.
 */
package com.TalraNo.Views.dialogs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.TalraNo.R;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;

public class AdviceRegistration extends Dialogs {

	public static final String DLG_ADVICE_REGISTRATION = "DialogBase.DLG_ADVICE_REGISTRATION";

	public AdviceRegistration() {
		setStyle(STYLE_NORMAL, R.style.DialogNoTitle);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the dialog window sizes the root; onStart then widens the
		// window when the device is in portrait.
		View view = View.inflate(getActivity(), R.layout.dlg_alert_2buttons, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView txtMessage = (TextView) view.findViewById(R.id.dlgMessage);

		txtMessage.setText(R.string.dlg_adv_registration_message);

		Button bt = (Button) view.findViewById(R.id.leftButton);
		bt.setText(R.string.dlg_adv_registration_late);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		

		bt = (Button) view.findViewById(R.id.rightButton);
		bt.setText(R.string.dlg_adv_registration_next);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				Intent i = new Intent(getActivity(), CheckRegistrationActivity.class);
				getActivity().startActivity(i);
				dismiss();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only portrait stretches the window to full width; in landscape the window keeps the size
		// given by the dialog style.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
	}
}
