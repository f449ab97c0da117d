/*
 * Shows a list of points of sale read by PosListLoader, narrowed by at most one filter: an offer
 * id from MainActivity, an activity card id or a brand server id. onViewCreated builds the list
 * with a header and a loading footer, then starts the loader. onCreateLoader picks the filter, and
 * onLoadFinished fills the adapter and chooses between the list, the progress indicator and the
 * empty text. The result depends on whether the request pool still holds a "PosList" action. The
 * footer spinner follows Pos.isAllPosLoaded(), checked again on resume and on each POSES_CHANGED
 * event while resumed.
 */
package com.TalraNo.Views.MainScreen.Map;

import static com.TalraNo.Common.LogUtils.LOGD;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.EventManager.EventListener;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Pos;
import com.TalraNo.Model.Pos.FilteringType;
import com.TalraNo.Model.Pos.PosListItem;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.PosActivity;

import java.util.ArrayList;

import pool.RequestPool;

public class PosListFragment extends ListFragment implements
	LoaderCallbacks<ArrayList<Pos.PosListItem>>, FilterableByActivityCardId, EventListener, FilterableByBrandServerId
{

	private static final String TAG = LogUtils.makeLogTag(PosListFragment.class);
	/**
	 * Every initLoader and restartLoader call uses this id, so a restart replaces this fragment's
	 * one loader instead of adding another.
	 */
	private static final int LOADER_ID = 1234;

	private PosListAdapter2 adapter;
	private RequestPool requestPool;
	private EventManager eventManager;

	// used for loading indicator, see onResume() and hideFooterLoadingIfNecessary()
	private FrameLayout footerLoadingView;
	private ProgressBar loadingProgressBar;
	/**
	 * Tells whether loadingProgressBar is a child of footerLoadingView right now, so
	 * hideFooterLoadingIfNecessary only adds or removes it when the state actually changes.
	 */
	private boolean loadingProgressBarShown;

	/**
	 * For activityCardId and brandServerId, a value of 0 or less means no filter; see the priority
	 * order in onCreateLoader.
	 */
	private int activityCardId;
	private int brandServerId;

	private int offerId;

	private TextView emptyTextView;
		
	public PosListFragment()
	{
		// The pool is taken when the fragment is built so that onViewCreated and onLoadFinished
		// can check for a pending "PosList" action.
		requestPool = RequestPoolManager.getInstance().getPool();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast relies on ListFragment's default content view being a FrameLayout;
		// emptyTextView becomes another child of that frame, and its visibility is switched by
		// hand.
		FrameLayout v = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
		
		emptyTextView = new TextView(getActivity());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		
		emptyTextView.setGravity(Gravity.CENTER);
		emptyTextView.setTypeface(Fonts.getLightFont());
		emptyTextView.setTextColor(0xff959595);
		emptyTextView.setTextSize(Utils.convertDpToPixel(20));
		emptyTextView.setText(getActivity().getString(R.string.MAIN_ACTIVITY_EMPTY_POS_LIST_MESSAGE));
		
		v.addView(emptyTextView);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		eventManager = EventManager.getInstance();

		ListView listView = getListView();
		listView.setId(android.R.id.list);
		listView.setBackgroundColor(Color.WHITE);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setVerticalFadingEdgeEnabled(false);
		
		// The footer is inflated against the list with attachToRoot false, so it gets list layout
		// params; addFooterView attaches it, and the spinner starts visible, hence the flag is
		// true.
		footerLoadingView = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.pos_list_loading_footer, getListView(), false);
		loadingProgressBar = (ProgressBar) footerLoadingView.findViewById(R.id.loading);
		getListView().addFooterView(footerLoadingView);
		loadingProgressBarShown = true;
		
		adapter = new PosListAdapter2(getActivity());

		// The header is not selectable, so it cannot be clicked, but it shifts list positions by
		// one; onListItemClick reads items through the ListView, which accounts for that shift.
		getListView().addHeaderView(getLayoutInflater(null).inflate(R.layout.li_header_subst, null), null, false);

		setListAdapter(adapter);
		setListShown(false);
		emptyTextView.setVisibility(View.GONE);
		
		if (requestPool.hasActionWithName("PosList"))
		{
			setListShown(false);
			emptyTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			setListShown(true);
			emptyTextView.setVisibility(View.GONE);
		}
		
		// initLoader reuses an existing loader with this id if there is one, and calls
		// onCreateLoader only when there is none.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// The all-loaded state may change while the fragment is paused, because the POSES_CHANGED
		// listener is only registered between onResume and onPause.
		hideFooterLoadingIfNecessary();

		eventManager.obtain(EventType.POSES_CHANGED).addListener(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		eventManager.obtain(EventType.POSES_CHANGED).removeListener(this);
	}
	
	@Override
	public Loader<ArrayList<PosListItem>> onCreateLoader(int id, Bundle args)
	{
		PosListLoader l = new PosListLoader(getActivity());

		// Priority is offer, then activity card, then brand, then none. Example: offerId 0,
		// activityCardId 7, brandServerId 3 gives ACTIVITY_CARD with id 7.
		offerId = ((MainActivity)getActivity()).getFilterPosListByOfferId();
		
		if (offerId > 0)
		{
			l.setFilteringObjectId(offerId);
			l.setFilteringType(FilteringType.OFFER);
			System.out.println("PosListFragment offerid="+offerId);
		}
		else if (activityCardId > 0)
		{
			l.setFilteringObjectId(activityCardId);
			l.setFilteringType(FilteringType.ACTIVITY_CARD);
		}
		else if (brandServerId > 0)
		{
			l.setFilteringObjectId(brandServerId);
			l.setFilteringType(FilteringType.BRAND);
		}
		else
		{
			l.setFilteringObjectId(0);
			l.setFilteringType(FilteringType.NONE);
		}

		System.out.println("PosListFragment 2 offerid="+offerId);
		
		return l;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<PosListItem>> loader, ArrayList<PosListItem> data)
	{
		LOGD(TAG, "onLoadFinished");

		adapter.setPoses(data);
		
		// For an empty or null result, a "PosList" action still in the pool keeps the progress
		// view up with no message; otherwise the list area is shown with the empty message.
		if (data == null || data.size() == 0)
		{
			if (requestPool.hasActionWithName("PosList"))
			{
				setListShown(false);
				emptyTextView.setVisibility(View.GONE);
			}
			else
			{
				setListShown(true);
				emptyTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			setListShown(true);
			emptyTextView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<PosListItem>> loader)
	{
		// Drops the adapter's items so it no longer holds data from the loader that was reset.
		adapter.setPoses(null);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = new Intent(getActivity(), PosActivity.class);
		// The id comes from the adapter's item id, cut to int; the brand server id is read from
		// the clicked item itself.
		intent.putExtra("POS_ID", (int) id);
		
		try
		{
			Pos.PosListItem posListItem = (Pos.PosListItem) l.getItemAtPosition(position);
			int sId = posListItem.brandServerId;
			intent.putExtra("BRAND_SERVER_ID", sId);
			
            startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public long getActivityCardId()
	{
		return activityCardId;
	}

	@Override
	public void setActivityCardServerId(int activityCardServerId)
	{
		LOGD(TAG, "setActivityCardServerId");

		this.activityCardId = activityCardServerId;
		
		// The restart runs onCreateLoader again, so the new id takes effect, unless MainActivity
		// reports an offer id above 0, which wins.
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public void onEventFired(EventType type, Object data)
	{
		LOGD(TAG, "onEventFired");

		// Only the footer is refreshed here; the data reload comes from the loader's own
		// POSES_CHANGED listener.
		hideFooterLoadingIfNecessary();
	}

	@Override
	public int getBrandServerId()
	{
		return brandServerId;
	}
	
	@Override
	public void setBrandServerId(int brandServerId)
	{
		this.brandServerId = brandServerId;
		
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}
	
	public void setOfferId(final int offerId)
	{
		this.offerId = offerId;
	}
	
	public int getOfferId()
	{
		// Returns the value last set here or last read from MainActivity in onCreateLoader.
		return this.offerId;
	}

	
	private void hideFooterLoadingIfNecessary()
	{
		LOGD(TAG, "hideFooterLoadingIfNecessary#1");
		
		// Only two cases act: everything loaded with the spinner showing removes it, and not
		// everything loaded with the spinner hidden adds it back. removeAllViews empties the
		// footer frame but leaves the footer itself in the list.
		if (Pos.isAllPosLoaded() && loadingProgressBarShown)
		{
			LOGD(TAG, "hideFooterLoadingIfNecessary#2");

			footerLoadingView.removeAllViews();
			loadingProgressBarShown = false;
		}
		else if (!Pos.isAllPosLoaded() && !loadingProgressBarShown)
		{
			LOGD(TAG, "hideFooterLoadingIfNecessary#3");

			footerLoadingView.addView(loadingProgressBar);
			loadingProgressBarShown = true;
		}
	}

}
