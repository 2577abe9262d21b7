/*
 * Robolectric tests of the download path. A search on tab 0 yields result rows, and a row's
 * download button starts DownloadService by intent, which the test then delivers to a service it
 * drives by hand. Results are checked in the rows on tab 2, the download folder, notification 1234
 * and the Library tab. A stub site built from TestSupport.songs and serve supplies the files, and
 * SiteServer system properties slow it, cut its transfers, mark its host down or turn off range
 * support.
 */
package com.cytebex.music;

import static com.cytebex.music.TestSupport.await;
import static com.cytebex.music.TestSupport.serve;
import static com.cytebex.music.TestSupport.songs;
import static com.cytebex.music.TestSupport.start;
import static com.cytebex.music.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytebex.music.common.DownloadService;
import com.cytebex.music.common.SongInfoDownloadingLayout;
import com.cytebex.music.common.SongInfoSearchedLayout;
import com.cytebex.stubs.SiteServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * catalog is the folder of source songs that the stub serves. folder is the default download
     * folder, mp3downloader under the public Music directory.
     */
    File catalog, folder;
    MainActivity activity;
    /**
     * Built on the first download and reused afterwards, so later downloads reach the same service
     * instance.
     */
    ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        // The tests expect these songs to be 102400, 204800 and 307200 bytes long, in this order.
        catalog = songs("Abba - Gold", "Abba - Waterloo", "Queen - Bohemian Rhapsody");
        serve(catalog);
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "mp3downloader");
        activity = start();
        // Position 2 is the downloads tab.
        activity.viewPager.setCurrentItem(2);
    }

    /**
     * Waits for more children than index + 1, one beyond the row asked for. For example, index 0
     * waits until there are 2 children.
     */
    SongInfoSearchedLayout search(String query, int index) {
        EditText box = (EditText) activity.findViewById(R.id.search_view);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Results are read from tab 0 under the same container id that tab 2 uses for its download
        // rows.
        LinearLayout results = (LinearLayout) tab(0).root.findViewById(R.id.downloaded_container);
        await(() -> results.getChildCount() > index + 1);
        return (SongInfoSearchedLayout) results.getChildAt(index);
    }

    LinearLayout downloads() {
        return (LinearLayout) tab(2).root.findViewById(R.id.downloaded_container);
    }

    /** Taps the row's download button and runs the service with the intent that the tap started. */
    SongInfoDownloadingLayout download(SongInfoSearchedLayout row) {
        // The row count before the tap is the position at which the new row is expected.
        int rows = downloads().getChildCount();
        row.findViewById(R.id.df_download_btn).performClick();
        // The tap only records the service start, so the started intent is taken here and
        // delivered to the service by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null)
            service = Robolectric.buildService(DownloadService.class, intent).create();
        // Every command is delivered with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
        await(() -> downloads().getChildCount() > rows);
        return (SongInfoDownloadingLayout) downloads().getChildAt(rows);
    }

    String size(SongInfoDownloadingLayout row) {
        return ((TextView) row.findViewById(R.id.dl_size)).getText().toString();
    }

    String notificationText() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(manager).getNotification(1234)).getContentText().toString();
    }

    @Test
    public void aDownloadEndsInTheLibrary() throws Exception {
        SongInfoDownloadingLayout row = download(search("queen", 0));
        assertEquals("Queen - Bohemian Rhapsody", row.title);
        // Waits until the size label switches to "Completed".
        await(() -> "Completed".equals(size(row)));
        assertEquals(100, row.progressBar.getProgress());
        File mp3 = new File(folder, "Queen - Bohemian Rhapsody.mp3");
        // The saved file must have the same length as the source file.
        assertEquals(new File(catalog, mp3.getName()).length(), mp3.length());
        // The folder holds only the finished mp3, with no partial file left behind.
        assertEquals(1, folder.list().length);
        // Advances the main looper by 2 seconds, after which the completed row is expected to be
        // gone and the song to appear in the Library.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, downloads().getChildCount());
        await(() -> tab(1).libraryAdapter.getCount() == 1);
        assertEquals("Queen - Bohemian Rhapsody", tab(1).libraryAdapter.songs.get(0).title);

        // A second download of the same song must not overwrite the first one. It is saved with a
        // "(1)" suffix and is listed second in the Library.
        SongInfoDownloadingLayout again = download(search("queen", 0));
        await(() -> "Completed".equals(size(again)));
        assertTrue(new File(folder, "Queen - Bohemian Rhapsody(1).mp3").exists());
        assertEquals("Queen - Bohemian Rhapsody(1)", tab(1).libraryAdapter.songs.get(1).title);
    }

    @Test
    public void tappingARowPausesAndResumesIt() throws Exception {
        // Slows the stub so that both downloads are still running when the notification and the
        // pause are checked.
        System.setProperty(SiteServer.RATE, "100000");
        SongInfoDownloadingLayout first = download(search("abba", 0));
        // With one active download the notification shows its title; with two it shows a count.
        assertEquals("Abba - Gold", notificationText());
        // 102400 bytes / 1048576 is about 0.098, which shows as 0.1 MB.
        assertEquals("Size - 0.1 MB", size(first));
        SongInfoDownloadingLayout second = download(search("abba", 1));
        assertEquals("2 active downloads", notificationText());
        // Tapping a row toggles between pause and resume.
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", size(first));
        File part = new File(folder, "Abba - Gold.part");
        // After a short settle, the partial file must not grow over the next 500 ms, which shows
        // that writing has stopped.
        Thread.sleep(300);
        long length = part.length();
        Thread.sleep(500);
        assertEquals(length, part.length());
        first.performClick();
        assertEquals("Size - 0.1 MB", size(first));
        await(() -> "Completed".equals(size(first)) && "Completed".equals(size(second)));
        // After resuming, the file ends at the full 102400 bytes.
        assertEquals(102400, new File(folder, "Abba - Gold.mp3").length());
    }

    @Test
    public void cancelAsksThenRemovesTheRowAndThePart() {
        System.setProperty(SiteServer.RATE, "10000");
        SongInfoDownloadingLayout row = download(search("queen", 0));
        // The last active task belongs to the download just started. It is kept so that its end
        // can be checked.
        DownloadService.DownloadTask task = DownloadService.activeTasks.get(DownloadService.activeTasks.size() - 1);
        row.findViewById(R.id.dl_cancel_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DELETE ENTRY", shadowOf(dialog).getTitle().toString());
        // Declining leaves the row in place and still paused.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", size(row));
        assertEquals(1, downloads().getChildCount());

        row.findViewById(R.id.dl_cancel_btn).performClick();
        // Confirming removes the row and the partial file, and the task must finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> downloads().getChildCount() == 0);
        assertFalse(new File(folder, "Queen - Bohemian Rhapsody.part").exists());
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Sets the active network on the connectivity managers of all three contexts, since each
     * context hands out its own manager. A null info means offline. A download must already have
     * created the service.
     */
    void network(NetworkInfo info) {
        for (Context context : new Context[] { activity, RuntimeEnvironment.getApplication(), service.get() })
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Cuts the download of the search result off while the network is gone; the row shows it paused. */
    SongInfoDownloadingLayout cutOffline(SongInfoSearchedLayout result) throws Exception {
        // Makes the stub cut that host's transfer partway, while the network is then switched off.
        System.setProperty(SiteServer.CUT, "pleer.com:50000");
        SongInfoDownloadingLayout row = download(result);
        network(null);
        await(() -> "Paused".equals(size(row)));
        // Waits and drains the main looper so that the row's state has settled before the caller
        // checks it.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    @Test
    public void aDownloadCutOffWithoutNetworkWaitsUntilItIsCancelledOrFails() throws Exception {
        // Saved before going offline so it can be restored later.
        NetworkInfo connected = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        SongInfoDownloadingLayout row = cutOffline(search("abba", 0));
        DownloadService.DownloadTask task = DownloadService.activeTasks.get(DownloadService.activeTasks.size() - 1);
        row.findViewById(R.id.dl_cancel_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // With its only download cancelled, the service stops itself and notification 1234 is
        // removed.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1234));

        network(connected);
        // The old service stopped itself, so the next download builds a fresh one.
        service = null;
        SongInfoDownloadingLayout failing = cutOffline(search("abba", 1));
        network(connected);
        // Marks the host down, so resuming after the network returns ends in "Download failed".
        // Once nothing is active, the service stops again.
        System.setProperty(SiteServer.DOWN, "pleer.com");
        failing.performClick();
        await(() -> "Download failed".equals(size(failing)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download failed", size(failing));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Android starts a service with a null intent when it restarts the service on its own.
        // With nothing to download, the service must stop itself.
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void aCutDownloadResumesToTheWholeFile() {
        SongInfoSearchedLayout result = search("queen", 0);
        // Cuts the transfer almost at once. The download still ends with the whole 307200-byte
        // file, and its row stays in the downloads list.
        System.setProperty(SiteServer.CUT, "pleer.com:1");
        SongInfoDownloadingLayout row = download(result);
        await(() -> "Completed".equals(size(row)));
        assertEquals(downloads(), row.getParent());
        File mp3 = new File(folder, "Queen - Bohemian Rhapsody.mp3");
        assertEquals(307200, mp3.length());

        SongInfoSearchedLayout waterloo = search("abba", 1);
        System.setProperty(SiteServer.CUT, "pleer.com:50000");
        // With range requests ignored, a resume gets the file from its start. The result must
        // still be exactly 204800 bytes, not the cut part plus a full copy.
        System.setProperty(SiteServer.RANGE, "off");
        SongInfoDownloadingLayout again = download(waterloo);
        await(() -> "Completed".equals(size(again)));
        assertEquals(204800, new File(folder, "Abba - Waterloo.mp3").length());
    }

    @Test
    public void aMissingFileFailsAndCancelRemovesItAtOnce() {
        SongInfoSearchedLayout result = search("queen", 0);
        // The source is deleted after the search, so the result row exists but the fetch fails. On
        // a failed row, cancel removes the row at once, with no dialog.
        new File(catalog, "Queen - Bohemian Rhapsody.mp3").delete();
        SongInfoDownloadingLayout row = download(result);
        await(() -> "Download failed".equals(size(row)));
        row.findViewById(R.id.dl_cancel_btn).performClick();
        assertEquals(0, downloads().getChildCount());
    }

    @Test
    public void chooseFolderSetsWhereDownloadsGoAndWhatTheLibraryLists() {
        // A sibling of the download folder, to be chosen as the new target.
        File other = new File(folder.getParentFile(), "Other");
        other.mkdirs();
        // A touch ACTION_UP on the choose-folder button opens the chooser. The download folder
        // exists and has no sub-folders, so only ".." is listed.
        activity.findViewById(R.id.tm_choosefolder).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(folder.isDirectory());
        assertEquals(Arrays.asList(".."), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // Goes up to the parent, enters "Other", and Select stores its path under "downdir".
        LibraryTest.pick("..");
        LibraryTest.pick("Other");
        LibraryTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(other.getPath(), MainActivity.prefs.getString("downdir", null));

        SongInfoDownloadingLayout row = download(search("queen", 0));
        await(() -> "Completed".equals(size(row)));
        assertTrue(new File(other, "Queen - Bohemian Rhapsody.mp3").exists());
        // A fresh start must list the song from the chosen folder in the Library.
        start();
        await(() -> tab(1).libraryAdapter.getCount() == 1);
    }

    @Test
    public void reopeningTheAppRebuildsTheRowsAndTheNotificationOpensDownloads() {
        // Slowed so that the download is still active when the app reopens.
        System.setProperty(SiteServer.RATE, "50000");
        download(search("queen", 0));
        // Fakes the running-services list so that the reopened activity sees DownloadService
        // running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, DownloadService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1234);

        // Reopens with the intent saved in the notification's content PendingIntent, as tapping
        // the notification would.
        ActivityController<MainActivity> reopened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        reopened.windowFocusChanged(true);
        activity = reopened.get();
        await(() -> tab(2).root != null && downloads().getChildCount() == 1);
        assertEquals("Queen - Bohemian Rhapsody", ((SongInfoDownloadingLayout) downloads().getChildAt(0)).title);
        // The notification's intent opens the app on the downloads tab.
        assertEquals(2, activity.viewPager.getCurrentItem());
    }
}
