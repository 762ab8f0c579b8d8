/*
 * Keeps up to 100 bookmarked paths in a private preferences file under keys item_0 to item_99,
 * least recently added first, and shows them in a dialog built on FileListView. Writes go straight
 * to preferences through the shared editor. bookmarkList is an in-memory copy refreshed only by
 * reloadBookmarks, so isBookmarked, isBookmarkedPath and isEmpty reflect the last reload, not
 * later adds or removals.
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

public class Bookmarks {
	private List<String> bookmarkList;
	private Context context;
	private FileBrowser fragment;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private final String prefsName = "bookmarks";
	private final int maxBookmarks = 100;

	public Bookmarks(Context context, FileBrowser fragment) {
		this.context = context;
		this.fragment = fragment;
		this.prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		this.editor = prefs.edit();
		reloadBookmarks();
	}
	
	public String getPrefsName() {
		return this.prefsName;
	}
	
	public boolean isBookmarked(File file) {
		return bookmarkList.contains(file.getAbsolutePath());
	}

	public boolean isBookmarkedPath(String path) {
		return bookmarkList.contains(path);
	}
	
	public void showDialog() {
		// The view gets the freshly reloaded list, this object and the dialog, so its rows can
		// remove bookmarks and close the dialog.
		FileListView list = new FileListView(context, fragment, reloadBookmarks());
		list.setUtils(this);
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.bookmarks)
			.setView(list)
			.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null).create();
		list.setDialog(dialog);
		dialog.show();
	}
	
	public boolean addBookmark(File file) {
		return addBookmarkPath(file.getAbsolutePath());
	}
	
	public boolean addBookmarkPath(String filePath) {
		if (!Toaster.isEmpty(filePath)) {
			List<String> bookmarks = readBookmarks();
			int size = bookmarks.size();
			if (bookmarks.contains(filePath)) {
				// Move the existing entry to the end
				boolean found = false;
				// Shifts every entry after the match down one slot; with [a, b, c] and a re-added,
				// item_0 becomes b and item_1 becomes c, and a is then written to item_2.
				for (int i = 0; i < size - 1; ++i) {
					if (bookmarks.get(i).equals(filePath)) {
						found = true;
					}
					if (found) {
						this.editor.putString("item_" + i, bookmarks.get(i+1));
					}
				}
				this.editor.putString("item_" + (size - 1), filePath);
				this.editor.commit();
				return true;
			} else if (size >= maxBookmarks) {
				this.editor.putString("item_" + (maxBookmarks - 1), filePath);
				this.editor.commit();
				for (int i = 0; i < (maxBookmarks - 1); ++i) {
					this.editor.putString("item_" + i, bookmarks.get(i+1));
					this.editor.commit();
				}
				return true;
			} else {
				this.editor.putString("item_" + size, filePath);
				this.editor.commit();
				return true;
			}
		}
		return false;
	}
	
	public List<String> reloadBookmarks() {
		this.bookmarkList = readBookmarks();
		return this.bookmarkList;
	}
	
	public boolean removeBookmark(File file) {
		return removeBookmarkPath(file.getAbsolutePath());
	}
	
	public boolean removeBookmarkPath(String filePath) {
		List<String> bookmarks = readBookmarks();
		if (bookmarks.isEmpty() || !bookmarks.contains(filePath)) {
			return false;
		}
		bookmarks.remove(filePath);
		// Wipes the whole preferences file, then rewrites the remaining paths into consecutive
		// slots from item_0.
		clearBookmarks();
		for (int index = 0; index < bookmarks.size(); ++index) {
			this.editor.putString("item_" + index, bookmarks.get(index));
			this.editor.commit();
		}
		return true;
	}
	
	public boolean isEmpty() {
		return this.bookmarkList.isEmpty();
	}
	
	public List<String> readBookmarks() {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < maxBookmarks; ++i) {
			// Scans all 100 slots and skips empty ones, so the result holds no nulls even when
			// slot numbers have gaps.
			String value = this.prefs.getString("item_" + i, null);
			if (value != null)
				result.add(value);
		}
		return result;
	}
	
	public void clearBookmarks() {
		this.editor.clear();
		this.editor.commit();
	}
}
