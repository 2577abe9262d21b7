/*
 * Holds the display data for one song file and owns the delete behaviour of its row. create builds
 * an item from a file and turns its byte length into megabytes. deleteListener reaches the Library
 * and Music tabs through MainActivity's static pager at positions 1 and 3, and removes this same
 * item from whichever of their adapters exist.
 */
package com.cytebex.music.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cytebex.music.MainActivity;
import com.cytebex.music.MusicTabFragment;
import com.cytebex.music.R;

import java.io.File;
import java.util.Locale;

/**
 * One song file in the Library or Music list.
 */
public class SongItem {

	public String title;

	public String details;

	public File file;

	public boolean selected;

	/**
	 * The row's delete toggle: asks first, then deletes the file and drops the song from both lists.
	 */
	public CompoundButton.OnCheckedChangeListener deleteListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			// Unchecking does nothing. Because of this, the reset done by the "no" answer does not
			// reopen the dialog.
			if (!isChecked)
				return;
			// The dialog cannot be cancelled, so only yes or no can close it, and the toggle never
			// stays checked without an answer.
			AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.instance,
					R.style.VersionAlertDialog))
			.setTitle("DELETE SONG")
			.setMessage("Are you sure you want to delete this song?")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					file.delete();
					MusicTabFragment library = (MusicTabFragment) MainActivity.fragmentPager.fragments.get(1);
					MusicTabFragment music = (MusicTabFragment) MainActivity.fragmentPager.fragments.get(3);
					// A tab's adapter is null until that tab has built its list. In that case
					// there is nothing to remove from it.
					if (library.libraryAdapter != null)
						library.libraryAdapter.removeSong(SongItem.this);
					if (music.musicAdapter != null)
						music.musicAdapter.removeSong(SongItem.this);
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Puts the toggle back so the row can be tapped again.
					buttonView.setChecked(false);
				}
			})
			.setIcon(R.drawable.delete)
			.setCancelable(false)
			.create();
			// The message view exists only after show(), so the centering has to come after this
			// call.
			alert.show();
			((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		}
	};

	/**
	 * @return the song of an existing file, titled by its name less ".mp3"; null when the file is missing
	 */
	public static SongItem create(File file, String name) {
		if (!file.exists())
			return null;
		SongItem song = new SongItem();
		song.file = file;
		// "Song.mp3" becomes "Song". The check is case-sensitive, so "A.MP3" keeps its extension.
		song.title = name.endsWith(".mp3") ? name.substring(0, name.length() - 4) : name;
		// For example, 1572864 bytes / 1048576 gives 1.5, which shows as "Size - 1.5 MB".
		// Locale.US keeps the dot as the decimal separator.
		song.details = String.format(Locale.US, "Size - %.1f MB", file.length() / (1024.0 * 1024.0));
		return song;
	}
}
