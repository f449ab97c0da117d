/*
 * Main-screen state while the offers list is shown and the cards drawer is closed. Choosing cards
 * opens the drawer and choosing nearby shows the positions screen, each moving to the matching
 * state. Opening the drawer another way also selects the cards tab so the tab bar stays in step.
 */
package com.TalraNo.Views.MainScreen.States;

import android.view.Gravity;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Views.MainScreen.MainActivity;

public class OffersOnScreenState implements ActivityState {
    private static final String TAG = LogUtils.makeLogTag(OffersOnScreenState.class);
    private MainActivity mainActivity;

    public OffersOnScreenState(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void actionsTabSelected() {

    }

    @Override
    public void cardsTabSelected() {
        // The state is switched right after openDrawer is called, without waiting for the drawer's
        // opened callback.
        mainActivity.getOffersAndCardsFragment().getDrawerLayout().openDrawer(Gravity.RIGHT);
        mainActivity.setState(mainActivity.getCardsOnScreenState());
    }

    @Override
    public void nearbyTabSelected() {
        mainActivity.showPosScreen();
        mainActivity.setState(mainActivity.getNearbyOnScreenState());
    }

    @Override
    public void cardsDrawerOpened() {
        mainActivity.getTabBar().selectTab(mainActivity.getCardsTab());
        mainActivity.setState(mainActivity.getCardsOnScreenState());
    }

    @Override
    public void cardsDrawerClosed() {
        // The drawer is already closed in this state, so closing it is only logged.
        LogUtils.LOGD(TAG, "cardsDrawerClosed");
    }

    @Override
    public void disableDrawerAnimationOnce() {

    }
}
