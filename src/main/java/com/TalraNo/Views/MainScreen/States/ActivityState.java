/*
 * Events from the main screen's tabs and cards drawer, each handled by the current state.
 */
package com.TalraNo.Views.MainScreen.States;

public interface ActivityState {
    void actionsTabSelected();
    void cardsTabSelected();
    void nearbyTabSelected();
    void cardsDrawerOpened();
    void cardsDrawerClosed();
    void disableDrawerAnimationOnce();
}
