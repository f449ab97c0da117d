/*
 * Contract for items carrying an offer id, read as long, set as int.
 */
package com.TalraNo.Views.MainScreen.Map;

public interface FilterableByOfferId {
    long getOfferId();
    void setOfferId(int offerId);
}
