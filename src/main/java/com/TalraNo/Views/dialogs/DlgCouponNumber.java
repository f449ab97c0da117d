/*
 * Shows a titled dialog with one button, displaying a coupon number passed as an argument, and
 * closes when that button is pressed. Touches outside the window are ignored, and in portrait the
 * window spans the full width.
 */
package com.TalraNo.Views.dialogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.TalraNo.R;

public class DlgCouponNumber extends Dialogs {

	public static final String ARG_COUPON_NUMBER = "DlgCouponNumber.ARG_COUPON_NUMBER";

	private String cardCouponNumber;

	public DlgCouponNumber() {
		setStyle(STYLE_NORMAL, R.style.DialogNoTitle);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.dlg_alert_title_1button, null);
		// getDialog is already set here because the dialog is created before the view; after this
		// call, touching outside no longer dismisses it.
		getDialog().setCanceledOnTouchOutside(false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The fallback Russian text appears only when ARG_COUPON_NUMBER is absent or null; callers
		// must set arguments before showing, or getArguments returns null.
		cardCouponNumber = getArguments().getString(ARG_COUPON_NUMBER, "купоны не загружены");

		super.onViewCreated(view, savedInstanceState);

		((TextView) view.findViewById(R.id.dlgTitle)).setText(R.string.dlg_coupon_title);
		TextView txtMessage = (TextView) view.findViewById(R.id.dlgMessage);
		txtMessage.setText(cardCouponNumber);

		// Only the left button of this layout is wired, and it just closes the dialog.
		Button bt = (Button) view.findViewById(R.id.leftButton);
		bt.setText(R.string.dlg_close);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
	}
}
