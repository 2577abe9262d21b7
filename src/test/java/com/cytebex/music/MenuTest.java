/*
 * Drives the main screen's side bar, top menu, exit dialog, push-link lookup and rating prompt
 * under Robolectric, with SiteServer serving twenty matching songs. Each test gets a fresh
 * MainActivity from setUp and acts on it through clicks, raw touch events and back-key events.
 * Results are read from view visibility, the pager's page, the latest AlertDialog, started intents
 * and MainActivity.prefs. Server behaviour is chosen through SiteServer's system properties before
 * the resumes that make requests, and background requests are waited out with await or a fixed
 * sleep.
 */
package com.cytebex.music;

import static com.cytebex.music.TestSupport.await;
import static com.cytebex.music.TestSupport.serve;
import static com.cytebex.music.TestSupport.songs;
import static com.cytebex.music.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytebex.music.common.SongInfoSearchedLayout;
import com.cytebex.stubs.SiteServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The page the rating paths must open; its id is the one a test lists through SiteServer.STORE
     * so the store page answers 200 for it.
     */
    static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.cytebex.music";
    /**
     * Kept so resume() can cycle the same activity through pause and resume.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Twenty names make two result pages of ten, which the rating test needs to reach a
        // twentieth download.
        String[] names = new String[20];
        for (int i = 0; i < 20; i++)
            names[i] = "Abba - Song " + (char) ('a' + i);
        serve(songs(names));
        // setup() runs create through resume, so every test starts after one onResume has already
        // happened.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the main looper until tab 3 has its adapter, so the tabs exist before any test
        // touches them.
        await(() -> tab(3).musicAdapter != null);
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Sends only an ACTION_UP at (0,0) with no down before it, so the assertions after it hold
     * only if the view acts on the up event alone.
     */
    void touch(int id) {
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Advances the main looper's clock by one second, running every post due by then, so delayed
     * show and hide steps of the side bar have finished before visibility is read.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Null until a dialog has been shown (or after ShadowAlertDialog.reset), so title() is only
     * called once a dialog is known to exist.
     */
    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Each call adds one onPause and one onResume on the same activity.
     */
    void resume() {
        controller.pause().resume();
    }

    @Test
    public void theSideBarSwitchesTabs() {
        int[] toggles = { R.id.sb_library_tbutton, R.id.sb_downloads_tbutton, R.id.sb_settings_tbutton, R.id.sb_search_tbutton_txt };
        // Paired by index with toggles; the search tab has no title to check, so search_view's
        // visibility is checked after the loop instead.
        String[] titles = { "LIBRARY", "DOWNLOADS", "MUSIC", null };
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.menu_button).performClick();
            settle();
            assertEquals(View.VISIBLE, visibility(R.id.sidebar_wrapper));
            activity.findViewById(toggles[i]).performClick();
            settle();
            // Each toggle must move the pager one page on: library (i = 0) gives page 1, settings
            // (i = 2) page 3, whose title is MUSIC, and search (i = 3) gives (3 + 1) % 4 = 0.
            assertEquals((i + 1) % 4, activity.viewPager.getCurrentItem());
            assertEquals(View.GONE, visibility(R.id.sidebar_wrapper));
            if (titles[i] != null)
                assertEquals(titles[i], ((TextView) activity.findViewById(R.id.fragment_title)).getText().toString());
        }
        assertEquals(View.VISIBLE, visibility(R.id.search_view));

        activity.findViewById(R.id.menu_button).performClick();
        settle();
        // Moving the pager directly, not through the side bar, must still close the open side bar
        // and move the checked toggle to downloads, page 2.
        activity.viewPager.setCurrentItem(2);
        settle();
        assertEquals(View.GONE, visibility(R.id.sidebar_wrapper));
        assertTrue(((android.widget.ToggleButton) activity.findViewById(R.id.sb_downloads_tbutton)).isChecked());

        activity.findViewById(R.id.menu_button).performClick();
        // Close is clicked with no settle after opening, so it must work before the opening has
        // finished.
        activity.findViewById(R.id.sb_close_button).performClick();
        settle();
        assertEquals(View.GONE, visibility(R.id.sidebar_wrapper));
        activity.findViewById(R.id.menu_button).performClick();
        settle();
        // A touch on the wrapper itself, outside the side bar's buttons, must also close it.
        touch(R.id.sidebar_wrapper);
        settle();
        assertEquals(View.GONE, visibility(R.id.sidebar_wrapper));
    }

    @Test
    public void theTopMenuShowsLegalRatesAndExits() {
        // No settle is used in this test, so each of these steps must take effect at once.
        activity.findViewById(R.id.settingsContainer).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.topmenu_wrapper));
        touch(R.id.tm_legal);
        assertEquals(View.GONE, visibility(R.id.topmenu_wrapper));
        assertEquals("LEGAL NOTICE", title());
        assertEquals(activity.getString(R.string.legal_text), shadowOf(dialog()).getMessage().toString());

        touch(R.id.tm_rate);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(STORE_PAGE, view.getDataString());
        // Choosing to rate must both open the store page and remember that the rating was given.
        assertTrue(MainActivity.prefs.getBoolean("rated", false));

        touch(R.id.tm_exit);
        assertEquals("CONFIRM EXIT", title());
        LibraryTest.answer(DialogInterface.BUTTON_NEGATIVE);
        // After the negative answer the activity must keep running.
        assertFalse(activity.isFinishing());
        // A full back press, down then up, must bring up the same exit confirmation rather than
        // finish at once.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("CONFIRM EXIT", title());
        LibraryTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theThirdResumeFetchesThePushLinkWhenTheStoreListingIsGone() throws Exception {
        // With STORE unset the store page answers 404, so the app is expected to fetch
        // pushlink.example/raw, which answers with this value.
        System.setProperty(SiteServer.PUSH, "http://example.org/fallback");
        // setUp's resume plus these two make the third resume.
        resume();
        resume();
        await(() -> MainActivity.prefs.getString("pushlink", null) != null);
        assertEquals("http://example.org/fallback", MainActivity.prefs.getString("pushlink", null));

        // With PUSH cleared the push page answers 404; five more resumes and a second's wait must
        // leave the stored link as it was.
        System.clearProperty(SiteServer.PUSH);
        for (int i = 0; i < 5; i++)
            resume();
        Thread.sleep(1000);
        assertEquals("http://example.org/fallback", MainActivity.prefs.getString("pushlink", null));

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads would not fail the test by themselves, so they
        // are collected here and checked to be none; the previous handler is put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        System.setProperty(SiteServer.PUSH, "http://example.org/other/fallback");
        // The next answer from pushlink.example is sent without a length and stops after 10 bytes,
        // so the app receives only the first ten characters of the new link.
        System.setProperty(SiteServer.CUT, "pushlink.example:10");
        for (int i = 0; i < 5; i++)
            resume();
        // SiteServer clears CUT as soon as it begins that cut answer, so its clearing shows the
        // request was made.
        await(() -> System.getProperty(SiteServer.CUT) == null);
        Thread.sleep(1000);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
        // Neither the cut-off text nor the new link may replace the link stored before.
        assertEquals("http://example.org/fallback", MainActivity.prefs.getString("pushlink", null));
    }

    @Test
    public void aListedOrUnreachableStoreFetchesNothing() throws Exception {
        System.setProperty(SiteServer.PUSH, "http://example.org/fallback");
        // The store now lists the app's id, so the store page answers 200 and the third resume
        // must not fetch the push link.
        System.setProperty(SiteServer.STORE, "com.cytebex.music");
        resume();
        resume();
        // The store host's connections are then closed without an answer; failing to reach the
        // store must not fetch the link either.
        System.setProperty(SiteServer.DOWN, "play.google.com");
        for (int i = 0; i < 5; i++)
            resume();
        // A fixed wait, since the expected outcome is that nothing changes.
        Thread.sleep(1500);
        assertNull(MainActivity.prefs.getString("pushlink", null));
    }

    @Test
    public void theTenthDownloadAsksForARating() {
        System.setProperty(SiteServer.STORE, "com.cytebex.music");
        // The download count and the rated flag live in static fields; setting them here makes the
        // tenth click below the one that asks.
        ReflectionHelpers.setStaticField(SongInfoSearchedLayout.class, "ratingCounter", 0);
        SongInfoSearchedLayout.rated = false;
        EditText box = (EditText) activity.findViewById(R.id.search_view);
        box.setText("abba");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout results = (LinearLayout) tab(0).root.findViewById(R.id.downloaded_container);
        // Twenty matches give a first page of ten rows plus the Load more row: 11 children.
        await(() -> results.getChildCount() == 11);
        for (int i = 0; i < 10; i++)
            results.getChildAt(i).findViewById(R.id.df_download_btn).performClick();
        await(() -> dialog() != null && "Rate Us".equals(title()));
        LibraryTest.answer(DialogInterface.BUTTON_NEGATIVE);

        // Load more appends rows 10 to 19 and moves itself to index 20, giving 21 children.
        results.getChildAt(10).performClick();
        await(() -> results.getChildCount() == 21);
        // Clears the latest dialog so the null check below can only pass if no new dialog
        // appeared.
        ShadowAlertDialog.reset();
        // Downloads 11 to 19, nine of them, must not prompt; the twentieth does, so the prompt
        // comes on every tenth download.
        for (int i = 10; i < 19; i++)
            results.getChildAt(i).findViewById(R.id.df_download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
        results.getChildAt(19).findViewById(R.id.df_download_btn).performClick();
        await(() -> dialog() != null && "Rate Us".equals(title()));
        LibraryTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainActivity.prefs.getBoolean("rated", false));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Other started intents may be queued ahead of the store page, so any that are not
        // ACTION_VIEW are skipped.
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction()))
            view = shadowOf(activity).getNextStartedActivity();
        assertEquals(STORE_PAGE, view.getDataString());
    }
}
