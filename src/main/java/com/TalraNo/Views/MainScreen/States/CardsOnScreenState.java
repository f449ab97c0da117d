/*
 * Main-screen state while the cards drawer is open. Choosing the actions tab closes the drawer and
 * returns to the offers state, closing the drawer selects the actions tab and does the same, and
 * choosing nearby shows the positions screen. disableDrawerAnimationOnce sets a flag that makes
 * only the next close done by actionsTabSelected skip its animation.
 */
package com.TalraNo.Views.MainScreen.States;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.MainScreen.OffersAndCards.OffersAndCardsFragment;
import com.TalraNo.Views.Widgets.TalraNoDrawerLayout;

public class CardsOnScreenState implements ActivityState {
    private MainActivity mainActivity;
    private boolean notAnimateDrawer;

    public CardsOnScreenState(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void actionsTabSelected() {
        OffersAndCardsFragment offersAndCardsFragment = mainActivity.getOffersAndCardsFragment();
        // Without the fragment nothing changes, and the state stays on cards.
        if( offersAndCardsFragment != null ){
            TalraNoDrawerLayout drawerLayout = mainActivity.getOffersAndCardsFragment().getDrawerLayout();
            // The flag is cleared right after the close, so later closes animate again.
            drawerLayout.closeDrawer(Gravity.RIGHT, !notAnimateDrawer);
            notAnimateDrawer = false;
            // Unlocks the drawer so it can be swiped again in the offers state.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mainActivity.setState(mainActivity.getOffersOnScreenState());
        }
    }

    @Override
    public void cardsTabSelected() {

    }

    @Override
    public void nearbyTabSelected() {
        mainActivity.showPosScreen();
        mainActivity.setState(mainActivity.getNearbyOnScreenState());
    }

    @Override
    public void cardsDrawerOpened() {

    }

    @Override
    public void cardsDrawerClosed() {
        // The tab bar is moved to the actions tab so it matches a drawer that was closed other
        // than through the tab.
        mainActivity.getTabBar().selectTab(mainActivity.getActionsTab());
        mainActivity.setState(mainActivity.getOffersOnScreenState());
    }

    @Override
    public void disableDrawerAnimationOnce() {
        notAnimateDrawer = true;
    }
}
