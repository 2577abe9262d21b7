/*
 * Shows a list dialog of the sub-folders of one folder. Tapping an entry opens a new dialog for
 * that folder, so moving through the tree is a chain of dialogs, each built by show(String). The
 * public path field holds the folder shown last. The Select button hands that value to the
 * listener, so the caller gets the folder that is on screen. When createFolder is set, each folder
 * shown is created first, so a start folder that does not exist yet still opens.
 */
package com.cytebex.music.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ContextThemeWrapper;

import com.cytebex.music.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog that walks the folder tree and hands the folder the user selects to a listener.
 */
public class FolderChooser {

	public interface FolderSelectListener {
		void onFolderSelected(String folder);
	}

	/**
	 * The folder shown; show() starts here when set
	 */
	public String path;

	private Activity activity;
	private String title;
	private boolean createFolder;
	private FolderSelectListener listener;

	public FolderChooser(Activity activity, String title, boolean createFolder, FolderSelectListener listener) {
		this.activity = activity;
		this.title = title;
		this.createFolder = createFolder;
		this.listener = listener;
	}

	public void show() {
		show(path != null ? path : Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/**
	 * Lists the sub-folders of the given folder, with ".." first when it has a parent.
	 */
	public void show(String path) {
		final File dir = new File(path);
		if (createFolder)
			dir.mkdirs();
		this.path = dir.getAbsolutePath();
		final ArrayList<String> names = new ArrayList<String>();
		// listFiles returns null when the path is not a readable folder, which leaves only ".." in
		// the list, or nothing at all at the root.
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				if (file.isDirectory())
					names.add(file.getName());
		// Sorting runs before ".." is added so that ".." stays first. String order is
		// case-sensitive: "b", "A", "a" sort to "A", "a", "b".
		Collections.sort(names);
		if (dir.getParentFile() != null)
			names.add(0, "..");
		new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.VersionAlertDialog))
		.setTitle(title)
		.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A tapped list item closes this dialog, and the chosen folder opens in a fresh
				// one.
				File next = names.get(which).equals("..") ? dir.getParentFile() : new File(dir, names.get(which));
				show(next.getAbsolutePath());
			}
		})
		.setPositiveButton("Select", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onFolderSelected(FolderChooser.this.path);
			}
		})
		.setNegativeButton("Cancel", null)
		.create().show();
	}
}
