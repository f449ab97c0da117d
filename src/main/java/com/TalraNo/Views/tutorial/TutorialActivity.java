/*
 * Shows a swipeable run of tutorial images taken from a resource array, one fragment per image,
 * with a circle indicator that follows the pager. The ids are copied out before the layout is set,
 * and the adapter reads them to make each page. The activity ends on back, on the close button, or
 * when the user starts a drag while the page at LAST_PAGE_INDEX is showing.
 */
package com.TalraNo.Views.tutorial;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.R;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends FragmentActivity {
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	private ImageButton btClose;
	private int[] resIds;
	private static final int LAST_PAGE_INDEX = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PCPreferences.setFirstTimeRun();

		// Get a TypedArray with the Data
		TypedArray ar = getResources().obtainTypedArray(R.array.tutorial_imgs);
		// An entry that is not a resource reference yields 0, the default passed to getResourceId.
		int len = ar.length();
		resIds = new int[len];
		for (int i = 0; i < len; ++i) {
			resIds[i] = ar.getResourceId(i, 0);
		}

		// Recycling is safe here because the ids are already copied into resIds as plain ints.
		ar.recycle();

		setContentView(R.layout.tutorial);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(pager);
		pageIndicator.setPageColor(0xFF64AAFA);
		pageIndicator.setStrokeWidth(0);

		// setOnPageChangeListener keeps a single listener, so installing this one replaces any
		// listener set on the pager earlier. Forwarding all three callbacks keeps the indicator in
		// step.
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				super.onPageSelected(pos);
				pageIndicator.onPageSelected(pos);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
				pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
				pageIndicator.onPageScrollStateChanged(state);

				// When the user starts dragging on the final tutorial page,
				// close the tutorial
				if ( state == ViewPager.SCROLL_STATE_DRAGGING && pager.getCurrentItem() == LAST_PAGE_INDEX ) finish();
			}
		};

		pager.setOnPageChangeListener(pageChangeListener);

		btClose = (ImageButton) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button goes through onBackPressed, so the close button and the back key end
				// the activity the same way.
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * A new fragment is made for each position it asks for, and the page's image id is passed
	 * under the "resId" argument.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TutorialPageFragment fragment = new TutorialPageFragment();
			Bundle args = new Bundle();
			args.putInt("resId", resIds[position]);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return resIds.length;
		}
	}
}
