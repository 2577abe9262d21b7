/*
 * Hosts the app's single screen. It holds a four-page pager (search, library, downloads, my music)
 * switched by sidebar toggles, one shared MediaPlayer with a seek bar and transport buttons, and a
 * search flow that scrapes a results page on a worker thread and hands each entry to
 * SearchResultTask. The static fields instance, fragmentPager and prefs let other classes reach
 * this activity, so they are only valid after onCreate has run. currentSource tells next, back,
 * shuffle and completion which list is playing: -1 means nothing, 0 means search results, and 1 or
 * 3 mean a list page. Ads, analytics and crash reporting start in onCreate and follow the
 * lifecycle callbacks.
 */
package com.cytebex.music;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.cytebex.music.common.DownloadService;
import com.cytebex.music.common.FolderChooser;
import com.cytebex.music.common.FontEditText;
import com.cytebex.music.common.FontTextView;
import com.cytebex.music.common.SongInfoDownloadingLayout;
import com.cytebex.music.common.SongInfoLibraryLayout;
import com.cytebex.music.common.SongInfoMyMusicLayout;
import com.cytebex.music.common.SongInfoSearchedLayout;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends FragmentActivity {

	/**
	 * Assigned in onCreate. Other classes reach the activity through it, and the dialogs here
	 * build their themed context from it.
	 */
	public static MainActivity instance;

	/**
	 * Holds the four MusicTabFragment pages in the order onCreate adds them. Code throughout this
	 * class reads fragments.get(0) to get(3) directly, so that order must not change.
	 */
	public static FragmentPageAdapter fragmentPager;

	/**
	 * Opened in onCreate. Holds repeatSong, shuffleSongs, rated, downdir and pushlink, which are
	 * all read or written by the handlers below.
	 */
	public static SharedPreferences prefs;
	/**
	 * Start-up text colours. applyColorTheme overwrites both with the same single colour.
	 */
	public static int colorTextDim = Color.parseColor("#505050");
	public static int colorTextAccent = Color.parseColor("#989898");

	public static int colorPlayerBg = Color.WHITE;

	/**
	 * Selects which scraping branch search uses: 0, 1 or 2. The default of 2 is the engine that
	 * the "Search Engine 1" entry also selects.
	 */
	public static int searchEngine = 2;

	/**
	 * Its lockPagingOnTouch flag is raised while the sidebar is open and lowered by hideSideBar.
	 */
	public CustomViewPager viewPager;

	/**
	 * Guards both sidebar animations, so opening or closing runs only on a real state change.
	 */
	private boolean sideBarOpen = false;

	public MediaMetadataRetriever metadataRetriever;
	public MediaPlayer mediaPlayer;
	public SeekBar seekBar;
	/**
	 * Milliseconds read from the player and kept as doubles. playSong sets both. Until then
	 * duration stays 0, which the seek listener relies on to block seeking.
	 */
	private double currentPosition = 0;
	private double duration = 0;

	/**
	 * Replaced with a fresh Handler in onCreate. It runs progressUpdater on the main thread.
	 */
	public Handler handler = new Handler();

	/**
	 * Last percentage (0 to 100) reported by the buffering listener. User seeks beyond it are
	 * ignored.
	 */
	public int bufferedPercent = 0;

	private Random random = new Random();

	/**
	 * -1 means no source is loaded. playSong refuses to start in that state, and stopSong and the
	 * playlist clear action set it back to -1.
	 */
	public int currentSource = -1;

	/**
	 * True while the pager shows page 2, except during sidebar animations. Both animation
	 * listeners clear it at the start and restore it at the end if page 2 is still current.
	 */
	public boolean downloadsTabActive = false;

	/**
	 * Set just before a search thread starts. The no-results path clears it. While it is true,
	 * search returns immediately and the engine spinner will not open.
	 */
	public boolean loading = false;
	/**
	 * Counts searches started from the keyboard and the engine menu. The keyboard handler resets
	 * it at 5 and shows an interstitial.
	 */
	public int searchCount = 0;

	/**
	 * Chooses which of the two ad networks shows the next keyboard-search interstitial, and flips
	 * each time one is shown.
	 */
	public boolean adToggle = false;
	public boolean unused = false;

	private StartAppAd interstitialAd = new StartAppAd(this);

	/**
	 * Set only when a search returns results. The engine menu reruns it, and the clear icon nulls
	 * it.
	 */
	String lastQuery;

	private StartAppNativeAd nativeAd = new StartAppNativeAd(this);

	/**
	 * The first native ad from the load in onCreate, or null if the load failed, returned none or
	 * threw.
	 */
	private NativeAdDetails nativeAdDetails = null;

	String[] engineNames = { "Search Engine 1", "Search Engine 2", "Search Engine 3" };

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Crash reporting, the ad SDKs and analytics are initialised before the layout is
		// inflated, so the splash and interstitial calls below can use them.
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);

		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		setContentView(R.layout.activity_main);

		// Shows the splash ad over the new layout. Once it is hidden, the second network's
		// app-start interstitial is requested, and its confirmation callback ignores the result.
		StartAppAd.showSplash(this, savedInstanceState, new SplashConfig().setTheme(SplashConfig.Theme.DEEP_BLUE)
				.setLogo(R.drawable.ic_launcher).setOrientation(SplashConfig.Orientation.PORTRAIT),
				new AdPreferences(), new SplashHideListener() {
					@Override
					public void splashHidden() {
						MobileCore.showInterstitial(MainActivity.this,
								MobileCore.AD_UNIT_SHOW_TRIGGER.APP_START,
								new CallbackResponse() {
									@Override
									public void onConfirmation(CallbackResponse.TYPE arg0) {
									}
								} );
					}
				} );

		// Must follow setContentView, because every colour is applied through findViewById.
		applyColorTheme();

		// Makes onWindowFocusChanged pick the initial tab exactly once.
		firstLaunch = true;
		instance = this;
		handler = new Handler();
		metadataRetriever = new MediaMetadataRetriever();

		viewPager = (CustomViewPager) findViewById( R.id.all_fragments );
		// A limit of 10 is larger than the four pages, so every page stays created. The fragments'
		// root, listView and pager views that this class casts to therefore exist even when off
		// screen.
		viewPager.setOffscreenPageLimit( 10 );
		fragmentPager = new FragmentPageAdapter( this, viewPager );

		final FontEditText searchView = (FontEditText) findViewById( R.id.search_view );

		final View searchIcon = findViewById( R.id.search_icon );

		final TextView fragmentTitle = (TextView) findViewById( R.id.fragment_title );

		final ToggleButton searchToggle = (ToggleButton) findViewById( R.id.sb_search_tbutton );

		final ToggleButton libraryToggle = (ToggleButton) findViewById( R.id.sb_library_tbutton );

		final View libraryIcon = findViewById( R.id.library_icon );

		final View downloadsIcon = findViewById( R.id.downloads_icon );

		final ToggleButton downloadsToggle = (ToggleButton) findViewById( R.id.sb_downloads_tbutton );

		final View myMusicIcon = findViewById( R.id.mymusic_icon );

		final ToggleButton settingsToggle = (ToggleButton) findViewById( R.id.sb_settings_tbutton );

		final View playlistView = findViewById( R.id.playlist_view );

		// The listener is installed before the pages are added. On each page change it shows
		// either the search box (page 0) or that fragment's title, sets the matching sidebar
		// toggle and icon, and updates the isLoaded flags of pages 1 and 3, so only the visible
		// list page is marked loaded.
		viewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected( int position ) {
				if ( position == 0 ) {
					searchView.setVisibility( View.VISIBLE );

					searchIcon.setVisibility( View.VISIBLE );

					fragmentTitle.setVisibility( View.INVISIBLE );

					searchToggle.setChecked( true );

					hideSideBar();
				} else {
					searchView.setVisibility( View.INVISIBLE );

					searchIcon.setVisibility( View.INVISIBLE );

					fragmentTitle.setVisibility( View.VISIBLE );

					// The pager position equals the fragment index because pages are added in
					// order 0 to 3.
					MusicTabFragment fragment = (MusicTabFragment) fragmentPager.fragments
							.get( position );

					fragmentTitle.setText( fragment.title );
				}

				if ( position == 1 ) {
					libraryIcon.setVisibility( View.VISIBLE );

					libraryToggle.setChecked( true );

					hideSideBar();

					( (MusicTabFragment) fragmentPager.fragments.get( 1 ) ).isLoaded = true;
				} else {
					libraryIcon.setVisibility( View.INVISIBLE );

					( (MusicTabFragment) fragmentPager.fragments.get( 1 ) ).isLoaded = false;
				}

				if ( position == 2 ) {
					downloadsTabActive = true;

					downloadsIcon.setVisibility( View.VISIBLE );

					downloadsToggle.setChecked( true );

					hideSideBar();
				} else {
					downloadsIcon.setVisibility( View.INVISIBLE );

					downloadsTabActive = false;
				}

				if ( position == 3 ) {
					myMusicIcon.setVisibility( View.VISIBLE );

					settingsToggle.setChecked( true );

					playlistView.setVisibility( View.VISIBLE );

					hideSideBar();

					( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).isLoaded = true;
				} else {
					playlistView.setVisibility( View.GONE );

					myMusicIcon.setVisibility( View.INVISIBLE );

					( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).isLoaded = false;
				}
			}

			@Override
			public void onPageScrolled( int arg0, float arg1, int arg2 ) {
			}

			@Override
			public void onPageScrollStateChanged( int arg0 ) {
			}
		} );

		// Adds exactly four pages, and each newInstance argument matches the index it lands at.
		for ( int i = 0; i < 4; i++ ) {
			fragmentPager.addFragment( MusicTabFragment.newInstance( i ) );
		}

		setupSideBar();

		seekBar = (SeekBar) findViewById( R.id.mp_seekBar1 );

		setupSeekBar();

		// The player is created before its listeners are attached. The partial wake lock keeps the
		// CPU running during playback with the screen off.
		mediaPlayer = new MediaPlayer();

		setupPlayerListeners();

		mediaPlayer.setWakeMode( getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK );

		setupSearchBox( searchView );

		// Opened after the player listeners are attached. This is safe only because those
		// listeners read prefs when they fire, not when they are registered.
		prefs = getSharedPreferences( "porodica", Context.MODE_PRIVATE );

		( (ToggleButton) findViewById( R.id.mp_repeat ) )
				.setChecked( prefs.getBoolean( "repeatSong", false ) );

		( (ToggleButton) findViewById( R.id.mp_shuffle ) ).setChecked( prefs.getBoolean(
				"shuffleSongs", false ) );

		// A TextView must be selected for marquee ellipsizing to scroll, so this keeps a long song
		// title moving.
		findViewById( R.id.mp_songInfo ).setSelected( true );

		// The reinit broadcast is sent only when DownloadService is already running, for example
		// when the activity is recreated during a download.
		if ( isServiceRunning( DownloadService.class ) ) {
			sendBroadcast( new Intent( "reinit" ) );
		}

		// Lets the user add a music folder to the my-music page through the folder chooser.
		findViewById( R.id.playlist_add ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				hideTopMenu();

				FolderChooser folderChooser = new FolderChooser( MainActivity.this,
						"FolderChoose", false, new FolderChooser.FolderSelectListener() {

							@Override
							public void onFolderSelected( String folder ) {
								Set<String> directories = SongInfoMyMusicLayout.loadDirectories();
								// Set.add returns false for a folder that is already saved. In
								// that case nothing is saved or reloaded, and otherwise only the
								// new folder is scanned, with the second argument true.
								if ( directories.add( folder ) ) {
									SongInfoMyMusicLayout.saveDirectories( directories );

									Set<String> change = new HashSet<String>();
									change.add( folder );
									( (MusicTabFragment) fragmentPager.fragments.get( 3 ) )
											.loadSongs( change, true );
								}
							}
						} );

				folderChooser.show();
			}
		} );

		// Clearing is refused with a toast when the page 3 list is empty or still loading.
		// Otherwise it asks for confirmation first.
		findViewById( R.id.playlist_clear ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				hideTopMenu();

				MusicTabFragment.MusicSongAdapter adapter = (MusicTabFragment.MusicSongAdapter) ( (MusicTabFragment) fragmentPager.fragments
						.get( 3 ) ).listView.getAdapter();

				if ( adapter.isEmpty() ) {
					Toast.makeText( getApplicationContext(), "Playlist empty", Toast.LENGTH_LONG )
							.show();
				} else {
					if ( ( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).loading ) {
						Toast.makeText( getApplicationContext(),
								"Cannot clear while loading content!", Toast.LENGTH_LONG ).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper( instance, R.style.VersionAlertDialog ) );
						AlertDialog alert = builder
								.setTitle( "CLEAR PLAYLIST" )
								.setMessage( "Are you sure you want to clear the playlist?" )
								.setPositiveButton( android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick( DialogInterface dialog, int which ) {
												// The selection and currentSource are reset only
												// when a my-music song is selected, so playback from
												// another source keeps its currentSource.
												if ( ( (MusicTabFragment) fragmentPager.fragments
														.get( 3 ) ).musicAdapter.selectedSong != null ) {
													( (MusicTabFragment) fragmentPager.fragments
															.get( 3 ) ).musicAdapter.selectedSong = null;

													currentSource = -1;
												}

												( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).musicAdapter.songs
														.clear();

												( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).musicAdapter
														.notifyDataSetChanged();

												// Once the list is emptied, null is passed to
												// saveDirectories in place of the folder set.
												SongInfoMyMusicLayout.saveDirectories( null );
											}
										} )
								.setNegativeButton( android.R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick( DialogInterface dialog, int which ) {
											}
										} ).setIcon( R.drawable.delete ).setCancelable( false )
								.create();
						alert.show();

						// The message view exists only after show, so centring it has to come
						// after alert.show().
						TextView message = (TextView) alert.findViewById( android.R.id.message );
						message.setGravity( Gravity.CENTER );
					}
				}
			}
		} );

		// Runs once, after the first layout pass when the views have real sizes.
		final View activityView = findViewById( R.id.activity );

		ViewTreeObserver vto = activityView.getViewTreeObserver();
		if ( vto.isAlive() ) {
			// It pins the time label's size so changing digits cannot resize it, and gives the
			// top-menu entries the width of the choose-folder entry. The menu is hidden only after
			// it has been measured, and the listener is then removed using the method name that
			// matches the API level.
			vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					findViewById( R.id.mp_timePassed ).getLayoutParams().width = findViewById(
							R.id.mp_timePassed ).getWidth();

					findViewById( R.id.mp_timePassed ).getLayoutParams().height = findViewById(
							R.id.mp_timePassed ).getHeight();

					findViewById( R.id.topmenu_settings ).getLayoutParams().width = findViewById(
							R.id.tm_choosefolder ).getWidth();
					findViewById( R.id.tm_exit ).getLayoutParams().width = findViewById(
							R.id.tm_choosefolder ).getWidth();
					findViewById( R.id.tm_rate ).getLayoutParams().width = findViewById(
							R.id.tm_choosefolder ).getWidth();
					findViewById( R.id.tm_legal ).getLayoutParams().width = findViewById(
							R.id.tm_choosefolder ).getWidth();

					findViewById( R.id.topmenu_wrapper ).setVisibility( View.GONE );

					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
						activityView.getViewTreeObserver()
								.removeGlobalOnLayoutListener( this );
					} else {
						activityView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
					}
				}
			} );
		}

		FlurryAgent.logEvent( "app entered" );

		// Preloads a native ad and keeps only the first one. Every failure path leaves
		// nativeAdDetails null.
		nativeAd.loadAd( new NativeAdPreferences(), new AdEventListener() {

			@Override
			public void onReceiveAd( Ad paramAd ) {
				try {
					ArrayList<NativeAdDetails> ads = nativeAd.getNativeAds();
					if ( ads != null && ads.size() >= 1 ) {
						// The loop breaks on its first pass, so it just takes element 0 of a
						// non-empty list.
						for ( NativeAdDetails firstAd : ads ) {
							nativeAdDetails = firstAd;
							break;
						}
					} else {
						nativeAdDetails = null;
					}
				} catch ( Exception e ) {
					nativeAdDetails = null;
				}
			}

			@Override
			public void onFailedToReceiveAd( Ad arg0 ) {
				nativeAdDetails = null;
			}
		} );
	}

	/**
	 * Applies a fixed palette to the header, search box, top menu, sidebar labels, player texts,
	 * background gradient and seek bar layers. It also overwrites the static colours shared with
	 * other classes. Any exception, such as a missing view or a progress drawable that is not a
	 * LayerDrawable, is logged and the rest of the palette is skipped.
	 */
	private void applyColorTheme() {
		try {
			int colorText = Color.parseColor( "#000044" );
			FontTextView title = (FontTextView) findViewById( R.id.fragment_title );
			title.setTextColor( colorText );

			colorTextDim = colorText;
			colorTextAccent = colorText;

			int colorSearchText = Color.parseColor( "#f3ba2c" );

			int colorSearchHint = Color.parseColor( "#000044" );

			int colorSearchBackground = Color.parseColor( "#5b8bda" );

			FontEditText search = (FontEditText) findViewById( R.id.search_view );
			search.setTextColor( colorSearchText );
			search.setHintTextColor( colorSearchHint );
			search.setBackgroundColor( colorSearchBackground );

			int colorMenuText = Color.parseColor( "#000044" );

			TextView tm1 = (TextView) findViewById( R.id.tm_choosefolder );
			tm1.setTextColor( colorMenuText );

			TextView tm2 = (TextView) findViewById( R.id.tm_exit );
			tm2.setTextColor( colorMenuText );

			TextView tm3 = (TextView) findViewById( R.id.tm_legal );
			tm3.setTextColor( colorMenuText );

			TextView tm4 = (TextView) findViewById( R.id.tm_rate );
			tm4.setTextColor( colorMenuText );

			int colorYellowDim = Color.parseColor( "#f3ba2c" );

			TextView st1 = (TextView) findViewById( R.id.sb_downloads_tbutton_txt );
			st1.setTextColor( colorYellowDim );

			TextView s2 = (TextView) findViewById( R.id.sb_library_tbutton_txt );
			s2.setTextColor( colorYellowDim );

			TextView s3 = (TextView) findViewById( R.id.sb_search_tbutton_txt );
			s3.setTextColor( colorYellowDim );

			TextView s4 = (TextView) findViewById( R.id.sb_settings_tbutton_txt );
			s4.setTextColor( colorYellowDim );

			int colorPlayer = Color.parseColor( "#f3ba2c" );

			TextView pTc1 = (TextView) findViewById( R.id.mp_songInfo );
			pTc1.setTextColor( colorPlayer );

			TextView pTc2 = (TextView) findViewById( R.id.mp_timePassed );
			pTc2.setTextColor( colorPlayer );

			TextView pTc3 = (TextView) findViewById( R.id.mp_totalTime );
			pTc3.setTextColor( colorPlayer );

			colorPlayerBg = Color.parseColor( "#3e3e3e" );

			int colorGradientOne = Color.parseColor( "#5b8bda" );
			int colorGradientTwo = Color.parseColor( "#000044" );

			RelativeLayout background = (RelativeLayout) findViewById( R.id.activity );

			int[] colors = { colorGradientOne, colorGradientTwo };

			GradientDrawable gradient = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
					colors );

			gradient.setCornerRadius( 0f );

			background.setBackgroundDrawable( gradient );

			int colorSeekBarBackground = Color.parseColor( "#000044" );

			int colorSeekBarProgress = Color.parseColor( "#5b8bda" );

			// The seek bar's progress drawable must be layered with background, progress and
			// secondaryProgress ids, or the cast or the layer replacement fails.
			LayerDrawable seekBarDrawable = (LayerDrawable) ( (SeekBar) findViewById(
					R.id.mp_seekBar1 ) ).getProgressDrawable();

			// A left-anchored horizontal ClipDrawable shows a share of its width equal to its
			// level, which SeekBar sets from the progress. For example, progress at half of max
			// reveals the left half.
			ClipDrawable progressLayer = new ClipDrawable( new ColorDrawable( colorSeekBarProgress ),
					Gravity.LEFT, ClipDrawable.HORIZONTAL );

			seekBarDrawable.setDrawableByLayerId( android.R.id.progress, progressLayer );

			Drawable backgroundLayer = new ColorDrawable( colorSeekBarBackground );

			seekBarDrawable.setDrawableByLayerId( android.R.id.background, backgroundLayer );

			int colorBuffered = Color.parseColor( "#e3e3e3" );

			// Secondary progress uses the same clipping and is driven by the buffering listener.
			// Sources 1 and 3 set it to full in playSong.
			ClipDrawable bufferedLayer = new ClipDrawable( new ColorDrawable( colorBuffered ), Gravity.LEFT,
					ClipDrawable.HORIZONTAL );

			seekBarDrawable.setDrawableByLayerId( android.R.id.secondaryProgress, bufferedLayer );

			// These are static colours read by SongInfoDownloadingLayout, so they must be set
			// before download rows draw.
			SongInfoDownloadingLayout.progressColor = Color.parseColor( "#5b8bda" );
			SongInfoDownloadingLayout.backgroundColor = Color.parseColor( "#e6e6e6" );
		} catch ( Exception e ) {
			Log.d( "exceptio", e.toString() );
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession( this );
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The interstitial needs the activity's resume and pause. checkStoreRating counts each
		// resume toward its periodic check.
		interstitialAd.onResume();

		checkStoreRating();
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession( this );
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dropping focus from the search box when the activity pauses keeps the box from still
		// holding focus on return.
		interstitialAd.onPause();

		( (EditText) findViewById( R.id.search_view ) ).clearFocus();
	}

	@Override
	protected void onDestroy() {
		// The updater is removed before release, so a queued tick cannot call getCurrentPosition
		// on a released player.
		handler.removeCallbacks( progressUpdater );
		mediaPlayer.release();
		try {
			metadataRetriever.release();
		} catch ( IOException e ) {
			e.printStackTrace();
		}

		// These static references point at rows from this activity's views. Clearing them keeps a
		// recreated activity from acting on stale rows.
		SongInfoSearchedLayout.instance = null;
		SongInfoLibraryLayout.instance = null;

		super.onDestroy();
	}

	boolean firstLaunch;

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );

		onFocusChecked();

		// The first focus gain chooses the starting tab. If the launch intent carries the boolean
		// extra, it jumps to downloads without animation. Otherwise it selects search. The chosen
		// toggle is disabled so tapping it cannot uncheck it.
		if ( firstLaunch ) {
			firstLaunch = false;

			if ( getIntent().getBooleanExtra( "com.acousticapps.musicplayer", false ) ) {
				viewPager.setCurrentItem( 2, false );

				( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) ).setChecked( true );

				( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) ).setEnabled( false );
			} else {
				( (ToggleButton) findViewById( R.id.sb_search_tbutton ) ).setChecked( true );

				( (ToggleButton) findViewById( R.id.sb_search_tbutton ) ).setEnabled( false );
			}
		}
	}

	private void onFocusChecked() {
	}

	/**
	 * Only onProgressChanged does anything. Starting and stopping a drag are ignored.
	 */
	private void setupSeekBar() {
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) {
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) {
			}

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				// Only seek into the part that has already been buffered
				if ( fromUser ) {
					// For example, with duration 200000 ms and bufferedPercent 50, dragging to
					// 120000 gives 60 percent and no seek happens. While duration is still 0 the
					// result is infinite or NaN, so the comparison always fails.
					double percentage = progress / duration * 100.0;
					if ( percentage <= bufferedPercent ) {
						mediaPlayer.seekTo( progress );

					}
				}
			}
		} );
	}

	/**
	 * Takes a View so it can serve as a click handler. It only hides the engine list.
	 */
	public void engineChoose( View v ) {
		findViewById( R.id.enginesContainer ).setVisibility( View.GONE );
	}

	/**
	 * A touch on the top mask first clears focus from the search box and hides the keyboard, and
	 * otherwise closes an open engine list. Either action consumes the touch. The engine labels
	 * are padded left by the measured hamburger width, so this must run after layout. Each engine
	 * entry closes the list, updates the label, sets searchEngine and reruns the last query from
	 * page 1.
	 */
	public void setupEngineMenu() {

		findViewById( R.id.topmask ).setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					if ( ( (EditText) findViewById( R.id.search_view ) ).hasFocus() ) {
						( (EditText) findViewById( R.id.search_view ) ).clearFocus();

						hideSoftKeyboard( (EditText) findViewById( R.id.search_view ) );
						return true;
					} else {
						if ( findViewById( R.id.enginesContainer ).getVisibility() == View.VISIBLE ) {
							findViewById( R.id.enginesContainer ).setVisibility( View.INVISIBLE );
							return true;
						}
					}
				}

				return false;
			}
		} );

		( (TextView) findViewById( R.id.engine_spinner ) ).setPadding( findViewById(
				R.id.hamburgerbg ).getMeasuredWidth(), 0, 0, 0 );

		( (TextView) findViewById( R.id.engine_1 ) ).setPadding( findViewById( R.id.hamburgerbg )
				.getMeasuredWidth(), 0, 0, 0 );

		( (TextView) findViewById( R.id.engine_2 ) ).setPadding( findViewById( R.id.hamburgerbg )
				.getMeasuredWidth(), 0, 0, 0 );

		( (TextView) findViewById( R.id.engine_3 ) ).setPadding( findViewById( R.id.hamburgerbg )
				.getMeasuredWidth(), 0, 0, 0 );

		( (TextView) findViewById( R.id.engine_spinner ) )
				.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						if ( !loading ) {
							// The list cannot open while a search is loading, so the engine cannot
							// change under a running search.
							findViewById( R.id.enginesContainer ).setVisibility( View.VISIBLE );
						}
					}
				} );

		( (TextView) findViewById( R.id.engine_1 ) ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				findViewById( R.id.enginesContainer ).setVisibility( View.INVISIBLE );

				// The entries map in reverse: "Search Engine 1" selects index 2, entry 2 selects
				// 1, and entry 3 selects 0.
				searchEngine = 2;

				( (TextView) findViewById( R.id.engine_spinner ) ).setText( "Search Engine 1" );

				// A rerun clears the old results and raises searchCount, but the ad check runs
				// only on keyboard searches.
				if ( lastQuery != null && lastQuery != "" ) {
					search( lastQuery, "", true, 1, searchEngine );
					searchCount++;
				}
			}
		} );

		( (TextView) findViewById( R.id.engine_2 ) ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				findViewById( R.id.enginesContainer ).setVisibility( View.INVISIBLE );

				( (TextView) findViewById( R.id.engine_spinner ) ).setText( "Search Engine 2" );

				searchEngine = 1;

				if ( lastQuery != null && lastQuery != "" ) {
					search( lastQuery, "", true, 1, searchEngine );
					searchCount++;
				}
			}
		} );

		( (TextView) findViewById( R.id.engine_3 ) ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				findViewById( R.id.enginesContainer ).setVisibility( View.INVISIBLE );

				( (TextView) findViewById( R.id.engine_spinner ) ).setText( "Search Engine 3" );

				searchEngine = 0;

				if ( lastQuery != null && lastQuery != "" ) {
					search( lastQuery, "", true, 1, searchEngine );
					searchCount++;
				}
			}
		} );

	}

	private void setupPlayerListeners() {
		// prepareAsync in playSearchedSong ends here. The row's loading view is hidden and
		// playSong(null) checks the play toggle and starts playback.
		mediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared( MediaPlayer mp ) {
				if ( SongInfoSearchedLayout.instance != null ) {
					SongInfoSearchedLayout.instance.findViewById( R.id.df_loading ).setVisibility(
							View.GONE );
				}

				playSong( null );
			}
		} );

		mediaPlayer.setOnBufferingUpdateListener( new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate( MediaPlayer mp, int percent ) {
				// Example: percent 40 with duration 180000 ms sets secondary progress to 72000.
				bufferedPercent = percent;

				seekBar.setSecondaryProgress( (int) ( percent / 100.0 * duration ) );
			}
		} );

		mediaPlayer.setOnInfoListener( new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo( MediaPlayer mp, int what, int extra ) {
				// Playback pauses when buffering starts and resumes when it ends, with the row's
				// loading bar shown in between. Returning true marks the info as handled.
				if ( what == MediaPlayer.MEDIA_INFO_BUFFERING_START ) {
					mediaPlayer.pause();

					if ( SongInfoSearchedLayout.instance != null ) {
						SongInfoSearchedLayout.instance.loadingBar.setVisibility( View.VISIBLE );
					}
				}
				if ( what == MediaPlayer.MEDIA_INFO_BUFFERING_END ) {
					if ( SongInfoSearchedLayout.instance != null ) {
						SongInfoSearchedLayout.instance.loadingBar.setVisibility( View.GONE );
					}

					mediaPlayer.start();
				}

				return true;
			}
		} );

		// Returning true tells MediaPlayer the error was handled, so the completion listener is
		// not called afterwards and auto-advance does not fire on an error.
		mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError( MediaPlayer mp, int what, int extra ) {
				return true;
			}
		} );

		mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion( MediaPlayer mp ) {
				// When a track ends, repeat wins, then shuffle, then a plain advance. The two
				// toggle handlers keep repeat and shuffle from both being on.
				if ( prefs.getBoolean( "repeatSong", false ) ) {
					mediaPlayer.seekTo( 0 );
					mediaPlayer.start();
				} else if ( prefs.getBoolean( "shuffleSongs", false ) ) {
					playRandomSong();
				} else {
					nextSong( null );
				}
			}
		} );

		mediaPlayer.setOnSeekCompleteListener( new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete( MediaPlayer mp ) {
			}
		} );
	}

	private void setupSearchBox( final FontEditText searchView ) {
		// Fires on the keyboard action. Example: the fifth search resets the count to 0 and, with
		// adToggle false, shows and reloads the first network's ad and sets adToggle. The next
		// fifth search uses the other network.
		searchView.setOnEditorActionListener( new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {

				searchCount++;

				// Every fifth search shows an interstitial, alternating between the two networks
				if ( searchCount >= 5 ) {
					searchCount = 0;

					if ( adToggle ) {
						adToggle = false;

						MobileCore.showInterstitial(MainActivity.this,
								null);
					} else {
						adToggle = true;

						interstitialAd.showAd();
						interstitialAd.loadAd();
					}
				}

				( (ImageView) findViewById( R.id.search_icon ) )
						.setImageResource( R.drawable.clear_search );

				// The previous search row is forgotten before the new results replace it. This
				// keeps playSearchedSong from comparing new rows with the old row by position.
				SongInfoSearchedLayout.instance = null;

				search( v.getText().toString().trim(), "", true, 1, searchEngine );

				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		} );

		findViewById( R.id.search_icon ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// Runs only after a successful search. It resets the box and icon and forgets
				// lastQuery, so the engine menu will not rerun it.
				if ( lastQuery != null && lastQuery != "" ) {
					lastQuery = null;

					searchView.setText( "" );
					searchView.clearFocus();

					( (ImageView) findViewById( R.id.search_icon ) )
							.setImageResource( R.drawable.search_on );
				}

			}
		} );
	}

	/**
	 * A null argument means a programmatic call, as from onPrepared. The play toggle is then
	 * checked first. A checked toggle with no source unchecks itself. Otherwise playback starts,
	 * the seek bar and both time labels are set, and the updater restarts. An unchecked toggle
	 * pauses.
	 */
	public void playSong( View playButton ) {
		if ( playButton == null ) {
			playButton = findViewById( R.id.mp_play );
			( (ToggleButton) playButton ).setChecked( true );
		}

		if ( ( (ToggleButton) playButton ).isChecked() ) {
			if ( currentSource == -1 ) {
				( (ToggleButton) playButton ).setChecked( false );
			} else {
				// Example: duration 185000 ms gives 3 minutes, and 185 minus 180 leaves 5 seconds,
				// so the label reads "03:05 " with a trailing space.
				duration = mediaPlayer.getDuration();
				currentPosition = mediaPlayer.getCurrentPosition();
				mediaPlayer.start();

				seekBar.setMax( (int) duration );

				seekBar.setProgress( (int) currentPosition );

				// For sources 1 and 3 the seek bar shows the whole track as buffered, and no
				// buffering updates are awaited.
				if ( currentSource == 1 || currentSource == 3 ) {
					seekBar.setSecondaryProgress( (int) duration );
				}

				// Removing before posting guarantees that only one updater chain runs, however
				// often playSong is called.
				handler.removeCallbacks( progressUpdater );

				handler.postDelayed( progressUpdater, 100 );

				( (ToggleButton) findViewById( R.id.mp_stop ) ).setChecked( false );

				( (TextView) findViewById( R.id.mp_totalTime ) ).setText( String.format( "%02d:%02d ",
						TimeUnit.MILLISECONDS.toMinutes( (long) duration ),
						TimeUnit.MILLISECONDS.toSeconds( (long) duration ) - TimeUnit.MINUTES
								.toSeconds( TimeUnit.MILLISECONDS.toMinutes( (long) duration ) ) ) );

				( (TextView) findViewById( R.id.mp_timePassed ) ).setText( String.format(
						"%02d:%02d ", TimeUnit.MILLISECONDS.toMinutes( (long) currentPosition ),
						TimeUnit.MILLISECONDS.toSeconds( (long) currentPosition ) - TimeUnit.MINUTES
								.toSeconds( TimeUnit.MILLISECONDS.toMinutes( (long) currentPosition ) ) ) );
			}
		} else {
			mediaPlayer.pause();
		}
	}

	/**
	 * Posts itself again every 100 ms and moves the seek bar and elapsed label. Only
	 * removeCallbacks in playSong, playSearchedSong, stopSong or onDestroy ends the chain, so it
	 * keeps ticking while paused.
	 */
	public Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			currentPosition = mediaPlayer.getCurrentPosition();

			seekBar.setProgress( (int) currentPosition );

			( (TextView) findViewById( R.id.mp_timePassed ) )
					.setText( String.format(
							"%02d:%02d ",
							TimeUnit.MILLISECONDS.toMinutes( (long) currentPosition ),
							TimeUnit.MILLISECONDS.toSeconds( (long) currentPosition )
									- TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS
											.toMinutes( (long) currentPosition ) ) ) );

			handler.postDelayed( this, 100 );
		}
	};

	/**
	 * Plays a row from the search results. Tapping the current row again just applies the play
	 * toggle through playSong(null). Tapping another row unchecks the old one and hides its
	 * loading bar, then loads the new URL asynchronously. onPrepared continues from there.
	 */
	public void playSearchedSong( SongInfoSearchedLayout searchedLayout ) {

		if ( SongInfoSearchedLayout.instance != null ) {
			// Rows are matched by their position field, not by identity.
			if ( searchedLayout.position == SongInfoSearchedLayout.instance.position ) {
				playSong( null );
				return;
			} else {
				SongInfoSearchedLayout.instance.playButton.setChecked( false );

				SongInfoSearchedLayout.instance.loadingBar.setVisibility( View.GONE );

				seekBar.setSecondaryProgress( 0 );
			}
		}

		SongInfoSearchedLayout.instance = searchedLayout;
		( (TextView) findViewById( R.id.mp_songInfo ) ).setText( searchedLayout.title );
		searchedLayout.findViewById( R.id.df_loading ).setVisibility( View.VISIBLE );

		try {
			handler.removeCallbacks( progressUpdater );
			// reset returns the player to idle from any state, which setDataSource requires. The
			// updater is removed first so it cannot poll while the player resets.
			mediaPlayer.reset();
			mediaPlayer.setDataSource( searchedLayout.url );
			mediaPlayer.prepareAsync();
		} catch ( IllegalArgumentException e ) {
			// Each failure only prints the stack trace, and the row's loading view stays visible
			// because onPrepared never runs.
			e.printStackTrace();
		} catch ( SecurityException e ) {
			e.printStackTrace();
		} catch ( IllegalStateException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void playRandomSong() {
		// With no source loaded, shuffle does nothing.
		if ( currentSource == -1 ) {

		} else {
			if ( currentSource == 0 ) {
				LinearLayout linearLayout = (LinearLayout) ( (MusicTabFragment) fragmentPager.fragments
						.get( currentSource ) ).root.findViewById( R.id.downloaded_container );

				int random = 0;

				if ( linearLayout.getChildCount() > 1 ) {
					// Example: five children give nextInt(4), so an index from 0 to 3. With one
					// child or none, the index stays 0.
					random = ( this.random.nextInt( linearLayout.getChildCount() - 1 ) );
				}

				// If the pick is the current row, playback simply resumes. Otherwise the picked
				// row is clicked only if it is a search row, and the scroll view is then moved to
				// its top.
				if ( SongInfoSearchedLayout.instance != null
						&& random == SongInfoSearchedLayout.instance.position ) {
					mediaPlayer.start();
				} else if ( linearLayout.getChildAt( random ) instanceof SongInfoSearchedLayout ) {
					SongInfoSearchedLayout song = (SongInfoSearchedLayout) linearLayout
							.getChildAt( random );

					song.performClick();

					final ScrollView scrollView = (ScrollView) ( (MusicTabFragment) fragmentPager.fragments
							.get( currentSource ) ).root.findViewById( R.id.scrollView );

					scrollView.smoothScrollTo( 0, song.getTop() );
				}
			} else if ( currentSource == 1 || currentSource == 3 ) {
				ListView listView = ( (MusicTabFragment) fragmentPager.fragments.get( currentSource ) ).listView;

				int random = 0;

				if ( listView.getAdapter().getCount() > 1 ) {
					// List sources draw from all rows. Example: count 8 gives an index from 0 to
					// 7, and a count of 1 leaves 0.
					random = this.random.nextInt( listView.getAdapter().getCount() );
				}

				if ( random == listView.getCheckedItemPosition() ) {
					mediaPlayer.start();
				} else {
					// getView with null parents builds a throwaway row only because
					// performItemClick needs a view. The click goes through the list's normal item
					// handler.
					View view = listView.getAdapter().getView( random, null, null );

					listView.performItemClick( view, random, listView.getItemIdAtPosition( random ) );

					listView.setSelection( random );
				}
			}
		}
	}

	public void shuffleSongs( View shuffleButton ) {
		// Turning shuffle on also turns repeat off, both on screen and in prefs. Each commit
		// writes synchronously.
		if ( ( (ToggleButton) shuffleButton ).isChecked() ) {
			prefs.edit().putBoolean( "shuffleSongs", true ).commit();

			( (ToggleButton) findViewById( R.id.mp_repeat ) ).setChecked( false );

			prefs.edit().putBoolean( "repeatSong", false ).commit();
		} else {
			prefs.edit().putBoolean( "shuffleSongs", false ).commit();
		}
	}

	public void repeatSong( View repeatButton ) {
		// This mirrors shuffleSongs: turning repeat on clears shuffle.
		if ( ( (ToggleButton) repeatButton ).isChecked() ) {
			prefs.edit().putBoolean( "repeatSong", true ).commit();

			( (ToggleButton) findViewById( R.id.mp_shuffle ) ).setChecked( false );

			prefs.edit().putBoolean( "shuffleSongs", false ).commit();
		} else {
			prefs.edit().putBoolean( "repeatSong", false ).commit();
		}
	}

	public void stopSong( View stopButton ) {
		// With nothing selected in any source, the stop toggle is forced back off.
		if ( ( (MusicTabFragment) fragmentPager.fragments.get( 1 ) ).libraryAdapter.selectedSong == null
				&& SongInfoSearchedLayout.instance == null
				&& ( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).musicAdapter.selectedSong == null ) {
			( (ToggleButton) stopButton ).setChecked( false );
		} else {
			// Stopping clears the search, library and my-music selections, resets the player,
			// zeroes the display and sets currentSource to -1. Unchecking stop while something is
			// selected re-checks it, so only playSong releases it.
			if ( ( (ToggleButton) stopButton ).isChecked() ) {
				if ( SongInfoSearchedLayout.instance != null ) {
					SongInfoSearchedLayout.instance.playButton.setChecked( false );

					SongInfoSearchedLayout.instance.loadingBar.setVisibility( View.GONE );

					SongInfoSearchedLayout.instance = null;
				}

				if ( ( (MusicTabFragment) fragmentPager.fragments.get( 1 ) ).libraryAdapter.selectedSong != null ) {
					( (MusicTabFragment) fragmentPager.fragments.get( 1 ) ).libraryAdapter.selectedSong.selected = false;

					( (MusicTabFragment) fragmentPager.fragments.get( 1 ) ).libraryAdapter.selectedSong = null;

					( (MusicTabFragment) fragmentPager.fragments.get( 1 ) ).libraryAdapter
							.notifyDataSetChanged();
				}

				if ( ( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).musicAdapter.selectedSong != null ) {
					( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).musicAdapter.selectedSong.selected = false;

					( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).musicAdapter.selectedSong = null;

					( (MusicTabFragment) fragmentPager.fragments.get( 3 ) ).musicAdapter
							.notifyDataSetChanged();
				}

				// After reset the player is idle with no data source. Setting currentSource to -1
				// at the end is what makes playSong refuse to start it.
				mediaPlayer.seekTo( 0 );
				mediaPlayer.pause();
				mediaPlayer.reset();
				handler.removeCallbacks( progressUpdater );

				// Both time labels are formatted from this zero, so each shows "00:00 ".
				currentPosition = 0;

				seekBar.setProgress( (int) currentPosition );

				seekBar.setSecondaryProgress( 0 );

				( (TextView) findViewById( R.id.mp_timePassed ) ).setText( String.format( "%02d:%02d ",
						TimeUnit.MILLISECONDS.toMinutes( (long) currentPosition ),
						TimeUnit.MILLISECONDS.toSeconds( (long) currentPosition ) - TimeUnit.MINUTES
								.toSeconds( TimeUnit.MILLISECONDS.toMinutes( (long) currentPosition ) ) ) );

				( (TextView) findViewById( R.id.mp_totalTime ) ).setText( String.format( "%02d:%02d ",
						TimeUnit.MILLISECONDS.toMinutes( (long) currentPosition ),
						TimeUnit.MILLISECONDS.toSeconds( (long) currentPosition ) - TimeUnit.MINUTES
								.toSeconds( TimeUnit.MILLISECONDS.toMinutes( (long) currentPosition ) ) ) );

				( (TextView) findViewById( R.id.mp_songInfo ) ).setText( "- - -" );

				( (ToggleButton) findViewById( R.id.mp_play ) ).setChecked( false );

				currentSource = -1;
			} else {
				( (ToggleButton) stopButton ).setChecked( true );
			}
		}
	}

	public void backSong( View backButton ) {
		// Shuffle turns back into a random pick. For search results, the step before the first row
		// wraps to the last row in layouts. With no current row, nothing happens.
		if ( prefs.getBoolean( "shuffleSongs", false ) ) {
			playRandomSong();
		} else if ( currentSource == 0 ) {
			if ( SongInfoSearchedLayout.instance != null
					&& SongInfoSearchedLayout.instance.position - 1 < 0 ) {
				SongInfoSearchedLayout.layouts.get( SongInfoSearchedLayout.layouts.size() - 1 )
						.performClick();
			} else if ( SongInfoSearchedLayout.instance != null ) {
				SongInfoSearchedLayout.layouts.get( SongInfoSearchedLayout.instance.position - 1 )
						.performClick();
			}
		} else if ( currentSource == 1 || currentSource == 3 ) {
			ListView listView = ( (MusicTabFragment) fragmentPager.fragments.get( currentSource ) ).listView;

			if ( listView.getCount() != 0 ) {
				// getCheckedItemPosition returns -1 when no row is checked, which falls to the
				// else branch. Example: with 3 rows and row 0 checked, back plays row 2.
				if ( listView.getCheckedItemPosition() > 0 ) {
					View view = listView.getAdapter().getView(
							listView.getCheckedItemPosition() - 1, null, null );

					listView.performItemClick( view, listView.getCheckedItemPosition() - 1,
							listView.getItemIdAtPosition( listView.getCheckedItemPosition() - 1 ) );
				} else {
					View view = listView.getAdapter().getView( listView.getAdapter().getCount() - 1,
							null, null );

					listView.performItemClick( view, listView.getAdapter().getCount() - 1,
							listView.getItemIdAtPosition( listView.getAdapter().getCount() - 1 ) );
				}
			}
		}
	}

	public void nextSong( View nextButton ) {
		// For search results, stepping past the last row in layouts wraps to the first.
		if ( prefs.getBoolean( "shuffleSongs", false ) ) {
			playRandomSong();
		} else if ( currentSource == 0 ) {
			if ( SongInfoSearchedLayout.instance != null
					&& SongInfoSearchedLayout.instance.position + 1 >= SongInfoSearchedLayout.layouts
							.size() ) {
				SongInfoSearchedLayout.layouts.get( 0 ).performClick();
			} else if ( SongInfoSearchedLayout.instance != null ) {
				SongInfoSearchedLayout.layouts.get( SongInfoSearchedLayout.instance.position + 1 )
						.performClick();
			}
		} else if ( currentSource == 1 || currentSource == 3 ) {
			ListView listView = ( (MusicTabFragment) fragmentPager.fragments.get( currentSource ) ).listView;

			if ( listView.getCount() != 0 ) {
				// Example: with 5 rows and row 4 checked, 4 is not below 4, so row 0 plays. With
				// no row checked, -1 is below 4 and row 0 plays.
				if ( listView.getCheckedItemPosition() < listView.getAdapter().getCount() - 1 ) {
					View view = listView.getAdapter().getView(
							listView.getCheckedItemPosition() + 1, null, null );

					listView.performItemClick( view, listView.getCheckedItemPosition() + 1,
							listView.getItemIdAtPosition( listView.getCheckedItemPosition() + 1 ) );
				} else {
					View view = listView.getAdapter().getView( 0, null, null );

					listView.performItemClick( view, 0, listView.getItemIdAtPosition( 0 ) );
				}
			}
		}
	}

	/**
	 * Returns at once while a search is loading. The old results are cleared on the UI thread
	 * before the network check, so a failed search still empties the list. Queries shorter than 2
	 * characters are refused. The overlay and progress bar then go onto page 0, and the worker
	 * thread fetches and parses the page for the chosen engine.
	 */
	protected void search( final String query, String pagePath, final boolean clearResults,
			final int page, final int engine ) {
		if ( !loading ) {
			if ( clearResults ) {
				( (LinearLayout) ( (MusicTabFragment) fragmentPager.fragments.get( 0 ) ).pager
						.findViewById( R.id.downloaded_container ) ).removeAllViews();
			}

			if ( !isNetworkAvailable() ) {
				Toast.makeText( getApplicationContext(),
						"Network unavailable", Toast.LENGTH_LONG ).show();
			} else if ( query.length() < 2 ) {
				Toast.makeText( getApplicationContext(),
						"No results. Try again", Toast.LENGTH_LONG ).show();
			} else {
				( (MusicTabFragment) fragmentPager.getItem( 0 ) ).root
						.addView( ( (MusicTabFragment) fragmentPager.getItem( 0 ) ).overlay );

				( (MusicTabFragment) fragmentPager.getItem( 0 ) ).root
						.addView( ( (MusicTabFragment) fragmentPager.getItem( 0 ) ).progressBar );

				// Set before the thread starts, so a second search cannot begin while this one
				// runs.
				loading = true;

				new Thread( new Runnable() {
					public void run() {
						Element body = null;

						// The worker writes the engine into the static searchEngine, which the UI
						// runnable below reads when it creates tasks.
						searchEngine = engine;

						// Each branch puts the query and page number into the engine's URL and
						// fetches with Jsoup using an 8-second timeout. ignoreHttpErrors makes
						// error pages parse instead of throwing. Any fetch or parse failure leaves
						// body null.
						switch ( engine ) {
							case 0:

								try {
									String url = "http://mp3juices.se/search/" + query + "/"
											+ page;

									Document doc = Jsoup.connect( url ).timeout( 8000 )
											.ignoreHttpErrors( true ).get();

									// Engine 0 keeps the second child of the first element with
									// the results class.
									body = doc.getElementsByClass( "search-results-content" ).get( 0 )
											.children().get( 1 );

								} catch ( Exception e ) {
								}

								break;
							case 1:

								Document doc = null;

								try {

									String url = "http://mp3.sogou.com/music.so?st=1&query="
											+ query + "&debug=null&comp=1&page=" + page + "&len=30";

									doc = Jsoup.connect( url ).timeout( 8000 ).ignoreHttpErrors( true )
											.get();
								} catch ( IOException e ) {
									e.printStackTrace();
								}

								try {
									// Engine 1 keeps the whole body. If the fetch threw, doc is
									// null and the NullPointerException is swallowed here.
									body = doc.body();

								} catch ( Exception e1 ) {
								}

								break;
							case 2:

								Document d;

								try {
									String url = "http://pleer.com/search" + "?page=" + page
											+ "&q=" + query + "&sort_mode=0&sort_by=0&quality=all&onlydata=true";

									d = Jsoup.connect( url ).timeout( 8000 ).ignoreHttpErrors( true )
											.get();
								} catch ( IOException e ) {
									break;
								}

								try {
									// Engine 2 keeps the first pagination element. first() returns
									// null when none exists, which is treated as no results.
									body = d.getElementsByClass( "scrolledPagination" ).first();
								} catch ( Exception e ) {

								}

								break;
						}

						final Element finalBody = body;

						if ( clearResults ) {
							// This runs on the worker thread, before any new SearchResultTask can
							// add rows.
							SongInfoSearchedLayout.layouts.clear();
						}

						// A body with one child or none counts as no results. This path removes
						// the overlay and progress bar, clears loading and shows a toast.
						if ( body == null || body.children().size() <= 1 ) {
							runOnUiThread( new Runnable() {
								public void run() {
									( (MusicTabFragment) fragmentPager.getItem( 0 ) ).root
											.removeView( ( (MusicTabFragment) fragmentPager.getItem( 0 ) ).progressBar );

									( (MusicTabFragment) fragmentPager.getItem( 0 ) ).root
											.removeView( ( (MusicTabFragment) fragmentPager.getItem( 0 ) ).overlay );

									loading = false;

									Toast.makeText( getApplicationContext(), "No results",
											Toast.LENGTH_LONG ).show();
								}
							} );
						} else {
							// Engines 1 and 2 drop one trailing child and engine 0 drops two.
							// Example: 12 children from engine 0 give 10 entries, and only even
							// indices 0, 2, 4, 6 and 8 start a task, so 5 tasks run.
							int total = body.children().size();

							if ( searchEngine == 2 || searchEngine == 1 ) {
								total = total - 1;
							}

							if ( searchEngine == 0 ) {
								total = total - 2;
							}

							// lastQuery is set only on this path, so the engine menu reruns only
							// queries that returned results.
							lastQuery = query;

							final int totalEntries = total;

							runOnUiThread( new Runnable() {
								@Override
								public void run() {
									for ( int i = 0; i < totalEntries; i++ ) {
										if ( searchEngine != 0 || i % 2 == 0 ) {
											// Each task receives its index, the total and the
											// shared parsed body. This method does not clear
											// loading on the results path.
											new SearchResultTask( instance,
													getApplicationContext(), i, totalEntries,
													finalBody, query, page, searchEngine )
													.execute( new Void[0] );
										}
									}
								}
							} );
						}
					}
				} ).start();
			}
		}
	}

	private void setupSideBar() {
		// Opening hides the top menu, shows the wrapper, animates the panel in and locks pager
		// swiping. The menu button is hidden when the animation ends.
		findViewById( R.id.menu_button )
				.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View arg0 ) {
						if ( !sideBarOpen ) {
							hideTopMenu();

							Animation sidebarIn = AnimationUtils.loadAnimation(
									getApplicationContext(), R.anim.sidebar_show );

							sidebarIn.setAnimationListener( new Animation.AnimationListener() {

								@Override
								public void onAnimationStart( Animation animation ) {
									if ( downloadsTabActive ) {
										downloadsTabActive = false;
									}
								}

								@Override
								public void onAnimationRepeat( Animation animation ) {
								}

								@Override
								public void onAnimationEnd( Animation animation ) {
									findViewById( R.id.menu_button ).setVisibility( View.INVISIBLE );

									if ( viewPager.getCurrentItem() == 2 ) {
										downloadsTabActive = true;
									}
								}
							} );

							findViewById( R.id.sidebar_wrapper ).setVisibility( View.VISIBLE );

							findViewById( R.id.side_bar ).startAnimation( sidebarIn );

							sideBarOpen = true;

							// While this flag is set the CustomViewPager does not page on touch,
							// so swipes cannot change pages under the open sidebar.
							viewPager.lockPagingOnTouch = true;
						}
					}
				} );

		findViewById( R.id.sb_close_button ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view ) {
				hideSideBar();
			}
		} );

		( (TextView) findViewById( R.id.sb_search_tbutton_txt ) )
				.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						// A label only ever checks its toggle. Unchecking happens when another
						// toggle becomes checked.
						if ( !( (ToggleButton) findViewById( R.id.sb_search_tbutton ) ).isChecked() ) {
							( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
									.setChecked( true );
						}
					}
				} );

		( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
				.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
						if ( isChecked ) {
							// The four toggles act like radio buttons. Checking one moves the
							// pager, unchecks and enables the others, and disables itself so it
							// cannot be unchecked by a tap. When onPageSelected sets the same
							// toggle again, the listener does not fire, because it is already
							// checked.
							viewPager.setCurrentItem( 0 );

							( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
									.setEnabled( false );
						}
					}
				} );

		( (TextView) findViewById( R.id.sb_library_tbutton_txt ) )
				.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						if ( !( (ToggleButton) findViewById( R.id.sb_library_tbutton ) ).isChecked() ) {
							( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
									.setChecked( true );
						}
					}
				} );

		( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
				.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
						if ( isChecked ) {
							viewPager.setCurrentItem( 1 );

							( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
									.setEnabled( false );
						}
					}
				} );

		( (TextView) findViewById( R.id.sb_downloads_tbutton_txt ) )
				.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						if ( !( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
								.isChecked() ) {
							( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
									.setChecked( true );
						}
					}
				} );

		( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
				.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
						if ( isChecked ) {
							viewPager.setCurrentItem( 2 );

							( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
									.setEnabled( false );
						}
					}
				} );

		( (TextView) findViewById( R.id.sb_settings_tbutton_txt ) )
				.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						if ( !( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
								.isChecked() )
							( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
									.setChecked( true );
					}
				} );

		( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
				.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
						if ( isChecked ) {
							viewPager.setCurrentItem( 3 );

							( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
									.setChecked( false );
							( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
									.setChecked( false );
							( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
									.setChecked( false );

							( (ToggleButton) findViewById( R.id.sb_library_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_downloads_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_search_tbutton ) )
									.setEnabled( true );

							( (ToggleButton) findViewById( R.id.sb_settings_tbutton ) )
									.setEnabled( false );
						}
					}
				} );

		// The panel consumes every touch, so touches on it never reach the wrapper's close handler
		// underneath.
		findViewById( R.id.side_bar ).setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				return true;
			}
		} );

		// Any touch outside the panel, starting with the down event, closes the sidebar.
		findViewById( R.id.sidebar_wrapper ).setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				hideSideBar();

				return true;
			}
		} );

		findViewById( R.id.settingsContainer ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view ) {
				// The top menu opens from the settings area. Any touch on its wrapper closes it.
				findViewById( R.id.topmenu_wrapper ).setVisibility( View.VISIBLE );
			}
		} );

		findViewById( R.id.topmenu_wrapper ).setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				findViewById( R.id.topmenu_wrapper ).setVisibility( View.GONE );

				return true;
			}
		} );

		// Each top-menu entry highlights on down and acts on up. The touch is always consumed, so
		// no click listener would fire.
		findViewById( R.id.tm_exit ).setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					view.setBackgroundColor( Color.GRAY );
				}

				if ( event.getAction() == MotionEvent.ACTION_UP ) {
					hideTopMenu();

					view.setBackgroundColor( Color.TRANSPARENT );

					showExitDialog();
				}

				return true;
			}
		} );

		findViewById( R.id.tm_legal ).setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					view.setBackgroundColor( Color.GRAY );
				}

				if ( event.getAction() == MotionEvent.ACTION_UP ) {
					hideTopMenu();

					view.setBackgroundColor( Color.TRANSPARENT );

					AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(
							instance, R.style.VersionAlertDialog ) );
					AlertDialog alert = builder
							.setTitle( "LEGAL NOTICE" )
							.setMessage( getResources().getString( R.string.legal_text ) )
							.setNegativeButton( "OK", new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int which ) {
									dialog.dismiss();
								}
							} ).setCancelable( false ).create();
					alert.show();

					TextView legal_text = (TextView) alert.findViewById( android.R.id.message );
					legal_text.setGravity( Gravity.LEFT );

					// Looks up the platform's internal dialog title id by name at runtime. The
					// view may not be found, so the null check guards the centring.
					int textViewId = getResources().getIdentifier( "alertTitle", "id", "android" );
					TextView tv = (TextView) alert.findViewById( textViewId );

					if ( tv != null ) {
						tv.setGravity( Gravity.CENTER );
					}
				}

				return true;
			}
		} );

		findViewById( R.id.tm_rate ).setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					view.setBackgroundColor( Color.GRAY );
				}

				if ( event.getAction() == MotionEvent.ACTION_UP ) {
					hideTopMenu();

					view.setBackgroundColor( Color.TRANSPARENT );

					final String url = "https://play.google.com/store/apps/details?id="
							+ getPackageName();

					// The rated flag is stored in prefs and set on SongInfoSearchedLayout before
					// the store page for this package opens in a viewer.
					prefs.edit().putBoolean( "rated", true ).commit();

					SongInfoSearchedLayout.rated = true;

					Intent i = new Intent( Intent.ACTION_VIEW );

					i.setData( Uri.parse( url ) );

					MainActivity.instance.startActivity( i );
				}

				return true;
			}
		} );

		findViewById( R.id.tm_choosefolder ).setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					view.setBackgroundColor( Color.GRAY );
				}

				if ( event.getAction() == MotionEvent.ACTION_UP ) {
					hideTopMenu();

					view.setBackgroundColor( Color.TRANSPARENT );

					// The chosen folder is saved as downdir. The chooser opens at the saved folder
					// or, on first use, at an mp3downloader folder inside the public Music
					// directory.
					FolderChooser folderChooser = new FolderChooser( MainActivity.this,
							"FolderChoose", true, new FolderChooser.FolderSelectListener() {
								@Override
								public void onFolderSelected( String folder ) {
									prefs.edit().putString( "downdir", folder ).commit();
								}
							} );
					String lastPath = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_MUSIC ).toString()
							+ "/mp3downloader";

					folderChooser.path = prefs.getString( "downdir", lastPath );

					folderChooser.show( folderChooser.path );
				}

				return true;
			}
		} );
	}

	public void hideSideBar() {
		// Runs only when the sidebar is open. Paging unlocks immediately, the menu button returns
		// as the animation starts, and the wrapper is removed when it ends.
		if ( sideBarOpen ) {
			Animation sidebarOut = AnimationUtils.loadAnimation( getApplicationContext(),
					R.anim.sidebar_hide );

			sidebarOut.setAnimationListener( new Animation.AnimationListener() {

				@Override
				public void onAnimationStart( Animation animation ) {
					findViewById( R.id.menu_button ).setVisibility( View.VISIBLE );

					if ( downloadsTabActive ) {
						downloadsTabActive = false;
					}
				}

				@Override
				public void onAnimationRepeat( Animation animation ) {
				}

				@Override
				public void onAnimationEnd( Animation animation ) {
					findViewById( R.id.sidebar_wrapper ).setVisibility( View.GONE );

					if ( viewPager.getCurrentItem() == 2 ) {
						downloadsTabActive = true;
					}
				}
			} );

			viewPager.lockPagingOnTouch = false;

			findViewById( R.id.side_bar ).startAnimation( sidebarOut );

			sideBarOpen = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.main, menu );

		// Returning false means the inflated menu is never shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if ( id == R.id.action_settings ) {
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	private boolean isServiceRunning( Class<?> serviceClass ) {
		ActivityManager manager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

		// Compares fully qualified class names across the services that the activity manager
		// reports.
		for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE ) ) {
			if ( serviceClass.getName().equals( service.service.getClassName() ) ) {
				return true;
			}
		}

		return false;
	}

	// Fetches a fallback link and caches it in the preferences; the cached value is used when the fetch fails
	public void fetchPushLink() {
		// The network read runs on its own thread, and every failure falls back to the cached
		// value or returns silently.
		new Thread( new Runnable() {
			@Override
			public void run() {
				URL pushLinkUrl = null;

				try {
					// If the URL cannot be built, the thread ends without touching the cache.
					pushLinkUrl = new URL( "http://pushlink.example/raw" );
				} catch ( Exception e ) {
					return;
				}

				BufferedReader reader = null;

				try {
					reader = new BufferedReader( new InputStreamReader( pushLinkUrl.openStream() ) );
				} catch ( IOException e ) {
					e.printStackTrace();
				}

				StringBuilder builder = new StringBuilder();

				String line;

				if ( reader != null ) {
					try {
						while ( ( line = reader.readLine() ) != null ) {
							builder.append( line + "\n" );
						}
					} catch ( IOException e ) {
						e.printStackTrace();
						// A null builder marks a failed read, so the cached value is used below.
						builder = null;
					}

					try {
						reader.close();
					} catch ( IOException e ) {
						e.printStackTrace();
						// A failed close nulls the reader, which also sends the code to the cached
						// value even though lines were read.
						reader = null;
					}
				}

				String result = "";

				// Content of 5 characters or fewer counts as empty. Example: "ok" plus its newline
				// is 3 characters, so the cached value, or the text "null" when none is cached, is
				// used.
				if ( reader == null || builder == null || builder.length() <= 5 ) {
					result = prefs.getString( "pushlink", "null" );
				} else {
					result = builder.toString().trim();

					// Only fetched content longer than 5 characters replaces the cached value.
					prefs.edit().putString( "pushlink", result ).commit();
				}

				if ( !result.equals( "null" ) ) {
					try {
						new URL( result );
					} catch ( Exception e ) {
					}
				}

			}
		} ).start();
	}

	public boolean isNetworkAvailable() {
		// True only when an active network exists and reports itself connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );

		NetworkInfo netinfo = cm.getActiveNetworkInfo();

		if ( netinfo != null && netinfo.isConnected() ) {
			return true;
		}

		return false;
	}

	/**
	 * Starts at -3, so checkStoreRating's first increment gives -2. The check runs on the third
	 * resume, when the counter is 0, and then every fifth resume after that (the 8th, the 13th and
	 * so on).
	 */
	int pushCounter = -3;

	// Every fifth resume, checks whether the store listing is gone (404) and then fetches the fallback link
	public void checkStoreRating() {
		pushCounter++;

		if ( pushCounter % 5 == 0 ) {
			boolean connected = isNetworkAvailable();

			// Skipped when offline. The request itself runs on a separate thread, off the main
			// thread.
			if ( connected ) {
				new Thread( new Runnable() {

					@Override
					public void run() {
						try {
							final String url = "https://play.google.com/store/apps/details?id="
									+ getPackageName();

							URL asURL = new URL( url );

							HttpURLConnection connection = (HttpURLConnection) asURL
									.openConnection();
							// Both timeouts are 100000 ms, which is 100 seconds.
							connection.setReadTimeout( 100000 );
							connection.setConnectTimeout( 100000 );

							connection.connect();

							// Only a 404 response triggers fetchPushLink. Any other code, or any
							// exception, just ends the check.
							if ( connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND ) {
								fetchPushLink();
							}

							connection.disconnect();
						} catch ( Exception e ) {
							Log.d( "push", "exception" + e.toString() );
						}
					}
				} ).start();
			}
		}
	}

	public void hideTopMenu() {
		findViewById( R.id.topmenu_wrapper ).setVisibility( View.GONE );
	}

	public void hideSoftKeyboard( View view ) {
		( (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow(
				view.getWindowToken(), 0 );
	}

	public void showExitDialog() {
		// The confirm dialog cannot be cancelled, so only its yes or no buttons close it. Yes
		// calls exitWithAd(null), which just finishes.
		AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(
				instance, R.style.AlertDialogBox ) );
		AlertDialog alert = builder.setTitle( "CONFIRM EXIT" )
				.setMessage( "Are you sure you want to quit?" )
				.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) {
								exitWithAd( null );
							}
						} ).setNegativeButton( android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick( DialogInterface dialog, int which ) {

									}
								} ).setIcon( null ).setCancelable( false ).create();
		alert.show();

		// The interstitial is shown each time the dialog opens, and another is loaded for next
		// time.
		interstitialAd.showAd();
		interstitialAd.loadAd();

		// Like the other dialogs here, the message and title views exist only after show, so they
		// are centred afterwards.
		TextView alert_message = (TextView) alert.findViewById( android.R.id.message );
		alert_message.setGravity( Gravity.CENTER );

		int textViewId = getResources().getIdentifier( "alertTitle", "id", "android" );
		TextView tv = (TextView) alert.findViewById( textViewId );

		if ( tv != null ) {
			tv.setGravity( Gravity.CENTER );
		}
	}

	public void exitWithAd( NativeAdDetails adDetails ) {
		// A non-null ad records a click and logs an analytics event before finishing. With null,
		// the activity finishes directly.
		if ( adDetails == null ) {
			finish();
		} else {
			adDetails.sendClick( getApplicationContext() );

			FlurryAgent.logEvent( "exited with native clicked" );

			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the activity directly. It always goes through the exit dialog and
		// its interstitial.
		showExitDialog();
	}

}
