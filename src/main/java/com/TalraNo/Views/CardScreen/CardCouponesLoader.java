/*
 * Loads the coupons of one card on a background thread and keeps the last list. A restarted loader
 * redelivers that list without querying again; reset discards it.
 */
package com.TalraNo.Views.CardScreen;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.TalraNo.Model.CardCoupone;

import java.util.ArrayList;

public class CardCouponesLoader extends AsyncTaskLoader<ArrayList<CardCoupone>> {
    private int cardId;
    private ArrayList<CardCoupone> result;

    public CardCouponesLoader(Context context, int cardId) {
        super(context);
        this.cardId = cardId;
    }

    @Override
    public ArrayList<CardCoupone> loadInBackground() {
        // A new list is filled in place by loadCoupones and cached before being returned.
        ArrayList<CardCoupone> lst = new ArrayList<CardCoupone>();
        CardCoupone.loadCoupones(lst, cardId);
        result = lst;
        return result;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered directly; only the first start, or a start after reset,
        // triggers a background load.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        result = null;
    }
}
