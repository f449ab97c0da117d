/*
 * Checks, against the in-process Backend, that pictures the app shows are requested once, written
 * to local files and reused. Each test starts the main screen through Start and then reads
 * Backend.paths from a recorded index, so that only requests made after that point are counted or
 * searched. Waits go through Start.waitFor with a check that returns null or false to mean not
 * yet. One test makes a thumb request fail once and expects a later start to show that thumb.
 * Another attaches four image paths to a server card and expects a CardList run to download them.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.UserInfo;
import com.TalraNo.ImageProcessor.ImageFileNameUtil;
import com.TalraNo.ImageProcessor.ReusingBitmapDrawable;
import com.TalraNo.NetClient.Actions.CardList;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.MainScreen.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Backend;
import server.Obj;

/** Images fetched once, kept in the app's files and shown. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    /**
     * Counts entries that start with Backend.IMG and end with the given path, so any prefix
     * between the two also matches. The list's own lock is held while iterating.
     */
    private static int count(String path) {
        synchronized (Backend.paths) {
            int n = 0;
            for (String p : Backend.paths) if (p.endsWith(path) && p.startsWith(Backend.IMG)) n++;
            return n;
        }
    }

    /**
     * Depth-first walk that collects the root and every ImageView below it into out, in child
     * order.
     */
    private static void imageViews(View v, List<ImageView> out) {
        if (v instanceof ImageView) out.add((ImageView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imageViews(((ViewGroup) v).getChildAt(i), out);
    }

    /** The offer thumbs that the main screen shows, once each of its thumb views shows its picture. */
    private static List<String> shownThumbs(MainActivity main) throws Exception {
        // Thumb paths of every backend offer; image views tagged with any other server path are
        // ignored below.
        List<String> thumbs = new ArrayList<>();
        for (Obj o : Backend.offers.values()) thumbs.add((String) o.get("thumb"));
        // The check yields null while any offer-thumb view lacks its ReusingBitmapDrawable, or
        // while no such view exists yet. Otherwise it yields the tagged paths, once per view, so a
        // thumb shown twice appears twice.
        return Start.waitFor(() -> {
            List<ImageView> views = new ArrayList<>();
            imageViews(main.getWindow().getDecorView(), views);
            List<String> paths = new ArrayList<>();
            for (ImageView v : views) {
                if (!thumbs.contains(v.getTag(R.id.serverPath))) continue;
                if (!(v.getDrawable() instanceof ReusingBitmapDrawable)) return null;
                paths.add((String) v.getTag(R.id.serverPath));
            }
            return paths.isEmpty() ? null : paths;
        });
    }

    @Test
    public void offerThumbsFetchedOnceCachedAndShown() throws Exception {
        // Size before launch, so the sublists below see only the requests of this launch.
        int before = Backend.paths.size();
        MainActivity main = Start.launch();
        List<String> shown = shownThumbs(main);
        for (String t : shown) assertTrue(t, ImageCache.getInstance().getLocalFile(t).exists());
        // Each shown thumb must match exactly one request since launch, by suffix, so a request
        // under the /m prefix counts.
        for (String t : shown) assertEquals(t, 1, Backend.paths.subList(before, Backend.paths.size()).stream()
                .filter(p -> p.endsWith(t)).count());

        // a second start shows them from the files
        int fetched = Backend.paths.size();
        assertTrue(shownThumbs(Start.launch()).containsAll(shown));
        // No exact IMG + "/m" + thumb request may appear after fetched, so the second screen took
        // its pictures from the local files.
        for (String t : shown) assertEquals(t, -1, Backend.paths.subList(fetched, Backend.paths.size()).indexOf(
                Backend.IMG + "/m" + t));
    }

    @Test
    public void thumbRefusedOnceIsFetchedByALaterView() throws Exception {
        Backend.start();
        String thumb = (String) Backend.offers.get(100001).get("thumb");
        // The first request for this thumb is answered with status 400; the wait below watches for
        // this entry to leave failOnce.
        Backend.failOnce.put(Backend.IMG + "/m" + thumb, 400);
        Start.launch();
        // waits until the refusal is handled: the request is answered and its task has ended
        ThreadPoolExecutor http = (ThreadPoolExecutor) NearbyTest.field(RequestPoolManager.getHttpService(), "threadPoolExecutor");
        // The HTTP pool counts as idle when its completed task count equals its task count, so the
        // refused download's task has ended before the relaunch.
        Start.waitFor(() -> !Backend.failOnce.containsKey(Backend.IMG + "/m" + thumb) && http.getCompletedTaskCount() == http.getTaskCount());
        // A fresh launch must still fetch and show the thumb that was refused before.
        assertTrue(shownThumbs(Start.launch()).contains(thumb));
    }

    @Test
    public void cardImagesDownloadedAfterCardList() throws Exception {
        Start.launch();
        // The backend customer behind the app's current session token.
        Obj me = Backend.customers.get(Backend.sessions.get(UserInfo.getToken()));
        Obj card = Backend.newCard(me, Backend.brands.get(1));
        String[] images = {"/card/00/00/2d/34.jpg", "/card/00/00/2d/38.jpg", "/card/00/00/2d/3c.jpg", "/card/00/00/2d/40.jpg"};
        ((Obj) card.get("actualImages")).putAll(new Obj(java.util.Map.of("frontThumb", images[0], "backThumb", images[1],
                "frontFull", images[2], "backFull", images[3])));
        // The card list sync is what should lead to these images being downloaded.
        RequestPoolManager.getInstance().executeAction(new CardList());
        Start.waitFor(() -> {
            // An image counts as done only when its local file length equals the backend's byte
            // length, so a partly written file keeps the wait going.
            for (String i : images) if (Backend.images.get(i).length != ImageFileNameUtil.getLocalFile(i).length()) return false;
            return true;
        });
        // Each path must also appear in at least one request under Backend.IMG.
        for (String i : images) assertTrue(i, count(i) >= 1);
    }
}
