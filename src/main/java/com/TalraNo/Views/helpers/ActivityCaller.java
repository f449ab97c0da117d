/*
 * Opens the main screen on the offers of a given card, passing the card's and its brand's server
 * ids plus a reset flag as extras. CLEAR_TOP with SINGLE_TOP hands the intent to an existing
 * MainActivity in the task instead of stacking a new one.
 */
package com.TalraNo.Views.helpers;

import android.content.Context;
import android.content.Intent;

import com.TalraNo.Model.Card;
import com.TalraNo.Views.MainScreen.MainActivity;

public class ActivityCaller {

	public static void showOffersOfCard(Context c, Card card) {
		Intent intent = new Intent(c, MainActivity.class);
		intent.putExtra("SHOW_OFFERS_AND_FILTER_BY_COVERAGE_CARD_SERVER_ID", card.getServerId());
		intent.putExtra("OFFERS_CARD_BRAND_SERVER_ID", card.getBrand().getServerId());
		intent.putExtra("RESET_OFFERS_LIST_SHOWN_FLAG", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		c.startActivity(intent);
	}
	
}
