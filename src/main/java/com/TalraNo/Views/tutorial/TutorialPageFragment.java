/*
 * Builds each page in code, with no layout file: one ImageView sized to fill its container and
 * showing the drawable id taken from the arguments. Whoever creates the fragment must set an
 * arguments Bundle before the view is made.
 */
package com.TalraNo.Views.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One tutorial page: the drawable given by the "resId" argument, fitted into the whole page.
 */
public class TutorialPageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built from the attached activity's context, which exists by the time
		// onCreateView runs.
		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// FIT_CENTER keeps the image's aspect ratio, shows all of it and centres it in the page.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// An entry of tutorial_imgs that is not a resource reference arrives as 0 and leaves the
		// page empty.
		int resId = getArguments().getInt("resId");
		if (resId != 0) {
			imageView.setImageResource(resId);
		}
		return imageView;
	}
}
