/*
 * Checks MainActivity's player controls under Robolectric: play, pause, stop, next, back, repeat,
 * shuffle, the end of a song and user seeks, for songs from the library tab (tab 1), the music tab
 * (tab 3) and search results. setUp puts three files in the public Music/mp3downloader folder and
 * names a temp folder of two more in the private directories.txt, then starts the app through
 * TestSupport.start, whose media info gives every source 180000 ms. List rows are clicked through
 * each tab's ListView. Results are read from the player's text views and toggles, the ListView's
 * checked position, activity.mediaPlayer and MainActivity.prefs; the search tests first serve a
 * catalog through SiteServer.
 */
package com.cytebex.music;

import static com.cytebex.music.TestSupport.await;
import static com.cytebex.music.TestSupport.serve;
import static com.cytebex.music.TestSupport.songs;
import static com.cytebex.music.TestSupport.start;
import static com.cytebex.music.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytebex.music.common.SongInfoSearchedLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The three files here are what the library tab lists; the await below waits for exactly 3
        // items there.
        File library = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "mp3downloader");
        library.mkdirs();
        for (String name : new String[] { "A - One", "B - Two", "C - Three" })
            TestSupport.mp3(new File(library, name + ".mp3"), 2048);
        File music = songs("D - Four", "E - Five");
        // directories.txt holds one folder path per line; here the single line is the temp folder
        // whose two files become the music tab's 2 items.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("directories.txt", Context.MODE_PRIVATE)) {
            out.write((music.getPath() + "\n").getBytes());
        }
        activity = start();
        // Tests start only once both lists are filled.
        await(() -> tab(1).libraryAdapter.getCount() == 3 && tab(3).musicAdapter.getCount() == 2);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean checked(int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    /**
     * The row view is made through the adapter and passed as the clicked view, with the position
     * used both as position and as id.
     */
    void tap(int tabIndex, int position) {
        ListView list = tab(tabIndex).listView;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Builds a fresh row with no parent and reads its title: the same text the player must show
     * for that song.
     */
    String title(int tabIndex, int position) {
        return tab(tabIndex).listView.getAdapter().getView(position, null, null).<TextView>findViewById(R.id.downloadedTitle).getText().toString();
    }

    /**
     * The list's checked position marks the row that is playing.
     */
    int playing(int tabIndex) {
        return tab(tabIndex).listView.getCheckedItemPosition();
    }

    @Test
    public void tappingASearchResultStreamsIt() throws Exception {
        serve(songs("Abba - Gold", "Abba - Waterloo", "Abba - Fernando"));
        EditText box = (EditText) activity.findViewById(R.id.search_view);
        box.setText("abba");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout results = (LinearLayout) tab(0).root.findViewById(R.id.downloaded_container);
        // The three matches sort by name, and three rows plus Load more make 4 children.
        await(() -> results.getChildCount() == 4);
        results.getChildAt(0).performClick();
        await(() -> checked(R.id.mp_play));
        assertEquals("Abba - Fernando", text(R.id.mp_songInfo));
        // The total time comes from the media info, 180000 ms = 03:00, not from the site's
        // duration, which for the third file (307200 bytes) would be 307200 × 8 / 128000 = 19 s.
        assertEquals("03:00 ", text(R.id.mp_totalTime));
        // Two seconds of looper time let playback advance; the seek bar must follow to at least
        // 1900 ms and stay within 100 ms of the player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.mp_seekBar1);
        assertEquals(180000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1900);
        assertEquals(activity.mediaPlayer.getCurrentPosition(), seekBar.getProgress(), 100);

        // Back from row 0 of three wraps to row 2, and row 0's own play button must uncheck.
        activity.findViewById(R.id.mp_back).performClick();
        await(() -> SongInfoSearchedLayout.instance.position == 2 && activity.mediaPlayer.isPlaying());
        assertEquals("Abba - Waterloo", text(R.id.mp_songInfo));
        assertFalse(((SongInfoSearchedLayout) results.getChildAt(0)).playButton.isChecked());
    }

    @Test
    public void aNewSearchWhileAResultPlaysLeavesThePlayerWorking() throws Exception {
        serve(songs("Abba - Gold", "Queen - Bohemian Rhapsody"));
        EditText box = (EditText) activity.findViewById(R.id.search_view);
        LinearLayout results = (LinearLayout) tab(0).root.findViewById(R.id.downloaded_container);
        box.setText("abba");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only one song matches, so one row plus Load more makes 2 children.
        await(() -> results.getChildCount() == 2);
        results.getChildAt(0).performClick();
        await(() -> checked(R.id.mp_play));
        activity.findViewById(R.id.mp_shuffle).performClick();

        // The rows are replaced by a new search while the first song is still playing.
        box.setText("queen");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> results.getChildCount() == 2);
        // Two info events in a row must leave the player playing.
        shadowOf(activity.mediaPlayer).invokeInfoListener(701, 0);
        shadowOf(activity.mediaPlayer).invokeInfoListener(702, 0);
        assertTrue(activity.mediaPlayer.isPlaying());
        // At the end of the song, with shuffle on, the player must pick from the current rows,
        // whose only song is the new result.
        shadowOf(activity.mediaPlayer).invokeCompletionListener();
        await(() -> "Queen - Bohemian Rhapsody".equals(text(R.id.mp_songInfo)));
    }

    @Test
    public void playPauseAndStopALibrarySong() {
        tap(1, 0);
        assertEquals(title(1, 0), text(R.id.mp_songInfo));
        // currentSource is the index of the tab the playing song came from: 1 here, 3 in the next
        // test.
        assertEquals(1, activity.currentSource);
        assertTrue(checked(R.id.mp_play) && activity.mediaPlayer.isPlaying());

        // The play toggle pauses the same song and then resumes it.
        activity.findViewById(R.id.mp_play).performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        activity.findViewById(R.id.mp_play).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        // Stop must reset both times and the song text and clear the row's selected flag.
        activity.findViewById(R.id.mp_stop).performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals("00:00 ", text(R.id.mp_timePassed));
        assertEquals("00:00 ", text(R.id.mp_totalTime));
        assertEquals("- - -", text(R.id.mp_songInfo));
        assertFalse(tab(1).libraryAdapter.songs.get(0).selected);

        // Tapping the same row after a stop starts it again.
        tap(1, 0);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(title(1, 0), text(R.id.mp_songInfo));
    }

    @Test
    public void nextAndBackWrapAroundTheList() {
        tap(3, 0);
        assertEquals(3, activity.currentSource);
        assertEquals(title(3, 0), text(R.id.mp_songInfo));

        // Tapping in tab 1 makes the library the source the buttons below move through.
        tap(1, 0);
        // Back from row 0 of three wraps to row 2; next from row 2 wraps to row 0, then goes on to
        // row 1.
        activity.findViewById(R.id.mp_back).performClick();
        assertEquals(2, playing(1));
        assertEquals(title(1, 2), text(R.id.mp_songInfo));
        activity.findViewById(R.id.mp_next).performClick();
        assertEquals(0, playing(1));
        activity.findViewById(R.id.mp_next).performClick();
        assertEquals(1, playing(1));
        assertEquals(title(1, 1), text(R.id.mp_songInfo));
    }

    @Test
    public void repeatAndShuffleExcludeEachOtherAndAreKept() {
        activity.findViewById(R.id.mp_repeat).performClick();
        assertTrue(MainActivity.prefs.getBoolean("repeatSong", false));
        activity.findViewById(R.id.mp_shuffle).performClick();
        assertFalse(checked(R.id.mp_repeat));
        // The default true shows that false was actually stored, not just missing.
        assertFalse(MainActivity.prefs.getBoolean("repeatSong", true));
        assertTrue(MainActivity.prefs.getBoolean("shuffleSongs", false));

        // A new activity must read both toggles back from prefs.
        activity = start();
        assertTrue(checked(R.id.mp_shuffle));
        assertFalse(checked(R.id.mp_repeat));
    }

    @Test
    public void theEndOfASongRepeatsShufflesOrPlaysTheNext() {
        tap(1, 0);
        // With neither repeat nor shuffle, the end of row 0 plays row 1.
        shadowOf(activity.mediaPlayer).invokeCompletionListener();
        assertEquals(1, playing(1));

        activity.findViewById(R.id.mp_repeat).performClick();
        // Moving to 5000 ms first shows that repeat restarts the song from 0 rather than leaving
        // it where it was.
        activity.mediaPlayer.seekTo(5000);
        shadowOf(activity.mediaPlayer).invokeCompletionListener();
        assertEquals(1, playing(1));
        assertEquals(0, activity.mediaPlayer.getCurrentPosition());

        // Shuffle picks rows at random, so up to 30 song ends are run until row 2 comes up.
        activity.findViewById(R.id.mp_shuffle).performClick();
        for (int i = 0; i < 30 && playing(1) != 2; i++)
            shadowOf(activity.mediaPlayer).invokeCompletionListener();
        assertEquals(2, playing(1));
        assertEquals(title(1, 2), text(R.id.mp_songInfo));
    }

    @Test
    public void aUserSeekStaysInsideTheBufferedPart() {
        tap(1, 0);
        // Half of the 180000 ms song is buffered, which puts the bound at 90000 ms.
        activity.bufferedPercent = 50;
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.mp_seekBar1);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A user seek to 150000 ms, past that bound, must not move the player there; idle runs any
        // posted seek first.
        listener.onProgressChanged(seekBar, 150000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(150000, activity.mediaPlayer.getCurrentPosition(), 1000);
        // A seek to 60000 ms, inside the buffered half, must land exactly.
        listener.onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, activity.mediaPlayer.getCurrentPosition());
    }
}
