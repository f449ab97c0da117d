/*
 * Provides a reusable dialog with one message and two buttons, whose texts come from fragment
 * arguments either as string resource ids or as literal strings. Static factories fill the
 * argument bundle through setMessageAndTitles2, and onViewCreated reads it back. Clicks go to
 * onClickLeftButton and onClickRightButton, which subclasses can override. By default they ask the
 * host activity, if it implements Alert2buttonsListener, whether to close, passing along the tag
 * the dialog was shown with.
 */
package com.TalraNo.Views.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.TalraNo.Common.Utils;
import com.TalraNo.R;
import com.TalraNo.Views.Widgets.typefacesupport.ButtonWithTypeface;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;

public class Alert2buttons extends Dialogs {
	/**
	 * Keys come in pairs: RES_ keys hold string resource ids and the others hold literal text.
	 * Only one set is read, and RES_DLG_MSG alone decides which.
	 */
	public static final String RES_DLG_MSG = "Alert2buttons.RES_DLG_MSG";
	public static final String DLG_MSG = "Alert2buttons.DLG_MSG";
	public static final String RES_TITLE_LEFT_BUTTON = "Alert2buttons.RES_TITLE_LEFT_BUTTON";
	public static final String TITLE_LEFT_BUTTON = "Alert2buttons.TITLE_LEFT_BUTTON";

	public static final String RES_TITLE_RIGHT_BUTTON = "Alert2buttons.RES_TITLE_RIGHT_BUTTON";
	public static final String TITLE_RIGHT_BUTTON = "Alert2buttons.TITLE_RIGHT_BUTTON";
	
	private ButtonWithTypeface leftButton;
	private ButtonWithTypeface rightButton;
	private TextViewWithTypeface message;

	public Alert2buttons() {
		setStyle(STYLE_NORMAL, R.style.DialogNoTitle);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dlg_alert_2buttons, container);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Always stretches the window to full width, in every orientation.
		getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		Utils.setupFonts((ViewGroup) view);

		message = (TextViewWithTypeface) view.findViewById(R.id.dlgMessage);
		leftButton = (ButtonWithTypeface) view.findViewById(R.id.leftButton);
		rightButton = (ButtonWithTypeface) view.findViewById(R.id.rightButton);

		Bundle args = getArguments();

		// A missing RES_DLG_MSG yields -1, which fails the check and selects the string branch.
		// For example, newInstance("Delete?", "Yes", "No") stores no ids, so all three texts are
		// read with getString. A message id of 0 also falls through to the strings.
		int resMsg = args.getInt(Alert2buttons.RES_DLG_MSG, -1);

