/*
 * Notifies the user of an offer with a short text, a close button and a "more" button that opens
 * the offer. The offer id and text arrive as arguments from newInstance. The id is read again in
 * onCreateView, onViewCreated and onMore, so each step works from the arguments rather than from
 * earlier field state. "More" starts an activity by intent action and then dismisses the dialog.
 */
package com.TalraNo.Views.dialogs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.TalraNo.Common.Utils;
import com.TalraNo.R;

public class OfferNotifyDlg extends Dialogs {

	public static final String OFFER_NOTIFY_TXT = "OfferNotifyDlg.OFFER_NOTIFY_TXT";
	private long idOffer;
	
	public OfferNotifyDlg() {
		setStyle(STYLE_NORMAL, R.style.DialogNoTitle);
		setCancelable(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.dlg_offernotify, null);

		idOffer = getArguments().getLong("OFFER_ID");
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Utils.setupFonts((ViewGroup)view);
		
		idOffer = getArguments().getLong("OFFER_ID");
		String txt = getArguments().getString(OFFER_NOTIFY_TXT);
		
		View v = view.findViewById(R.id.more);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMore();
			}
		});

		v = view.findViewById(R.id.close);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		
		TextView tv = (TextView)view.findViewById(R.id.textView);
		tv.setText(txt);
		
	}
	
	
	protected void onMore() {
		idOffer = getArguments().getLong("OFFER_ID");
		// The target is found by action string alone, so some activity must declare this action,
		// or startActivity throws ActivityNotFoundException.
		Intent intent = new Intent("OfferActivity.ACTION_SHOW_OFFER");
		// The id is narrowed and sent as an int extra, so the receiver must read OFFER_ID with
		// getIntExtra.
		intent.putExtra("OFFER_ID", (int)idOffer);
		getActivity().startActivity(intent);		
		dismiss();
	}
	

	
	@Override
	public void onStart() {
		super.onStart();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		
	}

	
	/**
	 * OFFER_ID is a bare key, the same name used for the extra in onMore.
	 */
	public static OfferNotifyDlg newInstance(long idOffer, String msg) {
		Bundle args = new Bundle();
		args.putLong("OFFER_ID", idOffer);
		args.putString(OFFER_NOTIFY_TXT, msg);
		
		OfferNotifyDlg dlg = new OfferNotifyDlg();
		dlg.setArguments(args);
		
		return dlg;
	}
	

}
