/*
 * Creates one card and one brand that setup is expected to drop, and one card and one brand it
 * must keep, after a launch. It then reruns the application's background setup on a live database
 * and polls until both abandoned rows are gone. Last, it checks that the kept rows survived the
 * same pass.
 */
package com.TalraNo;

import static org.junit.Assert.assertNotNull;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Brand;
import com.TalraNo.Model.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartCleanupTest {

    /** The start's setup drops the cards of abandoned add flows and the typed brands no card uses. */
    @Test
    public void startClearsAbandonedCardsAndBrands() throws Exception {
        Start.launch();
        Brand typed = new Brand();
        typed.setName("Брошенный бренд");
        HelperFactory.getHelper().getBrandDao().create(typed);
        Card abandoned = new Card();
        // Created bare, with no brand and no ready flag, so it matches the abandoned add flow that
        // setup deletes.
        HelperFactory.getHelper().getCardDao().create(abandoned);
        Card saved = new Card();
        saved.setBrand(typed);
        // The ready flag is what keeps this card, and its link in turn keeps the brand typed from
        // being dropped as unused.
        saved.setReadyToCreate(true);
        HelperFactory.getHelper().getCardDao().create(saved);
        Brand unused = new Brand();
        unused.setName("Никем не взятый");
        HelperFactory.getHelper().getBrandDao().create(unused);

        ((TalraNoApplication) RuntimeEnvironment.getApplication()).setupInBackground();
        // Setup runs off the test thread, so the test polls for both deletions instead of checking
        // right after the call.
        Start.waitFor(() -> HelperFactory.getHelper().getCardDao().queryForId(abandoned.getId()) == null
                && HelperFactory.getHelper().getBrandDao().queryForId(unused.getId()) == null);
        // Checked only after both deletions were seen, so a cleanup that also took ready cards or
        // their brands fails here.
        assertNotNull(HelperFactory.getHelper().getCardDao().queryForId(saved.getId()));
        assertNotNull(HelperFactory.getHelper().getBrandDao().queryForId(typed.getId()));
    }
}
