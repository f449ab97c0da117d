/*
 * Builds a three-tab bar for actions, cards and nearby, with each tab's width a fraction of the
 * screen width. Subclasses must call initTabBar before using the getters, which return null until
 * then.
 */
package com.TalraNo.Views;

import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Views.Widgets.TabBar.UberTabBar;
import com.TalraNo.Views.Widgets.TabBar.UberTabView;

public abstract class BaseTabBarActivity extends HelpOverlayActivity {

    /**
     * The three factors sum to about 1 (0.39074075 + 0.39074075 + 0.21851853 = 1.00000003), so
     * together the tabs span the full width.
     */
    private static final float CARDS_TAB_WIDTH_FACTOR = 0.39074075F;
    private static final float NEARBY_TAB_WIDTH_FACTOR = 0.39074075F;
    private static final float ACTIONS_TAB_WIDTH_FACTOR = 0.21851853F;
    protected UberTabBar tabBar;
    protected UberTabView cardsTab;
    protected UberTabView actionsTab;
    protected UberTabView nearbyTab;

    protected void initTabBar() {
        tabBar = new UberTabBar(this);

        actionsTab = new UberTabView(this, "Акции", 0, -2,
                DeviceInfo.getInstance().getSizeRelativeToWidth(ACTIONS_TAB_WIDTH_FACTOR)
        );

        cardsTab = new UberTabView(this, "Карты", 0, -2,
                DeviceInfo.getInstance().getSizeRelativeToWidth(CARDS_TAB_WIDTH_FACTOR)
        );

        nearbyTab = new UberTabView(this, "Рядом", 0, -2,
                DeviceInfo.getInstance().getSizeRelativeToWidth(NEARBY_TAB_WIDTH_FACTOR)
        );

        // Tabs are added in the order actions, cards, nearby, not in the order the fields are
        // declared.
        tabBar.addTab(actionsTab);
        tabBar.addTab(cardsTab);
        tabBar.addTab(nearbyTab);
    }

    public UberTabBar getTabBar() {
        return tabBar;
    }

    public UberTabView getCardsTab() {
        return cardsTab;
    }

    public UberTabView getActionsTab() {
        return actionsTab;
    }

    public UberTabView getNearbyTab() {
        return nearbyTab;
    }
}
