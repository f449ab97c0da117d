/*
 * Tests developer-only code. One test checks that the image-cache test screen loads every
 * DataProvider image through the backend's image path and that reshuffling rebuilds its list. The
 * other creates a card and updates its temporary id, expecting exactly one logic error report,
 * sent only when a non-zero id is set to zero.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.Views.Test.DataProvider;
import com.TalraNo.Views.Test.TestActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Backend;

/** Developer code: the image-cache test screen and the card-id watch of CardDao. */
@RunWith(RobolectricTestRunner.class)
public class DevCodeTest {

    @Test
    public void imageCacheTestScreenShowsEveryTestImageAndReloads() throws Exception {
        Start.launch();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Waits until the adapter holds one item for each path, then checks that each path was
        // requested under IMG plus "/m".
        Start.waitFor(() -> list.getAdapter().getCount() == DataProvider.paths.length);
        for (String path : DataProvider.paths) {
            assertTrue(path, Backend.paths.contains(Backend.IMG + "/m" + path));
        }
        // Robolectric gives the list no size until it is measured and laid out, and getChildAt(0)
        // has no row before that.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ImageView raw = list.getChildAt(0).findViewById(R.id.right_image);
        assertNotNull(((BitmapDrawable) raw.getDrawable()).getBitmap());
        // the left image of the row comes through ImageCache: a second fetch of the same picture
        String shown = Backend.IMG + "/m" + raw.getTag(R.id.serverPath);
        // The right image is fetched directly, and the left one fetches the same picture again
        // through ImageCache, so that path appears twice.
        Start.waitFor(() -> Backend.paths.stream().filter(shown::equals).count() == 2);

        Object first = list.getAdapter().getItem(0);
        NearbyTest.find(activity.getWindow().getDecorView(), activity.getString(R.string.lt_reshuffle)).performClick();
        // Compares by identity: reshuffling must put a different object at position 0 while
        // keeping the same count.
        Start.waitFor(() -> list.getAdapter().getItem(0) != first);
        assertEquals(DataProvider.paths.length, list.getAdapter().getCount());
        assertNotSame(first, list.getAdapter().getItem(0));
    }

    @Test
    public void cardUpdateReportsOnlyATemporaryIdDroppedToZero() throws Exception {
        Start.launch();
        Card card = new Card();
        card.setTmpCardId(7);
        HelperFactory.getHelper().getCardDao().create(card);
        // An update that keeps the id at 7 must not report anything. Only the drop to zero at 601
        // does.
        card.setTmpCardId(7);
        HelperFactory.getHelper().getCardDao().update(card);
        card.setTmpCardId(0);
        HelperFactory.getHelper().getCardDao().update(card);
        // The report reaches the backend asynchronously, so the test waits for it and for requests
        // to go idle before counting.
        Start.waitFor(() -> !Backend.logicErrors.isEmpty() && Start.requestsIdle());
        assertEquals(1, Backend.logicErrors.size());
        assertTrue(Backend.logicErrors.get(0).toString().contains("Temp card ID is setting to zero"));
    }
}
