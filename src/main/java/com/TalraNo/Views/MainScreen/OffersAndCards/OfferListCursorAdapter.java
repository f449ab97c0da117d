/*
 * A cursor adapter for narrow offer rows. newView inflates a row, keeps five child views in a
 * ViewHolder tag and sets fonts once. bindView points the cursor field at the row being bound. It
 * then toggles the coming-soon badge from the raw date strings, loads the thumbnail, and fills the
 * row through the adapter's getters. It writes the formatted start and finish dates and shows the
 * not-viewed marker. Last, it clears the cursor field, so the getters give row data only while
 * bindView runs.
 */
package com.TalraNo.Views.MainScreen.OffersAndCards;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.Utils;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.Model.Offer;
import com.TalraNo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OfferListCursorAdapter extends CursorAdapter{
	private LayoutInflater layoutInflater;
	/**
	 * This field is separate from the cursor CursorAdapter holds; it is non-null only during
	 * bindView.
	 */
	private Cursor cursor;
	private Resources resources;
	private ImageCache imageCache;
	
	public OfferListCursorAdapter(Context context) {
		super(context, null, false);
        layoutInflater = LayoutInflater.from(context);
		resources = context.getResources();
		imageCache = ImageCache.getInstance();
	}

	@Override public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		RelativeLayout offerView = (RelativeLayout) layoutInflater.inflate(R.layout.li_offer_narrow, viewGroup, false);

		ViewHolder holder = new ViewHolder();
		holder.comingSoonImageView = (ImageView) offerView.findViewById(R.id.comingSoon);
		holder.thumbImageView = (ImageView) offerView.findViewById(R.id.narrowThumb);
		holder.startDateTextView = (TextView) offerView.findViewById(R.id.startDate);
		holder.finishDateTextView = (TextView) offerView.findViewById(R.id.finishDate);
		holder.notViewed = (ImageView) offerView.findViewById(R.id.offerNotViewed);

		offerView.setTag(holder);
		
		Utils.setupFonts(offerView);
		
		return offerView;
	}

	@Override public void bindView(View view, Context context, Cursor cursor) {
		// The getters below read from this cursor while the view is being bound
		this.cursor = cursor;
		
		// The tag is set in newView, so every view bound here must come from newView.
		ViewHolder holder = (ViewHolder) view.getTag();

		ImageView comingSoonImageView = holder.comingSoonImageView;
		
		// The raw stored date strings go to isComingSoon here; the getters below parse and
		// reformat them separately.
		String startTime = cursor.getString(cursor.getColumnIndex("startTime"));
		String finishTime = cursor.getString(cursor.getColumnIndex("finishTime"));
		
		if (Offer.isComingSoon(startTime, finishTime)) {
			comingSoonImageView.setVisibility(View.VISIBLE);
		} else {
			comingSoonImageView.setVisibility(View.GONE);
		}
		
		// Both thumb sizes are set, as WIDTH_AND_HEIGHT_KNOWN needs, and the card placeholder
		// drawable is passed as a fallback.
		final ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);
		
		options.width = (int) resources.getDimension(R.dimen.Li_Offer_Narrow_Thumb_Width);
		options.height = (int) resources.getDimension(R.dimen.Li_Offer_Narrow_Thumb_Height);
		
		imageCache.showBitmapInImageView(getThumb(), holder.thumbImageView, options, null, "OfferList", R.drawable.li_mock_card);
		Utils.fillViewsWithData(this, (ViewGroup) view);
		// Each date string is parsed to epoch milliseconds and formatted back as dd.MM.yyyy.
		holder.startDateTextView.setText(getStartTime());
		holder.finishDateTextView.setText(getFinishTime());

		// The value is the count of not-viewed items for the row, and any count above zero shows
		// the marker.
		int isViewed = cursor.getInt(cursor.getColumnIndex("cntNotViewed")); 
		holder.notViewed.setVisibility(isViewed > 0 ? View.VISIBLE : View.GONE);

		// After clearing, a getter called outside bindView throws NullPointerException instead of
		// reading another row.
		this.cursor = null;
	}
	
	private static class ViewHolder {
		public ImageView comingSoonImageView;
		public ImageView thumbImageView;
		public TextView startDateTextView;
		public TextView finishDateTextView;
		public ImageView notViewed;
	}

	public String getStartTime() {
		Date date = new Date();
		// Utils.dateStringToTimestamp turns the stored string into milliseconds for Date.setTime.
		date.setTime(Utils.dateStringToTimestamp( cursor.getString(cursor.getColumnIndex("startTime")) ) );
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		return df.format( date );
	}

	public String getFinishTime() {
		Date date = new Date();
		date.setTime(Utils.dateStringToTimestamp( cursor.getString(cursor.getColumnIndex("finishTime")) ) );
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		return df.format( date );
	}
	
	public String getBrandName() {
		// A colon is appended, so "Shop" becomes "Shop:"; by Java string rules a null name becomes
		// "null:".
		return cursor.getString(cursor.getColumnIndex("name")) + ":";
	}
	public String getPromoTitle() {
		return cursor.getString(cursor.getColumnIndex("promoTitle"));
	}
	public String getThumb() {
		String result = cursor.getString(cursor.getColumnIndex("thumb"));
		return result;
	}

}
