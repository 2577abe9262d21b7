package com.cytebex.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytebex.stubs.SiteServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the host does for the app in tests: media for the player, the stand-in sites, the start. */
public class TestSupport {

    /** Runs the main looper until the condition holds (at most 20 seconds). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Makes .mp3 files of the given names (sizes 100 KB, 200 KB, ...) in a new folder. */
    public static File songs(String... names) throws Exception {
        File dir = Files.createTempDirectory("songs").toFile();
        for (int i = 0; i < names.length; i++)
            mp3(new File(dir, names[i] + ".mp3"), (i + 1) * 102400);
        return dir;
    }

    public static void mp3(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** Serves the given catalog from the stand-in sites. */
    public static void serve(File catalog) throws Exception {
        System.setProperty(SiteServer.CATALOG, catalog.getPath());
        System.clearProperty(SiteServer.STORE);
        System.clearProperty(SiteServer.PUSH);
        System.clearProperty(SiteServer.RATE);
        System.clearProperty(SiteServer.DOWN);
        System.clearProperty(SiteServer.CUT);
        System.clearProperty(SiteServer.RANGE);
        SiteServer.start();
    }

    /** Starts the app as its host does and lets every tab lay itself out. */
    public static MainActivity start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> tab(1).libraryAdapter != null && tab(3).musicAdapter != null);
        return activity;
    }

    public static MusicTabFragment tab(int index) {
        return (MusicTabFragment) MainActivity.fragmentPager.getItem(index);
    }
}
