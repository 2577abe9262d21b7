/*
 * Robolectric tests of the Library tab (position 1) and the Music tab (position 3). The Library
 * tab lists mp3 files from the download folder. The Music tab lists mp3 files from folders added
 * through the chooser dialog or saved in the app's "directories.txt". The static helpers pick and
 * answer drive the latest AlertDialog and are also used by DownloadTest.
 */
package com.cytebex.music;

import static com.cytebex.music.TestSupport.await;
import static com.cytebex.music.TestSupport.mp3;
import static com.cytebex.music.TestSupport.start;
import static com.cytebex.music.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The default download folder. It is created before each test so the Library tab has a folder
     * to scan.
     */
    File library;

    @Before
    public void setUp() {
        library = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "mp3downloader");
        library.mkdirs();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Finds an item's position by its text, so callers do not depend on sort order or on the
     * leading "..".
     */
    static void pick(String name) {
        List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(items.indexOf(name));
    }

    /**
     * Idling the main looper runs the work that the button handler posted.
     */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLibraryListsTheDownloadFoldersSongs() throws Exception {
        // 1572864 bytes is 1.5 × 1048576, which should show as "Size - 1.5 MB".
        mp3(new File(library, "Big - Song.mp3"), 1572864);
        for (int i = 0; i < 39; i++)
            mp3(new File(library, "Song " + i + ".mp3"), 10);
        // A ".part" file, a text file and a folder named like an mp3 must not be listed, which
        // leaves exactly 40 songs.
        mp3(new File(library, "Half.part"), 10);
        mp3(new File(library, "notes.txt"), 10);
        new File(library, "folder.mp3").mkdir();
        start();
        await(() -> tab(1).libraryAdapter.getCount() == 40 && !tab(1).loading);
        MusicTabFragment.LibrarySongAdapter adapter = tab(1).libraryAdapter;
        // Finds the large song by its title, since the test does not assume any list order.
        for (int i = 0; i < 40; i++)
            if (adapter.songs.get(i).title.equals("Big - Song"))
                assertEquals("Size - 1.5 MB", adapter.songs.get(i).details);
    }

    @Test
    public void deletingASongAsksFirst() throws Exception {
        mp3(new File(library, "One.mp3"), 10);
        start();
        await(() -> tab(1).libraryAdapter.getCount() == 1);
        // Builds the row view through the adapter to reach its delete toggle.
        ToggleButton delete = tab(1).libraryAdapter.getView(0, null, tab(1).listView).findViewById(R.id.df_delete_btn);
        delete.performClick();
        assertEquals("DELETE SONG", shadowOf(dialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Answering "no" unchecks the toggle and keeps both the list entry and the file.
        assertFalse(delete.isChecked());
        assertEquals(1, tab(1).libraryAdapter.getCount());
        assertTrue(new File(library, "One.mp3").exists());

        delete.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, tab(1).libraryAdapter.getCount());
        assertFalse(new File(library, "One.mp3").exists());
    }

    @Test
    public void aSavedFolderThatIsNoLongerAFolderIsSkipped() throws Exception {
        // Saved folders are read from the private file one per line. The first entry is a file,
        // not a folder, and is expected to be skipped while all 31 songs of the second still load.
        String[] names = new String[31];
        for (int i = 0; i < 31; i++)
            names[i] = "Song " + i;
        File folder = TestSupport.songs(names);
        File gone = new File(library, "Gone");
        mp3(gone, 10);
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("directories.txt", Context.MODE_PRIVATE)) {
            out.write((gone.getPath() + "\n" + folder.getPath() + "\n").getBytes());
        }
        start();
        await(() -> tab(3).musicAdapter.getCount() == 31 && !tab(3).loading);
    }

    @Test
    public void addedFoldersFillTheMusicTabUntilCleared() throws Exception {
        // Both A.mp3 and Live/B.mp3 must be listed, so sub-folders are scanned. cover.jpg must not
        // be listed.
        File folder = new File(Environment.getExternalStorageDirectory(), "Albums");
        new File(folder, "Live").mkdirs();
        mp3(new File(folder, "A.mp3"), 10);
        mp3(new File(folder, "Live/B.mp3"), 10);
        mp3(new File(folder, "cover.jpg"), 10);
        MainActivity activity = start();
        // Clearing an empty playlist only shows a toast and asks nothing.
        activity.findViewById(R.id.playlist_clear).performClick();
        assertEquals("Playlist empty", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.playlist_add).performClick();
        assertEquals("FolderChoose", shadowOf(dialog()).getTitle().toString());
        pick("Albums");
        pick("..");
        assertTrue(Arrays.asList(shadowOf(dialog()).getItems()).contains("Albums"));
        pick("Albums");
        // The chooser lists only folders, so A.mp3 does not appear next to "Live".
        assertEquals(Arrays.asList("..", "Live"), Arrays.asList(shadowOf(dialog()).getItems()));
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> tab(3).musicAdapter.getCount() == 2 && !tab(3).loading);

        // After a restart the added folder is still loaded, so it was saved.
        activity = start();
        await(() -> tab(3).musicAdapter.getCount() == 2 && !tab(3).loading);
        activity.findViewById(R.id.playlist_clear).performClick();
        assertEquals("CLEAR PLAYLIST", shadowOf(dialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, tab(3).musicAdapter.getCount());

        // After clearing and restarting the list stays empty, so the saved folders were cleared as
        // well.
        start();
        await(() -> !tab(3).loading);
        assertEquals(0, tab(3).musicAdapter.getCount());
    }
}
