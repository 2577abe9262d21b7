/*
 * Builds and manages one row in a list of active downloads. createAndAdd inflates the row, bind
 * fills in the title and size and wires its controls, and the row is then added to a container
 * found in the third fragment of MainActivity's pager. User actions reach the downloader only
 * through broadcasts on the row's action string: every play-toggle change sends a plain broadcast,
 * and a confirmed delete sends one carrying a cancel extra. onDownloadComplete marks the row
 * finished, registers the saved file with the library adapter and removes the row shortly after.
 * Static flags track network state so the offline warning appears once.
 */
package com.cytebex.music.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytebex.music.MainActivity;
import com.cytebex.music.MusicTabFragment;
import com.cytebex.music.R;

import java.io.File;

public class SongInfoDownloadingLayout extends RelativeLayout{
	
	public ProgressBar progressBar;

	public ToggleButton playButton;
	
	/**
	 * Broadcast action that identifies this row's download; sendCancel uses it as the intent
	 * action, so bind must set it before any control is touched.
	 */
	public String action;
	
	/**
	 * After bind this holds only the text from the first "Size" onward, and it is put back into
	 * the size view whenever the row is un-paused.
	 */
	public String sizeDetails;
	
	public String title;

	/**
	 * Initial state of the play toggle; checked means the row shows "Paused".
	 */
	public boolean checked;
	
	boolean bound;
	
	/**
	 * Guards onDownloadComplete so the completion work runs once even if the method is called
	 * repeatedly.
	 */
	boolean completed = false;

	/**
	 * Cleared by checkNetwork when the delayed check finds no connection; this class only ever
	 * sets it to false.
	 */
	public static boolean networkAvailable = true;
	
	/**
	 * Once true, checkNetwork shows no further toast.
	 */
	public static boolean networkWarningShown = false;
	
	public static SongInfoDownloadingLayout instance = null;
	
	/**
	 * Read when bind builds the progress drawables, so a change affects only rows bound
	 * afterwards.
	 */
	public static int progressColor = Color.parseColor("#70d177"); //green
	
	public static int backgroundColor = Color.parseColor("#e6e6e6");
	
	/**
	 * When true, the cancel toggle removes the row at once, with no dialog and no broadcast.
	 */
	public boolean removable = false;
	
	TextView sizeView;

