/*
 * Keeps up to 100 bookmark strings, usually absolute file paths, in a private SharedPreferences
 * file. Entries are stored under keys "item_0" upward in order. loadBookmarks reads them fresh
 * each time, while contains, containsFile and isEmpty use cachedBookmarks. The cache is reloaded
 * only by refreshBookmarks, which runs in the constructor and in showDialog. addBookmark and
 * removeBookmark write straight to the preferences, so callers must refresh before checking the
 * cache. showDialog hands the current list to a BookmarkDialogView inside an AlertDialog.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktoom.R;

public class BookmarkManager {

  private Context context;

  private FileBrowser listener;

  private SharedPreferences prefs;

  private SharedPreferences.Editor editor;

  /**
   * A snapshot from the last refreshBookmarks call. Writes do not update it.
   */
  private List<String> cachedBookmarks;

  private final String prefName = "bookmarks";

  private final int maxBookmarks = 100;

  public BookmarkManager(Context context, FileBrowser listener) {
    this.context = context;
    this.listener = listener;
    prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    // One editor is shared by every write. commit() saves synchronously.
    editor = prefs.edit();
    refreshBookmarks();
  }

  public String getPrefName() {
    return prefName;
  }

  public boolean containsFile(File file) {
    return cachedBookmarks.contains(file.getAbsolutePath());
  }

  public boolean contains(String bookmark) {
    return cachedBookmarks.contains(bookmark);
  }

  public void showDialog() {
    BookmarkDialogView bookmarkView =
      new BookmarkDialogView(context, listener, refreshBookmarks());
    bookmarkView.setUtils(this);
    AlertDialog dialog =
      new AlertDialog.Builder(context)
      .a(R.string.bookmarks)
      .b(bookmarkView)
      .a(R.string.close_cur, (DialogInterface.OnClickListener)null)
      .b();
    bookmarkView.setDialog(dialog);
    dialog.show();
  }

  public boolean addFile(File file) {
    return addBookmark(file.getAbsolutePath());
  }

  /**
   * Blank items are refused. For an existing item, later entries shift down one key and the item
   * goes last; [a,b,c] plus a gives item_0=b, item_1=c, item_2=a. When 100 entries are stored,
   * everything shifts down, item_0 is dropped and the new item takes item_99. Otherwise it is
   * stored at key item_count, which relies on keys being contiguous from item_0.
   */
  public boolean addBookmark(String item) {
    if (StringUtil.isBlank(item)) return false;
    List<String> items = loadBookmarks();
    int count = items.size();
    if (items.contains(item)) {
      // Move the existing entry to the end
      boolean moved = false;
      for (int i = 0; i < count - 1; i++) {
        if (items.get(i).equals(item))
          moved = true;
        if (moved)
          editor.putString("item_" + i, items.get(i + 1));
      }
      editor.putString("item_" + (count - 1), item);
      editor.commit();
    } else if (count >= maxBookmarks) {
      editor.putString("item_" + (maxBookmarks - 1), item);
      editor.commit();
      for (int i = 0; i < maxBookmarks - 1; i++) {
        editor.putString("item_" + i, items.get(i + 1));
        editor.commit();
      }
    } else {
      editor.putString("item_" + count, item);
      editor.commit();
    }
    return true;
  }

  public List<String> refreshBookmarks() {
    cachedBookmarks = loadBookmarks();
    return cachedBookmarks;
  }

  public boolean removeFile(File file) {
    return removeBookmark(file.getAbsolutePath());
  }

  /**
   * Returns false if the item is absent. Otherwise the whole preferences file is cleared and the
   * remaining items are rewritten under contiguous keys from item_0.
   */
  public boolean removeBookmark(String item) {
    List<String> items = loadBookmarks();
    if (items.isEmpty() || !items.contains(item))
      return false;
    items.remove(item);
    clearBookmarks();
    for (int i = 0; i < items.size(); i++) {
      editor.putString("item_" + i, items.get(i));
      editor.commit();
    }
    return true;
  }

  public boolean isEmpty() {
    return cachedBookmarks.isEmpty();
  }

  /**
   * Reads keys item_0 to item_99 in order and skips missing keys, so the list follows key order.
   */
  public List<String> loadBookmarks() {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < maxBookmarks; i++) {
      String item = prefs.getString("item_" + i, null);
      if (item != null)
        result.add(item);
    }
    return result;
  }

  /**
   * Removes every key in this preferences file but leaves cachedBookmarks unchanged.
   */
  public void clearBookmarks() {
    editor.clear();
    editor.commit();
  }

}
