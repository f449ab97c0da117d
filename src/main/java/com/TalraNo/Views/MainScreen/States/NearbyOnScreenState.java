/*
 * Main-screen state while the nearby positions screen is shown. Choosing actions or cards sets the
 * drawer closed or open, moves to the matching state and brings back the offers-and-cards view.
 * All other events are ignored.
 */
package com.TalraNo.Views.MainScreen.States;

import android.view.Gravity;

import com.TalraNo.Views.MainScreen.MainActivity;

public class NearbyOnScreenState implements ActivityState {
    private MainActivity mainActivity;

    public NearbyOnScreenState(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void actionsTabSelected() {
        // Unlike CardsOnScreenState, there is no check that the fragment exists here.
        mainActivity.getOffersAndCardsFragment().getDrawerLayout().closeDrawer(Gravity.RIGHT);
        mainActivity.setState(mainActivity.getOffersOnScreenState());
        mainActivity.showActionsAndCards();
    }

    @Override
    public void cardsTabSelected() {
        // The drawer is opened before the view is brought back, so the cards are already shown
        // when it appears.
        mainActivity.getOffersAndCardsFragment().getDrawerLayout().openDrawer(Gravity.RIGHT);
        mainActivity.setState(mainActivity.getCardsOnScreenState());
        mainActivity.showActionsAndCards();
    }

    @Override
    public void nearbyTabSelected() {

    }

    @Override
    public void cardsDrawerOpened() {

    }

    @Override
    public void cardsDrawerClosed() {

    }

    @Override
    public void disableDrawerAnimationOnce() {

    }

}
