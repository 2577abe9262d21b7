/*
 * Binds one search-result row and starts its download: bind fills in the text views, records the
 * row in a shared static list with its index, and wires the download toggle. Tapping download
 * warns if offline, starts DownloadService with the url, title, details and a DownloadReceiver,
 * then disables the button. A process-wide count of download taps triggers a rating prompt on the
 * tenth tap, but only after a background request finds that the app's store page answers with HTTP
 * 200. The dialog itself is then built on the UI thread.
 */
package com.cytebex.music.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytebex.music.MainActivity;
import com.cytebex.music.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SongInfoSearchedLayout extends RelativeLayout {
	public String title;
	public String details;
	public String url;
	/**
	 * Index of this row in layouts at bind time.
	 */
	public int position;
	
	public ToggleButton playButton;
	
	public ProgressBar loadingBar;
	
	public static SongInfoSearchedLayout instance = null;
	
	public static ArrayList<SongInfoSearchedLayout> layouts = new ArrayList<SongInfoSearchedLayout>();
	
	/**
	 * Counts download taps across all rows for the life of the process; only "No, thanks" resets
	 * it.
	 */
	static int ratingCounter = 0;
	/**
	 * Read once when the class loads, so MainActivity.prefs must already be set by then.
	 */
	public static boolean rated = MainActivity.prefs.getBoolean("rated", false);
	
	public SongInfoSearchedLayout(Context context) {
		super(context);
	}
	public SongInfoSearchedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SongInfoSearchedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void bind(String title, String url, String details) {
		this.title = title;
		this.url = url;
		this.details = details;
		
		//title text view
		((TextView)findViewById(R.id.downloadedTitle)).setText(title);
		((TextView)findViewById(R.id.downloadedTitle)).setTextColor(MainActivity.colorTextDim);
		//size text view
		((TextView)findViewById(R.id.df_details)).setText(details);
		((TextView)findViewById(R.id.df_details)).setTextColor(MainActivity.colorTextAccent);
		//play button
		playButton = (ToggleButton)findViewById(R.id.df_play);
		loadingBar = ((ProgressBar)findViewById(R.id.df_loading));
		
		ToggleButton downloadButton = (ToggleButton)findViewById(R.id.df_download_btn);
		downloadButton
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The warning does not stop the download; startDownload still runs.
				if(!MainActivity.instance.isNetworkAvailable()) {
					Toast.makeText(MainActivity.instance, "Network unavailable", Toast.LENGTH_LONG).show();
				}
				
				startDownload();
				
				if(!rated) {
					ratingCounter++;
					// Exact equality allows one check per cycle: if the page check fails, the
					// counter runs past 10 and no prompt comes until it is reset; after "No,
					// thanks" it restarts from 0, so the next prompt comes on the tenth further
					// tap.
					if(ratingCounter == 10) {
						checkStoreAndPrompt();	
					}
				}
				
				// Disabling keeps the user from tapping this row's button again.
				buttonView.setEnabled(false);
			}
		});
		
		// Each call appends, so binding one row twice records it twice and position points to the
		// later entry.
		layouts.add(this);
		position = layouts.size() - 1;
	}
	
	@SuppressLint("NewApi")
	public void startDownload() {
		// Replaces / * : ? < > | and " with underscores, so "AC/DC: Live?" becomes "AC_DC_ Live_";
		// the result overwrites the field, so later uses see it too.
		title = title.replaceAll("[/*:?<>|\\\"]", "_");
		Intent intent = new Intent(getContext(), DownloadService.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("details", details);
		// new Handler() binds to the calling thread's Looper, which is the UI thread when this
		// runs from the button listener.
		intent.putExtra("receiver", new DownloadReceiver(new Handler()));
		getContext().startService(intent);
	}
	
	public void checkStoreAndPrompt() {
		// Runs on a worker thread because Android forbids network calls on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = "https://play.google.com/store/apps/details?id="
							.concat(getContext().getPackageName());
					HttpURLConnection conn = (HttpURLConnection) (new URL(url).openConnection());
					// Both timeouts are 100,000 ms, so a stalled check can wait up to 100 seconds
					// per phase before failing.
					conn.setReadTimeout(100000);
					conn.setConnectTimeout(100000);
					conn.connect();
					// The dialog appears only for HTTP 200; any other code or an exception skips
					// it, with only a debug log for the exception.
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
						showRateDialog(url);
					conn.disconnect();
				} catch(Exception e) {
					Log.d("push", "exception" + e.toString());
				}
			}
		}).start();
	}
	
	void showRateDialog(final String url) {
		// Posted to the UI thread because the caller is the worker thread and dialogs must be
		// built on the UI thread.
		MainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alert = new AlertDialog.Builder
						(new ContextThemeWrapper(MainActivity.instance,
						R.style.VersionAlertDialog))
				.setTitle("Rate Us")
				.setMessage("If you enjoy using our app, please take a moment to rate it.\n Thank you "
						+ "for your support!")
				.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						// Sets both the static flag and the stored preference, so no further
						// prompt appears in this process or in later ones.
						rated = true;
			        	MainActivity.prefs.edit().putBoolean("rated", true).apply();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						MainActivity.instance.startActivity(intent);
			        }
				 })
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						// Resets the counter so another prompt can come after ten more taps.
						ratingCounter = 0;
			        }
				 })
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(false)
				.create();
				// The views are centred after show(); the title id is looked up by name among
				// platform ids and may not exist, hence the null check.
				alert.show();
				((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
				TextView view = (TextView) alert.findViewById(getResources().getIdentifier(
	                "alertTitle", "id", "android"));
				if(view != null)
				    view.setGravity(Gravity.CENTER);
			}
		});
	}
}
