/*
 * Checks the search tab against SiteServer's three site pages: the rows each engine gives, paging
 * through Load more, leaving out a row that cannot be read, and the messages for short and
 * unmatched queries. A query is typed into search_view and sent as the IME search action. Results
 * are the children of tab 0's downloaded_container: one SongInfoSearchedLayout per song, then a
 * Load more TextView.
 */
package com.cytebex.music;

import static com.cytebex.music.TestSupport.await;
import static com.cytebex.music.TestSupport.serve;
import static com.cytebex.music.TestSupport.songs;
import static com.cytebex.music.TestSupport.start;
import static com.cytebex.music.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytebex.music.common.SongInfoSearchedLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    MainActivity activity;
    LinearLayout results;

    @Before
    public void setUp() throws Exception {
        String[] names = new String[13];
        // Twelve names match "abba song", one page of ten plus two more; the thirteenth file is
        // the other query's single match.
        for (int i = 0; i < 12; i++)
            names[i] = "Abba - Song " + (char) ('a' + i);
        names[12] = "Queen - Bohemian Rhapsody";
        serve(songs(names));
        activity = start();
        results = (LinearLayout) tab(0).root.findViewById(R.id.downloaded_container);
    }

    void type(String query) {
        EditText box = (EditText) activity.findViewById(R.id.search_view);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    SongInfoSearchedLayout row(int index) {
        return (SongInfoSearchedLayout) results.getChildAt(index);
    }

    @Test
    public void eachEngineShowsTheMatchingSongs() {
        type("queen");
        await(() -> results.getChildCount() == 2);
        assertEquals("Queen - Bohemian Rhapsody", row(0).title);
        // The thirteenth file is 13 × 102400 = 1331200 bytes: 1331200 × 8 / 128000 = 83 s, shown
        // as 01:23, and 1331200 / 1048576 ≈ 1.3 MB. This engine's row has two spaces before Size;
        // the engine_3 row below has one.
        assertEquals("Duration - 01:23  Size - 1.3 MB", row(0).details);
        assertEquals("http://pleer.com/file/Queen%20-%20Bohemian%20Rhapsody.mp3", row(0).url);
        assertEquals(R.drawable.clear_search, shadowOf(((ImageView) activity.findViewById(R.id.search_icon))
                .getDrawable()).getCreatedFromResId());

        // engine_2 switches to the sogou page and sets searchEngine to 1; engine_3 below switches
        // to mp3juices and sets it to 0.
        activity.findViewById(R.id.engine_2).performClick();
        await(() -> results.getChildCount() == 2 && row(0).url.contains("sogou"));
        assertEquals("Queen - Bohemian Rhapsody", row(0).title);
        assertEquals(1, MainActivity.searchEngine);

        activity.findViewById(R.id.engine_3).performClick();
        await(() -> results.getChildCount() == 2 && row(0).url.contains("mp3juices"));
        assertEquals("Queen - Bohemian Rhapsody", row(0).title);
        assertEquals("Duration - 01:23 Size - 1.3 MB", row(0).details);
        assertEquals(0, MainActivity.searchEngine);
    }

    @Test
    public void loadMoreAppendsTheNextPage() {
        type("abba song");
        await(() -> results.getChildCount() == 11);
        TextView loadMore = (TextView) results.getChildAt(10);
        assertEquals("Load more...", loadMore.getText().toString());
        loadMore.performClick();
        // Load more appends page two, the rows for k and l, giving 12 rows plus Load more.
        await(() -> results.getChildCount() == 13);
        assertEquals("Abba - Song k", row(10).title);
        assertEquals("Abba - Song l", row(11).title);
    }

    @Test
    public void aRowThatCannotBeReadIsLeftOut() throws Exception {
        // Serving again only swaps the catalog, which is read on every request; the file's name
        // gives an empty singer field on the sogou page.
        serve(songs(" - Untitled"));
        activity.findViewById(R.id.engine_2).performClick();
        type("untitled");
        // Once loading ends the overlay must be gone, with only Load more left.
        await(() -> !activity.loading);
        assertNull(tab(0).overlay.getParent());
        assertEquals(1, results.getChildCount());
        assertEquals("Load more...", ((TextView) results.getChildAt(0)).getText().toString());
    }

    @Test
    public void shortAndUnmatchedQueriesShowNoResults() {
        // A one-letter query is refused at once, with no request to wait for.
        type("q");
        assertEquals("No results. Try again", ShadowToast.getTextOfLatestToast());

        type("nothing here");
        await(() -> "No results".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(tab(0).overlay.getParent());
        assertEquals(0, results.getChildCount());

        type("queen");
        await(() -> results.getChildCount() == 2);
        // After results the search icon acts as the clear button and empties the box.
        activity.findViewById(R.id.search_icon).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.search_view)).getText().toString());
    }
}
