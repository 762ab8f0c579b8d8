/*
 * Keeps up to 50 recently used paths in a private SharedPreferences file, one per key item_0,
 * item_1 and so on, oldest at the lowest index. addPath() and removePath() read the stored list
 * again with loadPaths(), so cache is only a snapshot taken by refresh() and read by isEmpty().
 * showDialog() hands that snapshot to RecentFilesList, which calls back into this object to remove
 * entries.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;

public class FilesHistory {
	
	private final String prefName = "files_history";
	private final int maxItems = 50;
	
	private Context context;
	private FileBrowser browser;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private List<String> cache;
	
	public FilesHistory(Context c, FileBrowser fileBrowser) {
		context = c;
		browser = fileBrowser;
		prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		refresh();
	}
	
	public void showDialog() {
		RecentFilesList list = new RecentFilesList(context, browser, refresh());
		list.setUtils(this);
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.recent_files).setView(list).setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null).setNeutralButton(R.string.search_reset, new ClearHistoryListener()).create();
		list.setDialog(dialog);
		dialog.show();
	}
	
	public boolean addFile(File f) {
		return addPath(f.getAbsolutePath());
	}
	
	/**
	 * Moves an existing path to the newest slot by shifting the later ones down, so [a,b,c] with a
	 * becomes [b,c,a]. When full, the oldest is dropped: the stored paths shift down one key and
	 * value goes into item_49. Empty values are refused.
	 */
	public boolean addPath(String value) {
		if (Toaster.isEmpty(value)) {
			return false;
		}
		List<String> paths = loadPaths();
		int count = paths.size();
		if (paths.contains(value)) {
			boolean render = false;
			for (int i = 0; i < count - 1; i++) {
				if (paths.get(i).equals(value)) {
					render = true;
				}
				if (render) {
					editor.putString("item_" + i, paths.get(i + 1));
				}
			}
			editor.putString("item_" + (count - 1), value);
			editor.commit();
			return true;
		} else if (count >= maxItems) {
			editor.putString("item_" + (maxItems - 1), value);
			editor.commit();
			for (int i = 0; i < (maxItems - 1); i++) {
				editor.putString("item_" + i, paths.get(i + 1));
				editor.commit();
			}
			return true;
		} else {
			editor.putString("item_" + count, value);
			editor.commit();
			return true;
		}
	}
	
	public List<String> refresh() {
		cache = loadPaths();
		return cache;
	}
	
	public boolean removePath(String value) {
		List<String> paths = loadPaths();
		if (paths.isEmpty()) {
			return false;
		}
		if (paths.contains(value)) {
			paths.remove(value);
			// Clears the whole preference file and writes the remaining paths back from item_0,
			// closing the gap left by the removed one.
			clearAll();
			for (int i = 0; i < paths.size(); i++) {
				editor.putString("item_" + i, paths.get(i));
				editor.commit();
			}
			return true;
		}
		return false;
	}
	
	public boolean isEmpty() {
		// Reflects the last refresh(), not later writes.
		return cache.isEmpty();
	}
	
	public List<String> loadPaths() {
		List<String> paths = new ArrayList<String>();
		// Missing keys are skipped, so the list has no nulls and may be shorter than the key
		// range.
		for (int i = 0; i < maxItems; i++) {
			String str = prefs.getString("item_" + i, null);
			if (str != null) {
				paths.add(str);
			}
		}
		return paths;
	}
	
	public void clearAll() {
		editor.clear();
		editor.commit();
	}
	
	class ClearHistoryListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			clearAll();
			dialog.dismiss();
		}
	}
}
