/*
 * Shows an array of Offer objects as narrow offer rows. setOffers swaps the array and notifies the
 * list. getView reuses or inflates a row, keeping its image views in a ViewHolder tag. It toggles
 * the coming-soon badge and the not-viewed marker, loads the thumbnail, and fills the row from the
 * adapter and then from the offer. getView sets currentOffer first, and getStartTime and
 * getFinishTime read it, so those getters only give the right row while getView runs.
 */
package com.TalraNo.Views.MainScreen.OffersAndCards;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.Utils;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.Model.Offer;
import com.TalraNo.R;

import java.text.SimpleDateFormat;

public class OfferListAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private Offer[] offers;
	/**
	 * Set at the start of each getView call; the date getters depend on it.
	 */
	private Offer currentOffer;
	private Resources resources;
	private ImageCache imageCache;

	public OfferListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		imageCache = ImageCache.getInstance();
	}

	public Offer[] getOffers() {
		return offers;
	}

	/**
	 * The array is held as passed, without a copy, and the list refreshes through
	 * notifyDataSetChanged.
	 */
	public void setOffers(Offer[] offers) {
		this.offers = offers;
		this.notifyDataSetChanged();
	}

	@Override public int getCount() {
		// A null array shows an empty list; getItem and getItemId expect a position below this
		// count.
		return offers == null ? 0 : offers.length;
	}

	@Override public Object getItem(int position) {
		return offers[position];
	}

	@Override public long getItemId(int position) {
		return offers[position].getId();
	}

	@Override public View getView(final int position, View convertView, final ViewGroup parent) {
		currentOffer = offers[position];

		RelativeLayout offerView = (RelativeLayout) convertView;
		// Rows are inflated and tagged only when there is no view to recycle, and fonts are set up
		// only then.
		if (offerView == null) {
			offerView = (RelativeLayout) inflater.inflate(R.layout.li_offer_narrow, parent, false);

			OfferListAdapter.ViewHolder holder = new ViewHolder();
			holder.comingSoonImageView = (ImageView) offerView.findViewById(R.id.comingSoon);
			holder.thumbImageView = (ImageView) offerView.findViewById(R.id.narrowThumb);
			holder.notViewed = (ImageView) offerView.findViewById(R.id.offerNotViewed);

			offerView.setTag(holder);
			
			Utils.setupFonts(offerView);
		}

		OfferListAdapter.ViewHolder holder = (OfferListAdapter.ViewHolder) offerView.getTag();

		ImageView comingSoonImageView = holder.comingSoonImageView;
		// Both dates are formatted to dd.MM.yyyy strings before they reach isComingSoon.
		if (Offer.isComingSoon(getStartTime(), getFinishTime())) {
			comingSoonImageView.setVisibility(View.VISIBLE);
		} else {
			comingSoonImageView.setVisibility(View.GONE);
		}

		ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);

		// Both sizes are given, matching WIDTH_AND_HEIGHT_KNOWN; pixel values are truncated to
		// int.
		options.width = (int) resources.getDimension(R.dimen.Li_Offer_Narrow_Thumb_Width);
		options.height = (int) resources.getDimension(R.dimen.Li_Offer_Narrow_Thumb_Height);

		imageCache
				.showBitmapInImageView(currentOffer.getThumb(),
									   holder.thumbImageView,
									   options,
									   null,
									   "OfferList",
									   R.drawable.li_mock_offer);

		holder.notViewed.setVisibility(currentOffer.getCountNotViewed() > 0 ? View.VISIBLE : View.GONE);

		// The adapter itself is passed as a data source, which is why currentOffer must already
		// point at this row.
		Utils.fillViewsWithData(this, offerView);
		Utils.fillViewsWithData(currentOffer, offerView);

		return offerView;
	}

	private static class ViewHolder {
		public ImageView comingSoonImageView;
		public ImageView thumbImageView;
		public ImageView notViewed;
	}

	/**
	 * A new SimpleDateFormat is made on each call, using the default locale and time zone, with
	 * zero-padded day and month and a four-digit year. Before the first getView, currentOffer is
	 * null and this throws NullPointerException.
	 */
	public String getStartTime() {
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		return df.format( currentOffer.getStartTime() );
	}

	public String getFinishTime() {
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		return df.format( currentOffer.getFinishTime() );
	}
}