		if (resMsg > 0) {
			message.setText(resMsg);
			leftButton.setText(args.getInt(Alert2buttons.RES_TITLE_LEFT_BUTTON));
			rightButton.setText(args.getInt(Alert2buttons.RES_TITLE_RIGHT_BUTTON));

		} else {
			message.setText(args.getString(Alert2buttons.DLG_MSG));
			leftButton.setText(args.getString(Alert2buttons.TITLE_LEFT_BUTTON));
			rightButton.setText(args.getString(Alert2buttons.TITLE_RIGHT_BUTTON));
		}

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickLeftButton();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRightButton();
			}
		});

	}

	/**
	 * If the host activity does not implement Alert2buttonsListener, the click does nothing and
	 * the dialog stays open; otherwise the dialog closes only when the listener returns true.
	 */
	protected void onClickLeftButton() {
		if (getActivity() instanceof Alert2buttonsListener) {
			Alert2buttonsListener l = (Alert2buttonsListener) getActivity();
			if (l.onClickAlertLeftButton(getTag(), this))
				dismiss();
		}
	}

	/**
	 * Same routing as the left button, but through onClickAlertRightButton.
	 */
	protected void onClickRightButton() {
		if (getActivity() instanceof Alert2buttonsListener) {
			Alert2buttonsListener l = (Alert2buttonsListener) getActivity();
			if (l.onClickAlertRightButton(getTag(), this))
				dismiss();
		}
	}

	/**
	 * Adds the literal texts to args, or to a new Bundle when args is null, so a subclass can put
	 * its own keys in first and pass that bundle in.
	 */
	protected static Bundle setMessageAndTitles2(Bundle args, String msg,
			String leftButton, String rightButton) {
		if (args == null)
			args = new Bundle();

		args.putString(Alert2buttons.DLG_MSG, msg);
		args.putString(Alert2buttons.TITLE_LEFT_BUTTON, leftButton);
		args.putString(Alert2buttons.TITLE_RIGHT_BUTTON, rightButton);

		return args;
	}

	/**
	 * Resource-id counterpart of the method above; onViewCreated takes this branch only when
	 * idResMsg is greater than zero.
	 */
	protected static Bundle setMessageAndTitles2(Bundle args, int idResMsg, int idResLeftButton, int idResRightButton) {
		if (args == null)
			args = new Bundle();

		args.putInt(Alert2buttons.RES_DLG_MSG, idResMsg);
		args.putInt(Alert2buttons.RES_TITLE_LEFT_BUTTON, idResLeftButton);
		args.putInt(Alert2buttons.RES_TITLE_RIGHT_BUTTON, idResRightButton);

		return args;
	}

	/**
	 * Arguments are set right after construction, so they are there when the view is created and
	 * the fragment manager keeps them when the dialog is recreated.
	 */
	public static Alert2buttons newInstance(String msg, String leftButton, String rightButton) {
		Alert2buttons ret = new Alert2buttons();
		ret.setArguments(setMessageAndTitles2(null, msg, leftButton, rightButton));
		return ret;
	}

	public static Alert2buttons newInstance(int idResMsg, int idResLeftButton, int idResRightButton) {
		Alert2buttons ret = new Alert2buttons();
		ret.setArguments(setMessageAndTitles2(null, idResMsg, idResLeftButton, idResRightButton));
		return ret;
	}

	/**
	 * Each preset pairs a message resource with left and right button labels; what each button
	 * does is left to the activity's listener.
	 */
	public static Alert2buttons newNoCardNumberDialog() {
		Alert2buttons ret = new Alert2buttons();
		ret.setArguments(setMessageAndTitles2(null,
				R.string.EDIT_CARD_ACTIVITY_NO_CARD_NUMBER_MESSAGE,
				R.string.EDIT_CARD_ACTIVITY_NO_CARD_NUMBER_OPTION,
				R.string.EDIT_CARD_ACTIVITY_ENTER_CARD_NUMBER_OPTION));
		return ret;
	}
	
	public static Alert2buttons newSuspiciousBrandNameDialog() {
		Alert2buttons ret = new Alert2buttons();
		ret.setArguments(setMessageAndTitles2(null,
				R.string.EDIT_CARD_ACTIVITY_SUSPICIOUS_BRAND_NAME,
				R.string.EDIT_CARD_ACTIVITY_FORCE_SUSPICIOUS_BRAND_NAME,
				R.string.EDIT_CARD_ACTIVITY_CORRECT_SUSPICIOUS_BRAND_NAME));
		return ret;
	}

	public static Alert2buttons newLogoutConfirmDialog() {
		Alert2buttons ret = new Alert2buttons();
		ret.setArguments(setMessageAndTitles2(null,
				R.string.CABINET_ACTIVITY_CHANGING_ACTIONS,
				R.string.CABINET_ACTIVITY_CHANGING_ACTIONS_SAVE,
				R.string.CABINET_ACTIVITY_CHANGING_ACTIONS_DELETE));
		return ret;
	}
	
	// ///////////////////////////////////////////////////////////////////
	// classes
	// ///////////////////////////////////////////////////////////////////

	public interface Alert2buttonsListener {
		// return true for close, false for don't close
		boolean onClickAlertLeftButton(String tag, Fragment f);

		// return true for close, false for don't close
		boolean onClickAlertRightButton(String tag, Fragment f);
	}
}