	public SongInfoDownloadingLayout(Context context) {
		super(context);
	}
	public SongInfoDownloadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SongInfoDownloadingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must run after inflation, since every child view is looked up by id; on a view without those
	 * children the first setText throws a NullPointerException.
	 */
	public void bind(String title, String sizeDetails, String action, boolean checked){
		this.title = title;
		this.sizeDetails = sizeDetails;
		this.checked = checked;
		this.action = action;
		
		
		//title text view
		((TextView)findViewById(R.id.downloadedTitle)).setText(title);
		((TextView)findViewById(R.id.downloadedTitle)).setTextColor(MainActivity.colorTextDim);
		
		//size text view
		if(this.sizeDetails.contains("Size")) {
			// Keeps the text from the first "Size": "320 kbps Size 5.1 MB" becomes "Size 5.1 MB",
			// and text without "Size" becomes "Size - N/A".
			this.sizeDetails = this.sizeDetails.substring(this.sizeDetails.indexOf("Size"));
		} else {
			this.sizeDetails = "Size - N/A";
		}
		sizeView = ((TextView)findViewById(R.id.dl_size));
		
		sizeView.setText(this.sizeDetails);
		sizeView.setTextColor(MainActivity.colorTextAccent);
		bound = true;
		
		
		//play button
		playButton = (ToggleButton) findViewById(R.id.dl_play);
		playButton.setChecked(this.checked);
		//make every part of the layout clickable
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row flips the play toggle, which fires its change
				// listener below; a disabled toggle ignores row taps.
				if(playButton.isEnabled())
					if(playButton.isChecked())
						playButton.setChecked(false);
					else
						playButton.setChecked(true);
			}
		});
		
		playButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means paused: the size view shows "Paused" and, if offline, a toast says
				// so.
				if(isChecked) {
					sizeView.setText("Paused");
					if(networkAvailable == false) {
						//notify user network is unavailable
						Toast.makeText(MainActivity.instance, "Network unavailable", Toast.LENGTH_LONG).show();
					}
				} else {
					sizeView.setText(SongInfoDownloadingLayout.this.sizeDetails);
				}
				// Sent on every change in either direction without the cancel extra, so a plain
				// broadcast goes out on each pause and each resume.
				sendCancel(false);
			}
		});
		
		
		//progress bar
		progressBar = (ProgressBar) findViewById(R.id.dl_progressBar);
		// Progress is treated as a percentage from 0 to 100.
		progressBar.setMax(100);
		
		//set the color of progress bar
		ClipDrawable progress = new ClipDrawable(new ColorDrawable(progressColor), Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		// The progress layer is a left-gravity ClipDrawable, so the level ProgressBar gives it
		// reveals that fraction of the fill from the left; progress 40 shows the left 40% over the
		// solid background.
		Drawable background = new ColorDrawable(backgroundColor);

		// Assumes the bar's progress drawable is a layer list with background and progress layers;
		// any other drawable type makes this cast throw.
		LayerDrawable drawable = (LayerDrawable) progressBar.getProgressDrawable();
		drawable.setDrawableByLayerId(android.R.id.progress, progress);
		drawable.setDrawableByLayerId(android.R.id.background, background);
		
		//cancel button
		ToggleButton cancelButton = (ToggleButton)findViewById(R.id.dl_cancel_btn);
		cancelButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				// Runs for both directions, so any cancel-button change first forces the row into
				// the paused state, which itself sends a plain broadcast.
				if(!playButton.isChecked())
					playButton.setChecked(true);
				if(isChecked) {
					if(removable) {
						removeFromList();	
					} else {
						//cancel option will be safe guarded by using a confirmation dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.instance, R.style.VersionAlertDialog));
						
						builder
						.setTitle("DELETE ENTRY")
						.setMessage("Are you sure you want to delete this entry?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only a confirmed delete broadcasts with the cancel extra.
								sendCancel(true);
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Declining unchecks the cancel toggle; that re-enters this
								// listener with isChecked false, which leaves the row paused and
								// does nothing else.
								buttonView.setChecked(false);
							}
						})
						.setIcon(R.drawable.delete)
						.setCancelable(false);
						
						AlertDialog alert = builder.create();
						
						alert.show();
						TextView textView = (TextView) alert.findViewById(android.R.id.message);
						textView.setGravity(Gravity.CENTER);
					}
				}
			}
		});
	}
	
	/**
	 * The cancel extra is only put when true; a pause or resume broadcast simply lacks it.
	 */
	public void sendCancel(boolean cancel) { //send whether to cancel or pause
		Intent intent = new Intent(action);
		if(cancel)
			intent.putExtra("cancel", true);
		getContext().sendBroadcast(intent);
	}
	
	public void onDownloadComplete() {
		// Any exception, for example sizeView still null because bind never ran, is caught and the
		// rest of the completion work is skipped.
		try {
			((ToggleButton)findViewById(R.id.dl_cancel_btn)).setEnabled(false);
			if(!completed) {
				sizeView.setText("Completed");
				// Set only after the text update succeeds, so a failure before this point lets a
				// later call run the work again.
				completed = true;
				String dir = Environment.getExternalStoragePublicDirectory
						(Environment.DIRECTORY_MUSIC).toString() + "/mp3downloader";
				// The folder defaults to the public Music directory plus "/mp3downloader" unless
				// the "downdir" preference overrides it; the file path is rebuilt here as
				// folder/title.mp3 rather than passed in.
				String root = MainActivity.prefs.getString("downdir", dir);
				File myDir = new File(root);
				// mkdirs does nothing harmful when the folder already exists.
				myDir.mkdirs();
				String fileName = title.concat(".mp3");
				File file = new File(myDir, fileName);
				SongItem item = SongItem.create(file, title);
				try { // prevent MusicFragment not being initialized
					// Adds the finished song to the adapter held by the second pager fragment,
					// only when that adapter exists and SongItem.create returned an item.
					if(((MusicTabFragment) MainActivity.fragmentPager.fragments.get(1)).libraryAdapter != null && item != null)
						((MusicTabFragment) MainActivity.fragmentPager.fragments.get(1)).libraryAdapter.addOrReload(item);
				} catch (Exception e) {}
				
				// Leaves "Completed" visible for 1.5 seconds before removal; new Handler() binds
				// to the calling thread's Looper, so this must be called on a thread that has one,
				// normally the main thread.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						removeFromList();
					}
				}, 1500);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Detaches this row from the container in the third pager fragment; if that fragment or its
	 * root is not ready, the exception is caught and the row stays.
	 */
	public void removeFromList(){
		try { // prevent MusicFragment not being initialized
			LinearLayout container = (LinearLayout)((MusicTabFragment) MainActivity.fragmentPager.fragments.get(2)).root
					.findViewById(R.id.downloaded_container);
			container.removeView(SongInfoDownloadingLayout.this);
		} catch (Exception e) {}
	}
	
	/**
	 * Inflates with a null parent, so the XML root's layout attributes are ignored and the
	 * container supplies default params; needs MainActivity.instance and the pager fragments
	 * ready, or it throws.
	 */
	public static SongInfoDownloadingLayout createAndAdd(String title, String sizeDetails, String action,
			boolean checked) {
		LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
		SongInfoDownloadingLayout layout =
				(SongInfoDownloadingLayout)inflater.inflate(R.layout.downloading_layout, null);
		layout.bind(title, sizeDetails, action, checked);
		LinearLayout container = (LinearLayout) ((MusicTabFragment) MainActivity.fragmentPager.fragments.get(2)).root.findViewById
				(R.id.downloaded_container);
		container.addView(layout);
		return layout;
	}
	
	/**
	 * Check network availability (with a little leeway) and set runtime variable and display toast
	 */
	public static void checkNetwork() {
		// Skipped once already offline, so the toast appears at most once; two calls made while
		// online both schedule checks, but networkWarningShown lets only the first to run show the
		// toast.
		if(networkAvailable)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!MainActivity.instance.isNetworkAvailable()) {
						networkAvailable = false;
						if(networkWarningShown == false) {
							networkWarningShown = true;
							Toast.makeText(MainActivity.instance, "Network unavailable", Toast.LENGTH_LONG).show();
						}
					}
				}
		
			}, 1000);
	}
}
