/*
 * Turns rows of a card-and-brand cursor into card list items. newView inflates a row and sets its
 * brand title font. bindView rebuilds a Brand and a Card from named and positional columns and
 * fills the row from them. It then loads the front thumbnail through ImageCache and shows the
 * offers icon. Finally it dims shared or returned cards and blacks out cards that are not
 * activated. convertToString gives the brand name as the row's text.
 */
package com.TalraNo.Views.MainScreen.OffersAndCards;

import static com.TalraNo.Common.LogUtils.LOGD;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.Widgets.typefacesupport.TextViewWithTypeface;
import com.TalraNo.Views.helpers.ActivityCaller;

public class CardListCursorAdapter extends CursorAdapter {

    private final static String TAG = LogUtils.makeLogTag(CardListCursorAdapter.class);
	private LayoutInflater layoutInflater;

    /**
     * The adapter starts with a null cursor and autoRequery off, so it shows no rows until a
     * cursor is handed to it.
     */
    public CardListCursorAdapter(Context context) {
		super(context, null, false);
		layoutInflater = LayoutInflater.from(context);
	}


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflating against the parent with attachToRoot false keeps the layout params from
        // li_card_main, while the list attaches the view itself.
        RelativeLayout cardView = (RelativeLayout) layoutInflater.inflate(R.layout.li_card_main, viewGroup, false);

        TextView brandTitle = (TextView)cardView.findViewById(R.id.brandTitle);
        // The font is set only here because newView runs just for new rows, and recycled rows keep
        // their typeface.
        brandTitle.setTypeface(Fonts.getRegularFont());

        return cardView;
    }

    @Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
        // getColumnIndex returns -1 for a name the cursor lacks, so every named column read below
        // must be present in the loader's query.
        LOGD(TAG, "bindView: " + cursor.getString(cursor.getColumnIndex("_id")));
        final RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.layout);

		final Brand brand = new Brand();
		brand.setName(cursor.getString(cursor.getColumnIndex("name")));
		brand.setServerId(cursor.getInt(cursor.getColumnIndex("brandServerId")));

		final Card card = new Card();
		// Column 1 is read by position; in the loader's SELECT it is card.frontThumb, so that
		// column order must be kept.
		card.setFrontThumb(cursor.getString(1));
		card.setOffersCount(cursor.getInt(cursor.getColumnIndex("offersCount")));
        // SQLite stores these flags as integers, and any non-zero value counts as true.
        card.setFormFilled(cursor.getInt(cursor.getColumnIndex("formFilled")) != 0);
        card.setActivated(cursor.getInt(cursor.getColumnIndex("activated")) != 0);
		card.setActivationType(cursor.getInt(cursor.getColumnIndex("activationType")));
		// A null value leaves the card's default. A non-null value must exactly match a
		// FormInsistenceType constant name, or valueOf throws IllegalArgumentException.
		String formInsistenceTypeString = cursor.getString(cursor.getColumnIndex("formInsistenceType"));
		if (formInsistenceTypeString != null) {
			card.setFormInsistenceType(Card.FormInsistenceType.valueOf(formInsistenceTypeString));
		}
		card.setBrand(brand);
		card.setServerId(cursor.getInt(cursor.getColumnIndex("cardServerId")));

		Utils.fillViewsWithData(brand, layout);
		Utils.fillViewsWithData(card, layout);

		// Column 0 is card._id in the loader's SELECT.
		int cardId = cursor.getInt(0);

		// The id is locked before the thumbnail request and released right after
		// showBitmapInImageView returns; the release reads column 0 again, which gives the same
		// id.
		Card.lockCardWithId(cardId);
		ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.ONLY_ONE_DIMENSION_AND_ASPECT_KNOWN);

		Resources resources = context.getResources();
		// getDimension returns pixels as a float and the cast truncates, so 151.7 px becomes 151.
		// Only width and aspect are set, matching ONLY_ONE_DIMENSION_AND_ASPECT_KNOWN.
		options.width = (int)resources.getDimension(R.dimen.cardListCardWidth);

		// The aspect is stored as a float dimen, so it is read through TypedValue with references
		// resolved.
		TypedValue tv = new TypedValue();
		resources.getValue(R.dimen.cardListCardAspect, tv, true);
		options.aspect = tv.getFloat();
		ImageCache.getInstance()
				.showBitmapInImageView(card.getFrontThumb(),
									   (ImageView)view.findViewById(R.id.card),
									   options,
									   null,
									   "CardList",
									   R.drawable.li_mock_card);

		Card.releaseCardWithId(cursor.getInt(0));

		View icon = layout.findViewById(R.id.offerIcon);
		// The offers icon is shown only when offersCount is above zero. A recycled icon that is
		// GONE may still hold an earlier listener, but a GONE view gets no clicks.
		icon.setVisibility(card.getOffersCount() > 0 ? View.VISIBLE : View.GONE);
		if (icon.getVisibility() == View.VISIBLE) {
			icon.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					ActivityCaller.showOffersOfCard(context, card);
				}
			});
		}

        // Alpha is reset and then set again on every bind, because the row may have been dimmed
        // for an earlier card.
        applySharedAndReturnedDesign(layout, cursor);

		final View blackout = view.findViewById(R.id.cardBlackout1);

		card.getFormInsistenceType();
		// Both branches set the tag, the label and the blackout, so a recycled row never carries
		// the state of its previous card.
		if (!card.isActivated()) {
			view.setTag("VISIBLE");
			TextViewWithTypeface txtActivated = (TextViewWithTypeface)view.findViewById(R.id.txtActivated);
			txtActivated.setVisibility(View.VISIBLE);
			blackout.setVisibility(View.VISIBLE);
		} else {
		  blackout.setVisibility(View.GONE);
		  view.findViewById(R.id.txtActivated).setVisibility(View.GONE);
		  view.setTag(null);
		}

        final View itemView = view;
		// Stretch the blackout over the whole item once it has been laid out
		blackout.post(new Runnable() {
			@Override
			public void run() {
				// The layout params are changed in place and set back, so the blackout takes the
				// item's measured size after the posted layout pass.
				ViewGroup.LayoutParams layoutParams = blackout.getLayoutParams();
				layoutParams.width = itemView.getWidth();
				layoutParams.height = itemView.getHeight();
				blackout.setLayoutParams(layoutParams);
				blackout.requestLayout();
			}
		});

	}

    /**
     * Alpha needs API 11 or higher, so below that nothing is dimmed. Sharing status is read by
     * position from column 2, which is card.sharingStatus in the loader's SELECT.
     */
    private void applySharedAndReturnedDesign(RelativeLayout layout, Cursor cursor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            layout.setAlpha(1.0f);
        }

        String sharingStatusStr = cursor.getString(2);
        if (sharingStatusStr != null) {
            // An unknown status name makes valueOf throw; a null status leaves the row at full
            // opacity.
            Card.SharingStatus sharingStatus = Card.SharingStatus.valueOf(sharingStatusStr);
            if (sharingStatus == Card.SharingStatus.SHARED || sharingStatus == Card.SharingStatus.RETURNED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    layout.setAlpha(0.5f);
                }
            }
        }
    }

    @Override
	public CharSequence convertToString(Cursor cursor) {
		// The brand name column serves as the row's text, for example when the adapter feeds a
		// filter or an autocomplete field.
		return cursor.getString(cursor.getColumnIndex("name"));
	}
}
