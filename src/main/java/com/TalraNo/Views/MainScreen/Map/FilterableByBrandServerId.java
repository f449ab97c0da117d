/*
 * Contract for items carrying a brand server id, read and set as int.
 */
package com.TalraNo.Views.MainScreen.Map;

public interface FilterableByBrandServerId {
    int getBrandServerId();
    void setBrandServerId(int brandServerId);
}
