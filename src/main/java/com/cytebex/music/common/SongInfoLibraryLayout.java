/*
 * Declares a RelativeLayout subclass with just the three standard view constructors, which lets
 * layout XML inflate it, plus static state: a flag, a single-instance slot and a list of instances
 * shared across the process.
 */
package com.cytebex.music.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SongInfoLibraryLayout extends RelativeLayout {
	static boolean initialized = true;
	
	public static SongInfoLibraryLayout instance = null;
	
	public static ArrayList<SongInfoLibraryLayout> layouts = new ArrayList<SongInfoLibraryLayout>();
	
	public SongInfoLibraryLayout(Context context) {
		super(context);
	}
	
	public SongInfoLibraryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SongInfoLibraryLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
