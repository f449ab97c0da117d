/*
 * Drives the app's screens through Robolectric: launch and first-run handling, the tutorial pager,
 * MainActivity's tabs, help overlay, menu and back handling, and the help web page. JUnit runs the
 * methods in name order, as the annotation sets, and a_ asserts a first run while b_ expects no
 * registration advice. Screens the app starts are not opened by Robolectric; the tests read the
 * started intents through nextStarted and build the wanted activity themselves. Views are reached
 * by class and text with child, and touched with tap, because the shell reacts to touch events
 * rather than clicks.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Views.CabinetScreens.CabinetActivity;
import com.TalraNo.Views.CabinetScreens.CheckRegistrationActivity;
import com.TalraNo.Views.FeedbackActivity;
import com.TalraNo.Views.HelpActivity;
import com.TalraNo.Views.MainScreen.MainActivity;
import com.TalraNo.Views.MainScreen.Map.PosListContainerFragment;
import com.TalraNo.Views.SettingsActivity;
import com.TalraNo.Views.SplashScreen;
import com.TalraNo.Views.tutorial.TutorialActivity;
import com.TalraNo.Views.userform.FormActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.Backend;

/** Start, splash, first-run tutorial and advice, the main shell and its menu. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {

    /** A finger tap: the shell's tabs and menu items act on touch events. */
    static void tap(View v) {
        // Down and up at local point (1,1), 50 ms apart with no meta state, so the view's touch
        // handling sees a complete, short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Robolectric draws no frames: runs the drawer's settle step as a frame would. */
    static boolean drawn(View v) {
        // computeScroll lets the drawer's drag helper step its settle animation; returning true
        // lets it sit inside a waitFor condition and run on every poll round.
        v.computeScroll();
        return true;
    }

    /**
     * Each call consumes one queued started intent, and returns null once none are left.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Depth-first, pre-order search returning the first match; with a non-null text the match is
     * cast to TextView, so cls must then be TextView or a subclass.
     */
    static View child(View root, Class<?> cls, String text) {
        if (cls.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = child(((ViewGroup) root).getChildAt(i), cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void a_firstRunTutorialAndAdvice() throws Exception {
        // The first-run flag must still be set before launch for the advice and tutorial to
        // appear.
        assertTrue(PCPreferences.isFirstTimeRun());
        MainActivity main = Start.launch();
        assertTrue(TalraNoApplication.getInstance().isApplicationInited());

        // the registration advice shows once, on the first run
        DialogFragment advice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AdviceActivation");
        assertNotNull(advice);
        View dlg = advice.getView();
        assertEquals(main.getString(R.string.dlg_adv_registration_message),
                ((TextView) dlg.findViewById(R.id.dlgMessage)).getText().toString());
        dlg.findViewById(R.id.rightButton).performClick();
        // the tutorial was started first; the advice's right button opens the registration check
        java.util.List<String> started = new java.util.ArrayList<>();
        // Drains every started intent, since the tutorial and the registration check may come in
        // either order and only their presence is asserted.
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(TutorialActivity.class.getName()));
        assertTrue(started.toString(), started.contains(CheckRegistrationActivity.class.getName()));
        // A condition that is always true just runs the main looper once, letting the dismissal
        // finish.
        Start.waitFor(() -> true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AdviceActivation"));
        // The tutorial is built directly because Robolectric only records the started intent; by
        // now the first-run flag is cleared.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertFalse(PCPreferences.isFirstTimeRun());

        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        // Seven pages, the first of which shows an image with a drawable.
        assertEquals(7, pager.getAdapter().getCount());
        ImageView page = (ImageView) child(pager, ImageView.class, null);
        assertNotNull(page.getDrawable());
        assertTrue(tutorial.findViewById(R.id.indicator) instanceof CirclePageIndicator);
        pager.setCurrentItem(3);
        Start.waitFor(() -> true);
        assertEquals(3, pager.getCurrentItem());
        assertFalse(tutorial.isFinishing());
        // dragging on the last page closes it
        pager.setCurrentItem(6, false);
        pager.beginFakeDrag();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void b_secondLaunchAndTutorialClose() throws Exception {
        MainActivity main = Start.launch();
        // The advice fragment is absent on this launch.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AdviceActivation"));
        ActivityController<SplashScreen> again = Robolectric.buildActivity(SplashScreen.class).setup();
        // Window focus is what moves the splash screen on; it then starts MainActivity and
        // finishes itself.
        again.windowFocusChanged(true);
        assertTrue(again.get().isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The close button finishes the tutorial.
        tutorial.findViewById(R.id.btClose).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void c_tabsMenuKeysAndHelp() throws Exception {
        MainActivity main = Start.launch();
        Start.waitFor(() -> true);
        android.support.v4.widget.DrawerLayout drawer = main.getOffersAndCardsFragment().getDrawerLayout();
        PosListContainerFragment nearby = (PosListContainerFragment) main.getSupportFragmentManager()
                .findFragmentByTag(PosListContainerFragment.class.getSimpleName());
        // The shell opens on tab index 1, the cards tab, with the right drawer open.
        assertEquals(1, main.getTabBar().getCurrentTabIndex());
        assertTrue(main.getOffersAndCardsFragment().getDrawerLayout().isDrawerOpen(Gravity.RIGHT));

        tap(main.getActionsTab());
        // drawn must run on each poll so the drawer's close animation progresses to not visible.
        Start.waitFor(() -> drawn(drawer) && !drawer.isDrawerVisible(Gravity.RIGHT));
        assertTrue(main.isOffersOnScreenState());
        tap(main.getNearbyTab());
        Start.waitFor(() -> true);
        // The nearby fragment is shown and the offers-and-cards fragment hidden; returning to
        // cards hides nearby again and reopens the drawer.
        assertTrue(nearby.isVisible());
        assertFalse(main.getOffersAndCardsFragment().isVisible());
        tap(main.getCardsTab());
        Start.waitFor(() -> drawn(drawer) && drawer.isDrawerOpen(Gravity.RIGHT));
        assertTrue(nearby.isHidden());

        // help overlay for the cards tab, closed by back
        View help = main.findViewById(R.id.helpLayout);
        tap(main.findViewById(3));
        assertEquals(View.VISIBLE, help.getVisibility());
        // The overlay shows the cards tab's top and bottom help texts.
        assertEquals(main.getString(R.string.help_card_list_top), ((TextView) main.findViewById(R.id.helpTextTop)).getText().toString());
        assertEquals(main.getString(R.string.help_card_list_bottom), ((TextView) main.findViewById(R.id.helpTextBottom)).getText().toString());
        // Back closes the overlay rather than leaving the activity.
        main.onBackPressed();
        assertEquals(View.GONE, help.getVisibility());

        // menu: button, hardware key, back
        View menu = main.findViewById(R.id.menu_layout);
        tap(main.findViewById(2));
        assertEquals(View.VISIBLE, menu.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        // A second key-down without a key-up leaves the menu open; only a down after an up toggles
        // it closed again.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, menu.getVisibility());
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.GONE, menu.getVisibility());

        // each menu item opens its screen and closes the menu
        Object[][] items = {{R.string.MENU_CABINET, CabinetActivity.class}, {R.string.MENU_FORM, FormActivity.class},
            {R.string.MENU_FEEDBACK, FeedbackActivity.class}, {R.string.MENU_SETTINGS, SettingsActivity.class},
            {R.string.MENU_HELP, HelpActivity.class}};
        // Drains pending intents so each nextStarted below returns the screen the menu item just
        // started.
        while (nextStarted() != null) { }
        for (Object[] item : items) {
            tap(main.findViewById(2));
            // Items are found by their visible text, looked up from the same string resources the
            // menu uses.
            tap(child(menu, TextView.class, main.getString((Integer) item[0])));
            assertEquals(View.GONE, menu.getVisibility());
            // The started intent's class must match the screen paired with that item.
            assertEquals(((Class<?>) item[1]).getName(), nextStarted().getComponent().getClassName());
        }

        // share: a chooser over a plain-text send carrying the sharing text from Init
        tap(main.findViewById(2));
        tap(child(menu, TextView.class, main.getString(R.string.MENU_SHARE)));
        // Share starts a chooser, not the send intent itself; the send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text equals the appSharingText value the backend's config serves.
        assertEquals(Backend.config.get("appSharingText"), send.getStringExtra(Intent.EXTRA_TEXT));

        // back from offers returns to cards, from cards leaves
        tap(main.getActionsTab());
        // From offers, back returns to tab index 1 without finishing; a second back from cards
        // finishes the activity.
        Start.waitFor(() -> main.isOffersOnScreenState());
        main.onBackPressed();
        Start.waitFor(() -> main.getTabBar().getCurrentTabIndex() == 1);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void d_helpPage() throws Exception {
        Start.launch();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = (WebView) help.findViewById(R.id.webView);
        // The web view loads the help page from the app's assets.
        assertEquals("file:///android_asset/help/index.html", shadowOf(web).getLastLoadedUrl());
        // Reads the same asset directly to check it holds an HTML body.
        String page = new String(org.apache.commons.io.IOUtils.toByteArray(help.getAssets().open("help/index.html")), "UTF-8");
        assertTrue(page.contains("<body"));
        // The action bar button found in the window's views finishes the help screen.
        tap(child(help.getWindow().getDecorView(), com.TalraNo.Views.Widgets.ActionBar.ActionBarButton.class, null));
        assertTrue(help.isFinishing());
    }
}
