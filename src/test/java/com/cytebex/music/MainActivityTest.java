/*
 * Checks that MainActivity's pager holds four MusicTabFragment tabs titled, in order, for search,
 * library, downloads and music. It also checks that after the activity is recreated, each fragment
 * restored by the FragmentManager still carries its own position as tabIndex.
 */
package com.cytebex.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabs() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, MainActivity.fragmentPager.getCount());
        String[] titles = { "Search...", "LIBRARY", "DOWNLOADS", "MUSIC" };
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], ((MusicTabFragment) MainActivity.fragmentPager.getItem(i)).title);
    }

    @Test
    public void aRecreatedActivityKeepsEachTabsKind() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) {
            // Tags of the form "android:switcher:<pager id>:<position>" are the ones
            // FragmentPagerAdapter gives its fragments, so this finds the restored instances
            // rather than newly built ones.
            MusicTabFragment tab = (MusicTabFragment) controller.get().getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.all_fragments + ":" + i);
            assertEquals(i, tab.tabIndex);
        }
    }
}
