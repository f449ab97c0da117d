/*
 * Background loader that builds one ListItem per DataProvider path, gives each a random sort key
 * and returns them sorted by it, which yields a shuffled list. TestActivity starts it as loader 0
 * and forces a reload from its button.
 */
package com.TalraNo.Views.Test;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class ItemsLoader extends AsyncTaskLoader<ImagesListAdapter.ListItem[]> {
    /**
     * Seeded with the current time, so each process run shuffles differently.
     */
    private Random random = new Random(System.currentTimeMillis());

    public ItemsLoader(Context context) {
        super(context);
    }

    @Override
    public ImagesListAdapter.ListItem[] loadInBackground() {
        // Создаем заданное количество строк
        ImagesListAdapter.ListItem[] items = new ImagesListAdapter.ListItem[DataProvider.paths.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ImagesListAdapter.ListItem();
            items[i].uriString = DataProvider.paths[i];
            // nextFloat is in [0, 1), so keys lie in 0..999, and two items may share a key.
            items[i].sortValue = (int) (random.nextFloat() * 1000f);
        }
        // Сортируем их просто в случайном порядке
        Arrays.sort(items, new Comparator<ImagesListAdapter.ListItem>() {
            @Override
            public int compare(ImagesListAdapter.ListItem lhs, ImagesListAdapter.ListItem rhs) {
                // Both keys lie in 0..999, so the difference cannot overflow. Example: 312 and 45
                // give 267, which is positive, so the second item sorts first. Equal keys return
                // 0, and Arrays.sort on objects is stable, so those items keep their path order.
                return lhs.sortValue - rhs.sortValue;
            }
        });
        return items;
    }

    /**
     * forceLoad runs on every start, not only the first. No cached result is redelivered, so each
     * start produces a fresh shuffle.
     */
    @Override
    protected void onStartLoading() {
        // Обеспечиваем, чтобы загрузчик при первом же запуске пошел в работу
        forceLoad();
    }
}
