/*
 * Declares a RelativeLayout subclass that XML can inflate and, separately, two static helpers that
 * persist a set of directory paths in the app's private file directories.txt, one path per line.
 * saveDirectories replaces the file with the given set and loadDirectories reads it back; both
 * rely on MainActivity.instance for file access.
 */
package com.cytebex.music.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cytebex.music.MainActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SongInfoMyMusicLayout extends RelativeLayout {

	public static SongInfoMyMusicLayout instance = null;
	
	static boolean initialized = true;
	
	public static ArrayList<SongInfoMyMusicLayout> layouts = new ArrayList<SongInfoMyMusicLayout>();
	
	public SongInfoMyMusicLayout(Context context) {
		super(context);
	}
	public SongInfoMyMusicLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SongInfoMyMusicLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * MODE_PRIVATE overwrites any earlier file, so the file holds exactly the given set; a write
	 * error is printed and leaves whatever was written up to that point.
	 */
	public static void saveDirectories(Set<String> directories) {
		FileOutputStream outputStream;
		try {
			outputStream = MainActivity.instance.openFileOutput("directories.txt", Context.MODE_PRIVATE);
			OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
			for(String directory : directories) {
				streamWriter.write(directory.concat("\n"));
			}
			streamWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty set when the file is missing or unreadable; entries come back in no
	 * particular order, and duplicate lines collapse into one.
	 */
	public static Set<String> loadDirectories() {
		Set<String> directories = new HashSet<String>();
		FileInputStream inputStream;
		try {
			inputStream = MainActivity.instance.openFileInput("directories.txt");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String receiveString = "";
			while ((receiveString = bufferedReader.readLine()) != null) {
				directories.add(receiveString);
			}
			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return directories;
	}
}
