/*
 * Drives the brand catalogue sync through the main screen's add-card button against the in-process
 * Backend, and checks that parallel handling of one brand stores a single row. The first test lets
 * the launch's own /brand/list request finish, changes Backend.brands, and clears the stored sync
 * time so the next tap must sync. It then compares the local Brand table with the server's list. A
 * second tap right away must neither send a request nor restamp the time. The second test releases
 * eight threads at once on one brand JSON.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Brand;
import com.TalraNo.Views.MainScreen.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Backend;
import server.Obj;

/** The brand list, synced on the add-card tap at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class BrandSyncTest {

    @Test
    public void brandListSyncsOnAddCardAndOncePerDay() throws Exception {
        MainActivity main = Start.launch();
        // Waiting for the launch's sync first keeps its late reply from being taken for the tap's,
        // since the count used below is read only after this.
        Start.waitFor(() -> AccountTest.count("/brand/list") > 0 && Start.requestsIdle()); // the start's own sync
        // Brand 2 leaves the catalogue and a copy of it joins under id 77 with a new name, so a
        // correct sync must both drop one row and add one.
        Obj removed = Backend.brands.remove(2);
        Obj added = new Obj();
        added.putAll(removed);
        added.put("id", 77);
        added.put("name", "Пекарня Колос");
        Backend.brands.put(77, added);
        // Without clearing the stored time, the launch's sync moments ago would make the tap skip
        // the request as already done today.
        Brand.clearBrandListUpdateTime();
        int sent = AccountTest.count("/brand/list");
        main.findViewById(R.id.addCardButton).performClick();
        Start.waitFor(() -> AccountTest.count("/brand/list") > sent && Start.requestsIdle());
        List<String> names = new ArrayList<>();
        for (Brand b : HelperFactory.getHelper().getBrandDao().queryForAll()) names.add(b.getName());
        assertTrue(names.toString(), names.contains("Пекарня Колос"));
        assertFalse(names.toString(), names.contains(removed.get("name")));
        // Equal sizes show that no stale row stayed beside the new one.
        assertEquals(Backend.brands.size(), names.size());

        // within a day another tap queues nothing: the tap decides at once, and keeps the first tap's time
        long stamped = Brand.getBrandListUpdateTime();
        main.findViewById(R.id.addCardButton).performClick();
        assertEquals(stamped, Brand.getBrandListUpdateTime());
        // sent + 1 is only the first tap's request; the second tap added none.
        assertEquals(sent + 1, AccountTest.count("/brand/list"));
        // Puts Backend.brands back as it was before this test, because the Backend maps are static
        // and shared.
        Backend.brands.remove(77);
        Backend.brands.put(2, removed);
    }

    /** The brand, offer and card lists are handled on parallel threads; a new brand they all bring is one row. */
    @Test
    public void brandBroughtByParallelRepliesIsStoredOnce() throws Exception {
        Start.launch();
        JSONObject brand = new JSONObject().put("id", 88).put("name", "Сыроварня").put("categoryIds", new JSONArray());
        // Each thread blocks in await until the eighth arrives, so all eight calls start together
        // and race on the same brand.
        CyclicBarrier together = new CyclicBarrier(8);
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            threads.add(new Thread(() -> {
                try {
                    together.await();
                    Brand.createOrUpdateFromJsonAndReturnId(brand);
                } catch (Exception e) {
                    // Wrapping lets the lambda throw checked exceptions. join does not rethrow a
                    // thread's failure, so the row count below is the real check.
                    throw new RuntimeException(e);
                }
            }));
        }
        for (Thread t : threads) t.start();
        for (Thread t : threads) t.join();
        // One row with serverId 88, however many threads found the brand new.
        assertEquals(1, HelperFactory.getHelper().getBrandDao().queryForEq("serverId", 88).size());
    }
}
