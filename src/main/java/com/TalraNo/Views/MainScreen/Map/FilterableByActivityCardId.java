/*
 * Contract for items carrying an activity card id, read as long, set as int.
 */
package com.TalraNo.Views.MainScreen.Map;

public interface FilterableByActivityCardId {
    long getActivityCardId();
    void setActivityCardServerId(int activityCardServerId);
}
