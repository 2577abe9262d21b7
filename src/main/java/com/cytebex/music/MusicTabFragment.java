/*
 * Builds one page of a four-tab pager and fills its song lists. onCreateView assembles each tab's
 * views in code. Tab 0 gets an engines bar, tabs 1 and 3 get a list, and tabs 0 and 2 get an
 * inflated scroll view. Setup that needs a finished layout runs once, on the first global layout.
 * Folder scans run on background threads and post each song to the UI thread. There an adapter
 * shows a first batch at once and holds the rest until the list is scrolled to its end or the scan
 * finishes. Clicking a row plays that file through MainActivity's media player and clears the
 * selection in the other list tab.
 */
package com.cytebex.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytebex.music.common.SongInfoMyMusicLayout;
import com.cytebex.music.common.SongInfoSearchedLayout;
import com.cytebex.music.common.SongItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MusicTabFragment extends Fragment {

  /**
   * The index is stored both in the field and in the arguments bundle. onCreate reads it back from
   * the bundle, so a fragment rebuilt through the default constructor still knows its tab.
   */
  public static MusicTabFragment newInstance(int tabIndex) {
    MusicTabFragment f = new MusicTabFragment();
    f.tabIndex = tabIndex;
    Bundle args = new Bundle();
    args.putInt("tabIndex", tabIndex);
    f.setArguments(args);
    return f;
  }
  /**
   * Selects the tab's layout and behaviour: 0 gets the engines bar, 1 and 3 a ListView, 0 and 2
   * the scroll view, and 1 and 3 their adapters.
   */
  public int tabIndex;
  public String title;
  /**
   * The container passed to onCreateView, cast to CustomViewPager. Its context is used to build
   * the adapters.
   */
  public CustomViewPager pager;
  public RelativeLayout root;
  public ProgressBar progressBar;
  /**
   * The overlay and the progress bar are created only for tab 0 and are not added to root in this
   * class. Other tabs leave them null.
   */
  public View overlay;
  /**
   * Set only for tab 0. applyListPadding reads the measured height of its spinner.
   */
  RelativeLayout enginesLayout;
  ScrollView scrollView;
  public ListView listView;
  private static final String[] SAMPLE_QUERIES = {
      "Belgium",
      "France",
      "Italy",
      "Germany",
      "Spain",
      "Belgrad",
      "Belo",
      "Crazy Belus",
  };
  public boolean isLoaded;
  public MusicSongAdapter musicAdapter;
  public LibrarySongAdapter libraryAdapter;
  /**
   * True while a scan for this tab is running. The scroll listeners flush pending songs only while
   * it is set.
   */
  boolean loading;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read from the arguments, which the system keeps when it rebuilds the fragment.
    tabIndex = getArguments().getInt("tabIndex");
  }

  @SuppressLint("NewApi")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,

  Bundle savedInstanceState) {
    // The cast means this fragment must be hosted directly in a CustomViewPager, or it throws
    // ClassCastException.
    pager = (CustomViewPager) container;
    root = new RelativeLayout(container.getContext());
    // One MATCH_PARENT params object is shared by root and the tab 0 overlay.
    android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    root.setLayoutParams(params);
    if (tabIndex == 0) {
      overlay = new View(container.getContext());
      overlay.setLayoutParams(params);
      overlay.setBackgroundColor(Color.argb(155, 0, 0, 0));
      progressBar = new ProgressBar(container.getContext());
      progressBar.setIndeterminate(true);
      android.widget.RelativeLayout.LayoutParams params2 = new LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params2.addRule(RelativeLayout.CENTER_IN_PARENT);
      progressBar.setLayoutParams(params2);
      title = "Search...";
    }
    else if (tabIndex == 1) {
      title = "LIBRARY";
    }
    else if (tabIndex == 2) {
      title = "DOWNLOADS";
    }
    else {
      title = "MUSIC";
    }
    // The note image is added to root first, so the list, scroll view or engines bar added after
    // it are drawn on top of it.
    android.widget.RelativeLayout.LayoutParams params2 = new LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    ImageView note = new ImageView(container.getContext());
    note.setImageDrawable(getResources().getDrawable(R.drawable.note));
    note.setLayoutParams(params2);
    root.addView(note);
    // Tabs 0 and 2 get the inflated scroll view. Tabs 1 and 3 get a single-choice ListView, whose
    // adapter is attached later, in the layout listener.
    if (tabIndex != 1 && tabIndex != 3) {
      scrollView = (ScrollView) inflater.inflate(R.layout.scroll_view,
          container, false);
      root.addView(scrollView);
    }
    else {
      listView = new ListView(container.getContext());
      listView.setCacheColorHint(Color.TRANSPARENT);
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      root.addView(listView);
    }
    // The engines bar is added last, so it draws above the scroll view. Its labels take the player
    // background colour.
    if (tabIndex == 0) {
      enginesLayout = (RelativeLayout) inflater.inflate(R.layout.engines,
          container, false);
      root.addView(enginesLayout);
      ((TextView) enginesLayout.findViewById(R.id.engine_spinner)).setTextColor(MainActivity.colorPlayerBg);
      ((TextView) enginesLayout.findViewById(R.id.engine_1)).setTextColor(MainActivity.colorPlayerBg);
      ((TextView) enginesLayout.findViewById(R.id.engine_2)).setTextColor(MainActivity.colorPlayerBg);
      ((TextView) enginesLayout.findViewById(R.id.engine_3)).setTextColor(MainActivity.colorPlayerBg);
    }
    // This work waits for the first global layout because applyListPadding needs the engines bar's
    // measured height.
    ViewTreeObserver vto = root.getViewTreeObserver();
    if(vto.isAlive())
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressLint("NewApi")
      @Override
      public void onGlobalLayout() {
        if (tabIndex == 0) {
          applyListPadding();
        }
        if (tabIndex == 1) {
          loadDownloads();
        }
        if (tabIndex == 3) {
          musicAdapter = new MusicSongAdapter(pager.getContext(),
              MainActivity.instance.getLayoutInflater());
          listView.setAdapter(musicAdapter);
          listView.setDivider(null);
          listView.setScrollingCacheEnabled(false);
          listView.setSelector(R.drawable.search_result_bg_active);
          listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
              // Do nothing
            }
            public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
              // While a scan is still adding songs, reaching the last row moves the held-back
              // songs into the list. For example, first visible 20 plus 9 visible equals 29 total.
              if (loading) { // on scroll to bottom
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                  musicAdapter.flushPending();
                }
              }
            }
          });
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,

            View view, int position, long id) {
              // Clicking the row that is already selected does nothing. Otherwise the file is
              // prepared synchronously and playSong runs even if preparing threw.
              if (!musicAdapter.songs.get(position).selected) {
                // play the clicked song and select it
                ((ToggleButton) view.findViewById(R.id.df_play)).setChecked(true);
                MainActivity.instance.bufferedPercent = 100;
                String title = musicAdapter.songs.get(position).title;
                ((TextView) MainActivity.instance.findViewById(R.id.mp_songInfo)).setText(title);
                MainActivity.instance.currentSource = 3;
                try {
                  MainActivity.instance.mediaPlayer.reset();
                  MainActivity.instance.mediaPlayer.setDataSource(musicAdapter.songs.get(position).file.getAbsolutePath());
                  MainActivity.instance.mediaPlayer.prepare();
                }
                catch (Exception e) {
                  e.printStackTrace();
                }
                MainActivity.instance.playSong(null);
                // Only one row across the library and Music lists stays selected. The previous row
                // here is cleared, the searched-song layout's play button is unchecked and
                // released, and tab 1's selection is reset.
                if (musicAdapter.selectedSong != null) {
                  musicAdapter.selectedSong.selected = false;
                }
                musicAdapter.selectedSong = musicAdapter.songs.get(position);
                musicAdapter.selectedSong.selected = true;
                musicAdapter.notifyDataSetChanged();
                if (SongInfoSearchedLayout.instance != null) {
                  SongInfoSearchedLayout.instance.playButton.setChecked(false);
                  SongInfoSearchedLayout.instance = null;
                }
                // This relies on tab 1 having run its first layout, since libraryAdapter is only
                // created there.
                if (((MusicTabFragment) MainActivity.fragmentPager.fragments.get(1)).libraryAdapter.selectedSong != null) {
                  ((MusicTabFragment) MainActivity.fragmentPager.fragments.get(1)).libraryAdapter.selectedSong.selected = false;
                  ((MusicTabFragment) MainActivity.fragmentPager.fragments.get(1)).libraryAdapter.selectedSong = null;
                  ((MusicTabFragment) MainActivity.fragmentPager.fragments.get(1)).libraryAdapter.notifyDataSetChanged();
                }
              }
            }
          });
          // The Music tab scans the saved directories on first layout.
          loadSongs(null, false);
        }
        // The listener removes itself after one run. The removal method was renamed at API 16
        // (JELLY_BEAN), so the older name is used below that level.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
          root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        else {
          root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });
    return root;
  }

  /**
   * Pads downloaded_container down by the spinner's measured height so its content starts below
   * the engines bar, then has MainActivity set up the engine menu. It gives a zero height if
   * called before layout.
   */
  public void applyListPadding() {
    int firstItemMargin = enginesLayout.findViewById(R.id.engine_spinner).getMeasuredHeight();
    root.findViewById(R.id.downloaded_container).setPadding(0,
        firstItemMargin, 0, 0);
    MainActivity.instance.setupEngineMenu();
  }

  /**
   * Scans directories off the UI thread and adds each .mp3 to musicAdapter on the UI thread. With
   * loadNewDirs null it scans the saved directory set. Otherwise it scans only the new directories
   * and saves the union of old and new. When reloadAfter is set, subdirectories are scanned
   * recursively.
   */
  public void loadSongs(final Set<String> loadNewDirs, final boolean reloadAfter) {
    // Set before the thread starts, so the scroll listener begins flushing at once.
    loading = true;
    new Thread(new Runnable() {
      @SuppressLint("NewApi")
      public void run() {
        Set<String> dirs;
        Set<String> moreDirs = null;
        if (loadNewDirs == null) {
          dirs = SongInfoMyMusicLayout.loadDirectories();
        }
        else {
          dirs = loadNewDirs;
          // Save the new dirs together with the already known ones
          Set<String> savedDirs = SongInfoMyMusicLayout.loadDirectories();
          // savedDirs is changed in place, so loadDirectories must return a mutable set. The new
          // directories are saved even if the scan below finds nothing.
          savedDirs.addAll(loadNewDirs);
          SongInfoMyMusicLayout.saveDirectories(savedDirs);
        }
        Iterator<String> dirsIterator = dirs.iterator();
        while (dirsIterator.hasNext()) {
          String nextDir = dirsIterator.next();
          // Only the File lookup uses the trimmed path. Subdirectory paths are built from the
          // untrimmed nextDir.
          String trimmedDir = nextDir.trim();
          File directory = new File(trimmedDir);
          // A saved directory missing on disk is created, so it lists as empty instead of being
          // dropped.
          directory.mkdirs();
          String fileNames[] = directory.list();
          // list() returns null on an I/O error or when the path is not a directory. That
          // directory is skipped and the scan goes on.
          if (fileNames == null) {
            continue;
          }
          for (int j = 0; j < fileNames.length; j++) {
            String fileName = fileNames[j];
            // The .part check comes before the directory check, so a folder whose name ends that
            // way is not queued either.
            if (fileName.endsWith(".part"))
              continue;
            File file = new File(directory, fileNames[j]);
            // Subdirectories are only collected here. They are scanned only when reloadAfter is
            // true.
            if (file.isDirectory()) {
              if (moreDirs == null) {
                moreDirs = new HashSet<String>();
              }
              moreDirs.add(nextDir.concat("/").concat(fileName));
            }
            else if (fileNames[j].endsWith(".mp3")) {
              // Each song is posted to the UI thread separately, since the adapter's list and
              // notifyDataSetChanged are touched there. Any error while adding is discarded.
              final SongItem song = SongItem.create(file, fileNames[j]);
              MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                  try {
                    musicAdapter.addSong(song);
                  }
                  catch (Exception e) {
                  }
                }
              });
            }
          }
        }
        // After everything is loaded
        MainActivity.instance.runOnUiThread(new Runnable() {
          public void run() {
            // This post is queued after every addSong post from this pass, so it runs once all
            // found songs are in songs or pendingSongs.
            try {
              musicAdapter.flushPending();
            }
            catch (Exception e) {
            }
          }
        });
        // With reloadAfter, each level of subfolders is scanned by a new call, which saves those
        // folders and starts its own thread. For example, scanning /a finds /a/b and queues
        // loadSongs({/a/b}, true). If /a/b has no folders, that call ends the scan.
        if (reloadAfter) {
          if (moreDirs != null) {
            loadSongs(moreDirs, true);
          }
          else {
            // Resetting addCount makes the next scan show its first 29 songs at once again.
            musicAdapter.addCount = 0;
            loading = false;
          }
        }
        else {
          musicAdapter.addCount = 0;
          loading = false;
        }
      }
    }).start();
  }

  @SuppressLint("NewApi")
  private void loadDownloads() {
    // A fresh adapter replaces any earlier one, so each call rebuilds the library list from
    // scratch. addOrReload relies on this.
    loading = true;
    libraryAdapter = new LibrarySongAdapter(pager.getContext(),
        MainActivity.instance.getLayoutInflater());
    listView.setAdapter(libraryAdapter);
    listView.setDivider(null);
    listView.setScrollingCacheEnabled(false);
    listView.setAnimationCacheEnabled(false);
    listView.setSelector(R.drawable.search_result_bg_active);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
      }
      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {
        if (loading) { // on scroll to bottom
          if (firstVisibleItem + visibleItemCount == totalItemCount) {
            libraryAdapter.flushPending();
          }
        }
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent,

      View view, int position, long id) {
        // Same flow as the Music-tab click, with the roles of the two adapters swapped.
        if (!libraryAdapter.songs.get(position).selected) {
          // play the clicked song and select it
          ((ToggleButton) view.findViewById(R.id.df_play)).setChecked(true);
          MainActivity.instance.bufferedPercent = 100;
          String title = libraryAdapter.songs.get(position).title;
          ((TextView) MainActivity.instance.findViewById(R.id.mp_songInfo)).setText(title);
          // The source is 1 for the library and 3 for the Music tab.
          MainActivity.instance.currentSource = 1;
          try {
            MainActivity.instance.mediaPlayer.reset();
            MainActivity.instance.mediaPlayer.setDataSource(libraryAdapter.songs.get(position).file.getAbsolutePath());
            MainActivity.instance.mediaPlayer.prepare();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          MainActivity.instance.playSong(null);
          if (libraryAdapter.selectedSong != null) {
            libraryAdapter.selectedSong.selected = false;
          }
          libraryAdapter.selectedSong = libraryAdapter.songs.get(position);
          libraryAdapter.selectedSong.selected = true;
          libraryAdapter.notifyDataSetChanged();
          if (SongInfoSearchedLayout.instance != null) {
            SongInfoSearchedLayout.instance.playButton.setChecked(false);
            SongInfoSearchedLayout.instance = null;
          }
          // This mirrors the Music-tab click. It requires tab 3's musicAdapter to exist and
          // clears its selection.
          if (((MusicTabFragment) MainActivity.fragmentPager.fragments.get(3)).musicAdapter.selectedSong != null) {
            ((MusicTabFragment) MainActivity.fragmentPager.fragments.get(3)).musicAdapter.selectedSong.selected = false;
            ((MusicTabFragment) MainActivity.fragmentPager.fragments.get(3)).musicAdapter.selectedSong = null;
            ((MusicTabFragment) MainActivity.fragmentPager.fragments.get(3)).musicAdapter.notifyDataSetChanged();
          }
        }
      }
    });
    Thread th = new Thread(new Runnable() {
      public void run() {
        ArrayList<String> directories = new ArrayList<String>();
        // The folder comes from the downdir preference. It defaults to mp3downloader under the
        // public Music directory and is created if missing.
        String downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC).toString()
            + "/mp3downloader";
        String mp3Directory = MainActivity.prefs.getString("downdir",
            downloadsDir);
        File mp3Downloader = new File(mp3Directory);
        mp3Downloader.mkdirs();
        String fileNames[] = mp3Downloader.list();
        if (fileNames == null || fileNames.length == 0) {
          return;
        }
        // Only files directly inside the folder are listed; subfolders are not scanned.
        for (int j = 0; j < fileNames.length; j++) {
          if (fileNames[j].endsWith(".part"))
            continue;
          // Names are filtered by suffix before the isDirectory check, so only a folder whose name
          // ends in .mp3 reaches that check.
          if (!fileNames[j].endsWith(".mp3"))
            continue;
          String fileName = fileNames[j];
          File file = new File(mp3Downloader, fileName);
          if (file.isDirectory()) {
            continue;
          }
          final SongItem song = SongItem.create(file, fileNames[j]);
          MainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
              libraryAdapter.addSong(song);
            }
          });
        }
        // Posted after every addSong post, so loading clears and the held-back songs join the list
        // together.
        MainActivity.instance.runOnUiThread(new Runnable() {
          public void run() {
            loading = false;
            libraryAdapter.flushPending();
            libraryAdapter.addCount = 0;
          }
        });
      }
    });
    th.setPriority(Thread.MAX_PRIORITY);
    th.start();
  }

  /**
   * Keeps its own songs list instead of ArrayAdapter's storage, and getCount and getPosition read
   * that list. pendingSongs holds songs past the first batch until flushPending moves them over.
   */
  public class MusicSongAdapter extends ArrayAdapter<SongItem> {
    LayoutInflater inflater;
    ArrayList<SongItem> songs;
    ArrayList<SongItem> pendingSongs;
    /**
     * Counts addSong calls since the last reset and decides whether a song shows at once or waits
     * in pendingSongs.
     */
    int addCount;
    public SongItem selectedSong = null;

    public int getPosition(SongItem song) {
      return positionOf(song);
    }

    public MusicSongAdapter(Context context,

    LayoutInflater inflater) {
      super(context, 0);
      this.inflater = inflater;
      songs = new ArrayList<SongItem>();
      pendingSongs = new ArrayList<SongItem>();
      addCount = 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled. A row is inflated and its child views are cached in a SongViewHolder
      // tag only once. Later calls just rebind the text, the delete listener and the play state.
      SongViewHolder viewHolder = null;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.libray_song_layout, null);
        viewHolder = new SongViewHolder();
        viewHolder.title = (TextView) convertView.findViewById(R.id.downloadedTitle);
        viewHolder.details = (TextView) convertView.findViewById(R.id.df_details);
        viewHolder.title.setTextColor(MainActivity.colorTextDim);
        viewHolder.details.setTextColor(MainActivity.colorTextAccent);
        viewHolder.deleteButton = (ToggleButton) convertView.findViewById(R.id.df_delete_btn);
        viewHolder.playButton = (ToggleButton) convertView.findViewById(R.id.df_play);
        viewHolder.rootView = (ViewGroup) convertView;
        convertView.setTag(viewHolder);
      }
      else {
        viewHolder = (SongViewHolder) convertView.getTag();
      }
      SongItem song = songs.get(position);
      viewHolder.title.setText(song.title);
      viewHolder.details.setText(song.details);
      // Unchecking before binding means a recycled row does not show the previous song's delete
      // state.
      viewHolder.deleteButton.setChecked(false);
      viewHolder.deleteButton.setOnCheckedChangeListener(song.deleteListener);
      viewHolder.playButton.setChecked(song.selected);
      return convertView;
    }

    /**
     * Because the test is addCount < 30, songs 1 to 29 appear at once with one refresh each. The
     * 30th and later wait in pendingSongs.
     */
    public void addSong(SongItem song) {
      addCount++;
      if (addCount < 30) {
        songs.add(song);
        notifyDataSetChanged();
      }
      else {
        pendingSongs.add(song);
      }
    }

    /**
     * Appends the pending songs after the shown ones in arrival order, then empties the buffer.
     * With nothing pending it only refreshes.
     */
    public void flushPending() {
      songs.addAll(pendingSongs);
      pendingSongs.clear();
      notifyDataSetChanged();
    }

    /**
     * Removes the first item that equals the song. The list refreshes even if nothing matched.
     */
    public void removeSong(SongItem song) {
      songs.remove(song);
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return songs.size();
    }

    public int positionOf(SongItem song) {
      return songs.indexOf(song);
    }
  }

  /**
   * Caches a row's child views in the row's tag, so getView does not have to look them up again on
   * each rebind.
   */
  public static class SongViewHolder {
    TextView title;
    TextView details;
    ToggleButton playButton;
    ToggleButton deleteButton;
    ViewGroup rootView;
  }

  /**
   * Uses the same row layout and holder as MusicSongAdapter. It differs in batch size, in the
   * boolean that removeSong returns, and in addOrReload.
   */
  public class LibrarySongAdapter extends ArrayAdapter<SongItem> {
    LayoutInflater inflater;
    ArrayList<SongItem> songs;
    ArrayList<SongItem> pendingSongs;
    int addCount;
    public SongItem selectedSong = null;

    public int getPosition(SongItem song) {
      return positionOf(song);
    }

    public LibrarySongAdapter(Context context,

    LayoutInflater inflater) {
      super(context, 0);
      this.inflater = inflater;
      songs = new ArrayList<SongItem>();
      pendingSongs = new ArrayList<SongItem>();
      addCount = 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      SongViewHolder viewHolder = null;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.libray_song_layout, null);
        viewHolder = new SongViewHolder();
        viewHolder.title = (TextView) convertView.findViewById(R.id.downloadedTitle);
        viewHolder.details = (TextView) convertView.findViewById(R.id.df_details);
        viewHolder.title.setTextColor(MainActivity.colorTextDim);
        viewHolder.details.setTextColor(MainActivity.colorTextAccent);
        viewHolder.deleteButton = (ToggleButton) convertView.findViewById(R.id.df_delete_btn);
        viewHolder.playButton = (ToggleButton) convertView.findViewById(R.id.df_play);
        viewHolder.rootView = (ViewGroup) convertView;
        convertView.setTag(viewHolder);
      }
      else {
        viewHolder = (SongViewHolder) convertView.getTag();
      }
      SongItem song = songs.get(position);
      viewHolder.title.setText(song.title);
      viewHolder.details.setText(song.details);
      viewHolder.deleteButton.setChecked(false);
      viewHolder.deleteButton.setOnCheckedChangeListener(song.deleteListener);
      viewHolder.playButton.setChecked(song.selected);
      return convertView;
    }

    public void addSong(SongItem song) {
      addCount++;
      // Here the test is addCount <= 36, so songs 1 to 36 appear at once and the 37th onward wait
      // for flushPending.
      if (addCount <= 36) {
        songs.add(song);
        notifyDataSetChanged();
      }
      else {
        pendingSongs.add(song);
      }
    }

    /**
     * When the list is empty it calls loadDownloads, which builds a new adapter and rescans the
     * folder, so the song is found by that scan instead of being added here. Otherwise the song is
     * appended at the end.
     */
    public void addOrReload(SongItem song) {
      if (songs == null || songs.size() == 0) {
        loadDownloads();
      }
      else {
        songs.add(song);
        notifyDataSetChanged();
      }
    }

    public void flushPending() {
      songs.addAll(pendingSongs);
      pendingSongs.clear();
      notifyDataSetChanged();
    }

    /**
     * Returns whether an equal item was found and removed. The list is refreshed either way.
     */
    public boolean removeSong(SongItem song) {
      boolean removed = songs.remove(song);
      notifyDataSetChanged();
      return removed;
    }

    @Override
    public int getCount() {
      return songs.size();
    }

    /**
     * Matches by equals and returns -1 if the song is not in the list.
     */
    public int positionOf(SongItem song) {
      return songs.indexOf(song);
    }
  }
}
