/*
 * Builds the card list cursor on a loader background thread by running the SQL it was given, with
 * only the first selection argument bound. When exactly two arguments are passed, the second is
 * kept as a brand-name prefix filter. When a positive nearest card server id is set, a second
 * query fetches that one card (optionally filtered by brand prefix) and MergeCursor puts it before
 * the list rows. Otherwise the list cursor is returned alone.
 */
package com.TalraNo.Views.MainScreen.OffersAndCards;

import static com.TalraNo.Common.LogUtils.LOGD;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.SqlCursorLoader;

public class CardListCursorLoader extends SqlCursorLoader {

	private static String TAG = LogUtils.makeLogTag(CardListCursorLoader.class);
	private static boolean DEBUG = false;
	private String filterString;

	public CardListCursorLoader(Context context, SQLiteDatabase db, String sql, String[] selectionArgs) {
		super(context, db, sql, selectionArgs);
		
		// With null or one argument, filterString stays null; only exactly two arguments set it.
		if (selectionArgs != null && selectionArgs.length == 2) {
			filterString = selectionArgs[1];
			System.out.println("CardListCursorLoader filterString=" + filterString);
		}
	}

	@Override
	public Cursor loadInBackground() {
		LOGD(TAG, "loadInBackground");

		long nearestCardServerId = 0;

		Cursor filteredCursor = null;

		if (nearestCardServerId > 0) {
			// An empty filter counts as no filter. The LIKE clause and its argument are left out
			// together, so the placeholder and argument counts always match; a filter of "Co"
			// becomes the argument "Co%", a prefix match.
			boolean noFilter = filterString == null || filterString.length() == 0;
			filteredCursor = db.rawQuery("SELECT card._id, "
					+ "card.frontThumb, "
					+ "card.sharingStatus, "
					+ "card.brand_id, "
					+ "Brand.name, "
					+ "card.offersCount, "
					+ "Brand.serverId as brandServerId , "
					+ "card.serverId as cardServerId, "
					+ "card.formInsistenceType, "
					+ "card.formFilled, "
					+ "card.activated "
					+ "FROM card "
					+ "LEFT JOIN Brand "
					+ "ON Brand._id = card.brand_id "
					+ "WHERE card.deleted = 0 AND "
					+ "card.serverId = ? AND "
					+ (noFilter ? "" : "Brand.name like ? and ")
					+ "( "
					+ "card.serverId <> 0 OR "
					+ "card.readyToCreate = 1 )",
					noFilter
							? new String[] { String.valueOf(nearestCardServerId) }
							: new String[] { String.valueOf(nearestCardServerId), filterString + "%" });
		}

		// selectionArgs must be non-null with at least one element, and sql must have exactly one
		// placeholder, because only selectionArgs[0] is bound.
		final Cursor listCursor = db.rawQuery(sql, new String[] { selectionArgs[0] });

		// In the merged cursor the single filtered card comes first, then the list rows.
		if (filteredCursor != null) {
			LOGD(TAG, "loadInBackground: merged");
			return new MergeCursor(new Cursor[] { filteredCursor, listCursor });
		} else {
			LOGD(TAG, "loadInBackground: list");
			return listCursor;		
		}
	}
}
