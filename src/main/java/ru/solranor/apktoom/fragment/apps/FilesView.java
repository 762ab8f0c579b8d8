/*
 * Builds one file-browser tab page. It inflates the files layout, wires a five-button toolbar and
 * a popup menu, and drives a FileCollector that lists the directory named in the path TextView.
 * The constructor only binds views, so init must run next to create the collector, searcher,
 * history and bookmarks that the menu, toolbar and paste code rely on. The toolbar has a normal
 * mode and a selection mode, and updateToolbar rebuilds its icons and listeners from the current
 * path. Copy and cut store a JSON clipboard in preferences, and the paste icon reads it back to
 * start a CopyMoveTask. Per-folder sort orders, the home directory and the output directory are
 * also kept in preferences.
 */
package ru.solranor.apktoom.fragment.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.task.CopyMoveTask;
import ru.solranor.apktoom.task.ResourceRefreshTask;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Bookmarks;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.FilesHistory;
import ru.solranor.apktoom.util.PopupMenuHelper;
import ru.solranor.apktoom.util.ShortcutHelper;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.text.FileSearcher;
import ru.solranor.apktoom.view.CustomListView;

/**
 * Acts as the click and long-click listener for the toolbar strip and its expand icon. The five
 * image buttons and the paste icon get their own listener objects instead.
 */
public class FilesView implements View.OnClickListener, OnLongClickListener
{
	private Context context;
	/**
	 * Null until init runs; saveState, refresh and toggleSelections check for that before using
	 * it.
	 */
	private FileCollector ls;
	private TabPagerAdapter callback;
	private CharSequence title;
	private View view;
	private CustomListView list;
	private TextView path;
	private TextView info;
	private LinearLayout toolbarLayout;
	private ImageView fpaste;
	private ImageButton filesImageButton1;
	private ImageButton filesImageButton2;
	private ImageButton filesImageButton3;
	private ImageButton filesImageButton4;
	private ImageButton filesImageButton5;
	/**
	 * Tab index in the pager. It is passed to the collector and the sync button, and it keys the
	 * per-tab home directory preference.
	 */
	private int tab_i;
	private FileSearcher fsearcher;
	/**
	 * Mode last passed to updateToolbar. The long-click listener reads it to choose between a
	 * normal-mode action and a hint toast.
	 */
	private boolean select = false;
	private FilesHistory recent;
	/**
	 * Storage volume paths, reloaded each time the menu opens. findProjectRoot climbs only while
	 * inside one of them, and menu ids from 1111 upward index into this array.
	 */
	private String[] rootPaths;
	private Bookmarks bookmarks;
	/**
	 * When true, the fifth button exits the app instead of going up one folder.
	 */
	private boolean show_exit;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Only assigned when the highlight animation starts, so stopHighlight checks it for null.
	 */
	private AnimationDrawable anim;
	
	public FilesView(Context context, TabPagerAdapter callback, int num) {
		this.context = context;
		this.tab_i = num;
		this.callback = callback;
		// Inflated without a parent; the pager adapter attaches the returned view through getView.
		view = LayoutInflater.from(context).inflate(R.layout.files, (ViewGroup) null);
		title = context.getText(R.string.files);
		// Read here for the first icon, and read again in updateToolbar so later setting changes
		// take effect.
		show_exit = AppSettings.getPrefBoolean(this.context, "show_exit", false);
		
		list = (CustomListView) view.findViewById(R.id.files);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		
		path = (TextView) view.findViewById(R.id.path);
		path.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
		info = (TextView) view.findViewById(R.id.filesTextView1);
		// The info line is drawn 4 sp smaller than the path, for example 12 sp when the app font
		// size is 16.
		info.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
		toolbarLayout = (LinearLayout) view.findViewById(R.id.filesLinearLayout1);
		ImageView expand = (ImageView) view.findViewById(R.id.expand);
		if (AppSettings.lightTheme) {
			expand.setImageResource(R.drawable.ic_collapse);
		} else {
			expand.setImageResource(R.drawable.ic_collapse_dark);
		}
		expand.setOnClickListener(this);
		fpaste = (ImageView) view.findViewById(R.id.filePaste);
		if (AppSettings.lightTheme) {
			fpaste.setImageResource(R.drawable.ic_paste_light);
		} else {
			fpaste.setImageResource(R.drawable.ic_paste_dark);
		}
		fpaste.setClickable(true);
		fpaste.setOnClickListener(this);
		// A long press lists the clipboard entries, while a short press goes through onClick and
		// pastes.
		fpaste.setOnLongClickListener(new PasteLongClickListener());
		
		filesImageButton1 = (ImageButton) view.findViewById(R.id.filesImageButton1);
		filesImageButton2 = (ImageButton) view.findViewById(R.id.filesImageButton2);
		filesImageButton3 = (ImageButton) view.findViewById(R.id.filesImageButton3);
		filesImageButton4 = (ImageButton) view.findViewById(R.id.filesImageButton4);
		filesImageButton5 = (ImageButton) view.findViewById(R.id.filesImageButton5);
		// One shared instance serves all five buttons, and it tells them apart by view id.
		OnLongClickListener toolbarLongClick = new ToolbarLongClickListener();
		filesImageButton1.setOnLongClickListener(toolbarLongClick);
		filesImageButton2.setOnLongClickListener(toolbarLongClick);
		filesImageButton3.setOnLongClickListener(toolbarLongClick);
		filesImageButton4.setOnLongClickListener(toolbarLongClick);
		filesImageButton5.setOnLongClickListener(toolbarLongClick);
		
		// Only the fifth button's icon is set here; updateToolbar later sets every icon for the
		// current mode.
		if (show_exit) {
			if (AppSettings.lightTheme) {
				filesImageButton5.setImageResource(R.drawable.ic_exit);
			} else {
				filesImageButton5.setImageResource(R.drawable.ic_exit_dark);
			}
			filesImageButton5.setContentDescription(context.getString(R.string.exit));
		}
		toolbarLayout.setClickable(true);
		toolbarLayout.setOnClickListener(this);
		toolbarLayout.setOnLongClickListener(this);
		// Blinks the top menu until the user has seen it once, as recorded by the skip preference.
		startHighlight();
	}

	/**
	 * Rebuilds the directory popup each time it opens. Fixed items come from R.menu.dir, and
	 * dynamic items for path entry, the output directory, each storage root and "/" are appended.
	 * Visibility then follows the shown path: project items need an enclosing project, and the
	 * bookmark add and remove items swap.
	 */
	private void showMenu(View view) {
		// Reloaded before findProjectRoot, which walks up only while inside one of these roots.
		rootPaths = loadRootPaths();
		recent.refresh();
		String path = this.path.getText().toString();
		String project_path = findProjectRoot(path);
		// True only when the folder belongs to the project that is open right now, which makes the
		// project item read "close".
		boolean opened_project = project_path != null && project_path.equals(AppSettings.projectPath);
		Menu menu = PopupMenuHelper.showPopupMenu(view, R.menu.dir, new MenuActionListener(path, opened_project, project_path));
		if (opened_project) {
			menu.findItem(R.id.main_project).setTitle(context.getString(R.string.close_project));
		}
		// The root item takes the next id after the last fixed item
		int rootItemId = 1001;
		// With an output directory set, the ids run enter path 1001, output 1002 and root 1003;
		// without one, the root item gets 1002.
		menu.add(0, 1001, 0, context.getString(R.string.enter_path)).setOnMenuItemClickListener(new EnterPathItemListener());
		String output_dir = AppSettings.outputDirectory;
		if (output_dir != null) {
			rootItemId = 1002;
			menu.add(0, 1002, 0, context.getString(R.string.output_directory)).setOnMenuItemClickListener(new OutputDirItemListener(output_dir));
		}
		if (rootPaths != null) {
			for (int i = 0; i < rootPaths.length; i++) {
				// Item id 1111 + i maps back to rootPaths[i] in FileItemListener. The primary
				// external storage is shown by a localized label instead of its path.
				menu.add(0, i + 1111, 0, rootPaths[i].equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ? context.getString(R.string.internal) : rootPaths[i]).setOnMenuItemClickListener(new FileItemListener());
			}
		}
		rootItemId++;
		menu.add(0, rootItemId, 0, context.getString(R.string.root_dir)).setOnMenuItemClickListener(new RootDirItemListener());
		// caf is true when the current folder may be modified, and only then may it become the
		// output directory.
		boolean remember_path = AppSettings.getPrefBoolean(context, "remember_path", false), caf = FileUtils.canModifyFile(context, new File(path));
		menu.findItem(R.id.main_project).setVisible(project_path != null);
		menu.findItem(R.id.translate).setVisible(project_path != null);
		menu.findItem(R.id.translate_smali).setVisible(project_path != null);
		menu.findItem(R.id.colors).setVisible(project_path != null);
		menu.findItem(R.id.refresh_res).setVisible(project_path != null);
		// Shown only inside a project and only when isPackageInstalled reports the patcher package
		// that the mpatcher intent targets.
		menu.findItem(R.id.mpatcher).setVisible(project_path != null && FileUtils.isPackageInstalled("com.example.sheller", context.getPackageManager()));
		menu.findItem(R.id.set_as_output_directory).setVisible(caf);
		menu.findItem(R.id.search_res).setVisible(!fsearcher.hasNoResults());
		menu.findItem(R.id.recent_files).setVisible(!recent.isEmpty());
		menu.findItem(R.id.make_home).setVisible(!remember_path);
		// Exactly one of the two bookmark items is visible, chosen by whether this path is already
		// bookmarked.
		if (bookmarks.isBookmarkedPath(path)) {
			menu.findItem(R.id.bookmark_add).setVisible(false);
			menu.findItem(R.id.bookmark_remove).setVisible(true);
		} else {
			menu.findItem(R.id.bookmark_add).setVisible(true);
			menu.findItem(R.id.bookmark_remove).setVisible(false);
		}
	}
	
	/**
	 * Shows the sort choices for a folder. If the folder has its own order, choices edit that
	 * entry. Otherwise they edit the global defaultCompator. The neutral button moves a choice
	 * between the two.
	 */
	protected void showSortDialog(final String path) {
		final int s_i = AppSettings.getPrefInt(context, "defaultCompator", 0);
		int current = -1;
		try {
			// A broken customCompator JSON leaves current at -1, and the folder is then treated as
			// having no order of its own.
			current = getSortOrder(path);
		} catch (Exception e) {}

		// Preselects the folder's own order when it has one, else the global one. The neutral
		// listener is replaced in onShow, so the button does not close the dialog on its own.
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.sort).setSingleChoiceItems(R.array.sort, current == -1 ? s_i : current, new SortChoiceListener(current, path)).setPositiveButton(R.string.ok, null).setNeutralButton(R.string.only_here, null).setCancelable(true).create();

		// The global value from before any tap, s_i, is passed on so that "only here" can restore
		// it.
		dialog.setOnShowListener(new SortDialogShowListener(dialog, current, path, s_i));
		dialog.show();
	}

	/**
	 * customCompator holds a JSON object that maps a folder path to an index into R.array.sort,
	 * for example {"/sdcard/a":2}. put overwrites any earlier order for the same path.
	 */
	private void saveSortOrder(String path, int order)
	throws JSONException {
		String js = AppSettings.getPrefString(this.context, "customCompator", "{}");
		JSONObject jo = new JSONObject(js);
		jo.put(path, order);
		AppSettings.setPrefString(this.context, "customCompator", jo.toString());
	}

	/**
	 * Returns the stored index, or -1 when the folder has no order of its own. It throws when the
	 * stored JSON cannot be parsed.
	 */
	private int getSortOrder(String path)
	throws JSONException {
		String js = AppSettings.getPrefString(this.context, "customCompator", "{}");
		JSONObject jo = new JSONObject(js);
		if (jo.has(path)) {
			return jo.getInt(path);
		} else {
			return -1;
		}
	}

	/**
	 * The preference is rewritten only when the key was present.
	 */
	private void removeSortOrder(String path)
	throws JSONException {
		String js = AppSettings.getPrefString(this.context, "customCompator", "{}");
		JSONObject jo = new JSONObject(js);
		if (jo.has(path)) {
			jo.remove(path);
			AppSettings.setPrefString(this.context, "customCompator", jo.toString());
		}
	}
	
	/**
	 * Searches from the enclosing project root when there is one, and otherwise from the shown
	 * folder.
	 */
	public void startSearch(String name, final String entry) {
		String path = this.path.getText().toString();
		String prj_path = findProjectRoot(path);
		if (prj_path == null) {
			prj_path = path;
		}
		fsearcher.startSearch(name, prj_path, entry);
	}
	
	/**
	 * The hint toast appears only once, because the skip flag set here also stops startHighlight
	 * in later views.
	 */
	public void stopHighlight() {
		if (!AppSettings.getPrefBoolean(context, "topmenu_highlight_skip", false)) {
			Toaster.show(context, R.string.topmenu_toast);
			AppSettings.setPrefBoolean(context, "topmenu_highlight_skip", true);
		}
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.filesLinearLayout2);
		// The stop is guarded because anim is null when the highlight never started.
		if (anim != null && anim.isRunning()) anim.stop();
		layout.setBackgroundDrawable(null);
		layout.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Sets icons, descriptions, listeners and enabled states for the current mode, then refreshes
	 * the info line. Normal mode: bookmarks, search, add, sync tabs, exit or up. Selection mode:
	 * cut, copy, delete, then the two toggleSelectAll buttons. It must run again after the folder
	 * or the mode changes, because the new listeners capture both.
	 */
	public void updateToolbar(boolean select) {
		this.select = select;
		bookmarks.reloadBookmarks();
		show_exit = AppSettings.getPrefBoolean(context, "show_exit", false);
		String path = this.path.getText().toString();
		// Every write action, which is cut, delete and add, uses this same check on the shown
		// folder.
		boolean canWrite = FileUtils.canModifyFile(context, new File(path));
		if (AppSettings.lightTheme) {
			if (select) {
				if (canWrite) {
					filesImageButton1.setImageResource(R.drawable.ic_cut);
				} else {
					filesImageButton1.setImageResource(R.drawable.ic_cut_disable);
				}
				filesImageButton2.setImageResource(R.drawable.ic_copy);
				if (canWrite) {
					filesImageButton3.setImageResource(R.drawable.ic_delete);
				} else {
					filesImageButton3.setImageResource(R.drawable.ic_delete_disable);
				}	
				filesImageButton4.setImageResource(R.drawable.ic_inverse);
				filesImageButton5.setImageResource(R.drawable.ic_select_all);
			} else {
				if (bookmarks.isEmpty()) {
					filesImageButton1.setImageResource(R.drawable.ic_bookmark_disable);
				} else {
					filesImageButton1.setImageResource(R.drawable.ic_bookmark);
				}
				filesImageButton2.setImageResource(R.drawable.ic_search);
				if (canWrite) {
					filesImageButton3.setImageResource(R.drawable.ic_add);
				} else {
					filesImageButton3.setImageResource(R.drawable.ic_add_disable);
				}
				filesImageButton4.setImageResource(R.drawable.ic_sync);
				if (show_exit) {
					filesImageButton5.setImageResource(R.drawable.ic_exit);
				} else {
					filesImageButton5.setImageResource(R.drawable.ic_up);
				}
			}
		} else {
			if (select) {
				if (canWrite) {
					filesImageButton1.setImageResource(R.drawable.ic_cut_dark);
				} else {
					filesImageButton1.setImageResource(R.drawable.ic_cut_disable);
				}
				filesImageButton2.setImageResource(R.drawable.ic_copy_dark);
				if (canWrite) {
					filesImageButton3.setImageResource(R.drawable.ic_delete_dark);
				} else {
					filesImageButton3.setImageResource(R.drawable.ic_delete_disable);
				}
				filesImageButton4.setImageResource(R.drawable.ic_inverse_dark);
				filesImageButton5.setImageResource(R.drawable.ic_select_all_dark);
			} else {
				if (bookmarks.isEmpty()) {
					filesImageButton1.setImageResource(R.drawable.ic_bookmark_disable);
				} else {
					filesImageButton1.setImageResource(R.drawable.ic_bookmark_dark);
				}
				filesImageButton2.setImageResource(R.drawable.ic_search_dark);
				if (canWrite) {
					filesImageButton3.setImageResource(R.drawable.ic_add_dark);
				} else {
					filesImageButton3.setImageResource(R.drawable.ic_add_disable);
				}
				filesImageButton4.setImageResource(R.drawable.ic_sync_dark);
				if (show_exit) {
					filesImageButton5.setImageResource(R.drawable.ic_exit_dark);
				} else {
					filesImageButton5.setImageResource(R.drawable.ic_up_dark);
				}
			}
		}
		if (select) {
			filesImageButton1.setContentDescription(context.getString(R.string.cut));
			filesImageButton2.setContentDescription(context.getString(R.string.copy));
			filesImageButton3.setContentDescription(context.getString(R.string.delete));
			filesImageButton4.setContentDescription(context.getString(R.string.mselect_inv));
			filesImageButton5.setContentDescription(context.getString(R.string.mselect_all));
		} else {
			filesImageButton1.setContentDescription(context.getString(R.string.bookmarks));
			filesImageButton2.setContentDescription(context.getString(R.string.search_files));
			filesImageButton3.setContentDescription(context.getString(R.string.madd));
			filesImageButton4.setContentDescription(context.getString(R.string.sync_tabs));
			if (show_exit) {
				filesImageButton5.setContentDescription(context.getString(R.string.exit));
			} else {
				filesImageButton5.setContentDescription(context.getString(R.string.go_back));
			}
		}
		// Fresh listeners are built on each call, so any path they hold is the folder shown at
		// this moment.
		filesImageButton1.setOnClickListener(new BookmarkOrCutClickListener(select));
		filesImageButton2.setOnClickListener(new SearchOrCopyClickListener(select, path));
		filesImageButton3.setOnClickListener(new AddOrDeleteClickListener(select));
		filesImageButton4.setOnClickListener(new SyncOrInverseClickListener(select, path));
		filesImageButton5.setOnClickListener(new ExitOrUpClickListener(select));
		// The third button, add or delete, is disabled wherever the folder cannot be modified.
		filesImageButton3.setEnabled(canWrite);
		// The first button is enabled for cut only when the folder is writable, and for bookmarks
		// only when at least one bookmark exists.
		boolean bookm_enabled = (canWrite && select) || (!bookmarks.isEmpty() && !select);
		filesImageButton1.setEnabled(bookm_enabled);
		info.setText(ls.getInfoText(context));
	} 
	
	public View getView() {
		return view;
	}
	
	/**
	 * Toggles each named entry without redrawing, then updates and redraws the list once at the
	 * end. A null array or a missing collector does nothing.
	 */
	public void toggleSelections(String[] old_names) {
		if (old_names == null || ls == null) return;
		for (String n : old_names) {
			ls.toggleSelectionQuietly(n);
		}
		ls.updateList();
		ls.notifyDataSetChanged();
	}
	
	/**
	 * Writes the selection to the preference clipboard as a JSON array: the parent folder first,
	 * then the bare names. For example, ["/sdcard/a","x.txt","y"]. The cut flag is stored beside
	 * it, and the selection is then cleared.
	 */
	private void copyFiles(boolean cut) {
		JSONArray x = new JSONArray();
		try {
			File[] files = ls.getFiles();
			// Only the first file's parent is stored, so every name is later resolved against that
			// single folder.
			File start_path = files[0];
			x.put(0, start_path.getParent());
			int i = 0;
			while (i < files.length) {
				x.put(i + 1, files[i].getName());
				i++;
			}
		} catch (JSONException e) {
			Toaster.show(context, R.string.error);
			return;
		}
		// Any earlier clipboard is replaced, not extended.
		AppSettings.setPrefString(context, "copy_file_path", x.toString());
		AppSettings.setPrefBoolean(context, "cut_file_mode", cut);
		ls.clearSelection();
		ls.updatePasteButton();
	}
	
	/**
	 * Lists the clipboard's full paths in a dialog. Tapping one opens it in this tab, and the
	 * neutral button empties the clipboard.
	 */
	public void pasteFiles() {
		String path = AppSettings.getPrefString(context, "copy_file_path", null);
		if (path == null) {
			Toaster.showText(context, context.getString(R.string.error));
			clearClipboard();
			return;
		}
		try {
			JSONArray x = new JSONArray(path);
			String clp_path = x.getString(0);
			path = clp_path + File.separator;
			// One slot for each name after the leading parent entry: with three JSON entries there
			// are two files.
			String[] files = new String[x.length() - 1];
			for (int i = 1; i < x.length(); i++) {
				String file = path + x.getString(i);
				files[i - 1] = file;
			}
			boolean cut_mode = AppSettings.getPrefBoolean(context, "cut_file_mode", false);
			AlertDialog.Builder adb = new AlertDialog.Builder(context).setTitle(cut_mode ? R.string.cut : R.string.copy).setItems(files, new CopyChoiceListener(files)).setPositiveButton(R.string.close_cur, null).setNeutralButton(R.string.search_reset, new ResetClickListener());
			adb.create().show();
		} catch (Exception e) {
			Toaster.showText(context, context.getString(R.string.error));
			clearClipboard();
		}
	}

	/**
	 * Reports whether any existing source would land on an existing file under path. clpLen is the
	 * length of the clipboard's parent folder, and sources that no longer exist are skipped.
	 */
	private boolean hasExistingTarget(String path, File[] files, int clpLen) {
		if (files == null || files.length == 0) return false;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!file.exists()) continue;
			// With the parent /sdcard/a, clpLen is 9. Then /sdcard/a/x/y.txt drops 10 characters
			// to give x/y.txt, and the target becomes path/x/y.txt.
			File new_file = new File(path + File.separator + file.getAbsolutePath().substring(clpLen + 1));
			if (new_file.exists()) return true;
		}
		return false;
	}
	
	/**
	 * Removes both clipboard keys and hides or refreshes the paste icon.
	 */
	public void clearClipboard() {
		AppSettings.removePref(context, "copy_file_path");
		AppSettings.removePref(context, "cut_file_mode");
		ls.updatePasteButton();
	}
	
	/**
	 * Keeps the collector's root list in step with the field that findProjectRoot uses.
	 */
	public String[] loadRootPaths() {
		String[] rootPaths = FileUtils.getStorageVolumePaths(context);
		ls.setRootPaths(rootPaths);
		return rootPaths;
	}
	
	public CharSequence getTitle() {
		return title;
	}
	
	public FileCollector getFileList() {
		return ls;
	}
	
	/**
	 * Does nothing before init has created the collector.
	 */
	public void saveState(Bundle state) {
		if (ls != null) {
			ls.saveState(state);
		}
	}
	
	/**
	 * Reapplies the pull-to-refresh setting, then has the collector apply its own settings.
	 */
	public void refresh() {
		updateRefreshEnabled();
		if (ls != null) {
			ls.applySettings();
		}
	}
	
	/**
	 * Pull-to-refresh follows the global AppSettings.refreshing flag.
	 */
	public void updateRefreshEnabled() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setEnabled(AppSettings.refreshing);
		}
	}

	/**
	 * The adapter is notified so that the pager redraws this tab's title.
	 */
	public void setTitle(CharSequence title) {
		this.title = title;
		callback.notifyDataSetChanged();
	}
	
	/**
	 * Second setup step after the constructor. It creates the collector around the path TextView
	 * and builds the helpers that share it. Root paths load before restoreState, and the paste
	 * button is attached before its first update.
	 */
	public void init(Bundle state, final FilesPagerFragment fpf) {
		this.ls = new FileCollector(fpf, path, this);
		fsearcher = new FileSearcher(context, this.ls, true);
		
		recent = new FilesHistory(context, this.ls);
		bookmarks = new Bookmarks(context, this.ls);
		
		rootPaths = loadRootPaths();
		this.ls.setListView(list);
		this.ls.setTabIndex(tab_i);
		this.ls.restoreState(state);
		this.ls.setPasteButton(fpaste);
		this.ls.updatePasteButton();
		
		// The spinner's arrow and background use opposite colours for each theme.
		int colorSchemeColors = AppSettings.lightTheme ? Color.DKGRAY : Color.WHITE;
		int backgroundSchemeColor = AppSettings.lightTheme ? Color.WHITE : Color.DKGRAY;
		mSwipeRefreshLayout.setColorSchemeColors(colorSchemeColors);
		mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(backgroundSchemeColor);
		mSwipeRefreshLayout.setOnRefreshListener(new RefreshListener());
		
		updateRefreshEnabled();
	}

	/**
	 * Returns the project root that encloses the shown folder, not the folder itself, or null. Any
	 * exception during the lookup also yields null.
	 */
	public String getCurrentDir() {
		String prj = null;
		try {
			prj = findProjectRoot(path.getText().toString());
		} catch (Exception e) {}
		return prj;
	}

	/**
	 * A tap on the strip or the expand icon refreshes the adapter, then opens the directory menu
	 * anchored to the strip. A tap on the paste icon asks for confirmation before pasting into the
	 * shown folder.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.filesLinearLayout1:
			case R.id.expand:
				callback.refresh();
				showMenu(toolbarLayout);
				break;
			case R.id.filePaste:
				String basePath = path.getText().toString();
				// Paste does nothing in a folder the File API reports as read-only.
				if (new File(basePath).canWrite()) {
					String path = AppSettings.getPrefString(context, "copy_file_path", null);
					if (path == null) {
						Toaster.showText(context, context.getString(R.string.error));
						clearClipboard();
						return;
					}
					try {
						JSONArray paths = new JSONArray(path);
						// From here on, path holds the clipboard's source folder, not the JSON
						// text.
						path = paths.getString(0);
						StringBuilder names = new StringBuilder();
						// One File for each stored name, resolved against the source folder; the
						// confirmation message lists the same paths separated by commas.
						File[] rawFiles = new File[paths.length() - 1];
						for (int i = 1; i < paths.length(); i++) {
							String cur_path = path + File.separator + paths.getString(i);
							if (i > 1) names.append(", ");
							names.append(cur_path);
							rawFiles[i - 1] = new File(cur_path);
						}
						// The task runs on the result of FileUtils.listAllFiles, not on the raw
						// clipboard list.
						List<File> files = FileUtils.listAllFiles(rawFiles);
						// cut_mode holds the cut flag, so true means move. reset_cb is true for
						// every move, and for copies unless "dont_reset_cpb" is set.
						boolean cut_mode = AppSettings.getPrefBoolean(context, "cut_file_mode", false), reset_cb = !AppSettings.getPrefBoolean(context, "dont_reset_cpb", false) || cut_mode;
						// The source folder's length is given to the task, as hasExistingTarget
						// also uses it, to cut each file's path down to a relative path.
						CopyMoveTask task = new CopyMoveTask(context, basePath, cut_mode, ls, path.length());
						// The runnable receives the negated flag, so inside PasteRunnable its
						// reset_cb is false exactly when the clipboard is to be emptied after the
						// task starts.
						PasteRunnable pr = new PasteRunnable(files, basePath, path, task, !reset_cb);
						new AlertDialogHelper(context).setMessage(context.getString(cut_mode ? R.string.move_here : R.string.copy_here, names.toString())).setPositiveButton(R.string.ok, pr).setNegativeButtonText(R.string.cancel).show();
					} catch (Exception e) {
						Toaster.showText(context, context.getString(R.string.error));
						clearClipboard();
					}
				}
				break;
		}
	}

	/**
	 * Long-pressing the strip opens the path entry dialog; other views are not consumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
			case R.id.filesLinearLayout1:
				ls.showPathDialog();
				return true;
		}
		return false;
	}
	
	/**
	 * Finds the project folder for parh. It first looks for apktool.json in parh and then in its
	 * ancestors, then falls back to the apktool.yml search from parh. It returns null when neither
	 * is found, and it needs rootPaths to be loaded.
	 */
	private String findProjectRoot(String parh) {
		String prj = null;
		File apktool = new File(parh, "apktool.json");
		// In a folder that cannot be written, only the yml search runs.
		if (!apktool.getParentFile().canWrite()) return findProjectRootByYml(parh);
		prj = parh;
		// apktool.json in parh itself returns parh straight away.
		if (!apktool.exists() || !apktool.isFile()) {
			File proot = apktool.getParentFile();
			String p = proot.getParent();
			// The climb happens only under the first root path that prefixes the folder. With no
			// matching root, it goes straight to the yml search.
			for (int i = 0; i < rootPaths.length; i++) {
				if (p.startsWith(rootPaths[i])) {
					// From /sdcard/p/res/values under the root /sdcard, it checks /sdcard/p/res,
					// then /sdcard/p, and stops at /sdcard, which is never checked itself.
					while (!p.equals(rootPaths[i]) && p.length() > rootPaths[i].length()) {
						apktool = new File(p, "apktool.json");
						if (apktool.exists() && apktool.isFile()) {
							return p;
						} else {
							// Moves one level up: the file's parent is p, so the parent of that is
							// p's parent.
							p = apktool.getParentFile().getParent();
						}
					}
					break;
				}
			}
			// A json file found in any ancestor wins over a yml file in parh itself, because this
			// fallback runs only after the climb.
			prj = findProjectRootByYml(parh);
		}
		return prj;
	}
	
	/**
	 * Same climb as findProjectRoot but for apktool.yml, and it returns null instead of falling
	 * back further.
	 */
	private String findProjectRootByYml(String parh) {
		String prj = null;
		File apktool = new File(parh, "apktool.yml");
		if (!apktool.getParentFile().canWrite()) return null;
		prj = parh;
		if (!apktool.exists() || !apktool.isFile()) {
			File proot = apktool.getParentFile();
			String p = proot.getParent();
			for (int i = 0; i < rootPaths.length; i++) {
				if (p.startsWith(rootPaths[i])) {
					while (!p.equals(rootPaths[i]) && p.length() > rootPaths[i].length()) {
						apktool = new File(p, "apktool.yml");
						if (apktool.exists() && apktool.isFile()) {
							return p;
						} else {
							p = apktool.getParentFile().getParent();
						}
					}
					break;
				}
			}
			// Reached when neither parh nor any ancestor below the root holds the file.
			prj = null;
		}
		return prj;
	}


	/**
	 * Skipped once the user has dismissed the hint. Otherwise the menu strip blinks between
	 * transparent and gray every 700 ms.
	 */
	private void startHighlight() {
		if (AppSettings.getPrefBoolean(context, "topmenu_highlight_skip", false)) return;
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.filesLinearLayout2);
		anim = new AnimationDrawable();
		anim.addFrame(new ColorDrawable(Color.TRANSPARENT), 700);
		anim.addFrame(new ColorDrawable(Color.GRAY), 700);
        // Repeat the animation until it is stopped.
        anim.setOneShot(false);
        layout.setBackgroundDrawable(anim);
        // The start is posted 100 ms later instead of being made at once.
        new Handler().postDelayed(new HighlightRunnable(), 100);
	}

	/**
	 * Lists every folder that has its own sort order; tapping one opens it. An empty map only
	 * shows a not-found toast.
	 */
	private void showSortList() throws JSONException {
		String js = AppSettings.getPrefString(context, "customCompator", "{}");
		JSONObject sorts = new JSONObject(js);
		if (sorts.length() == 0) {
			Toaster.show(context, R.string.not_found);
			return;
		}
		String[] f = new String[sorts.length()];
		// The keys are copied into the array in the order the iterator gives them.
		Iterator<String> it = sorts.keys();
		int i = 0;
		while (it.hasNext()) {
			f[i] = it.next();
			i++;
		}
		new AlertDialog.Builder(context).setItems(f, new SortListClickListener(f)).setPositiveButton(R.string.close_cur, null).create().show();
	}

	/**
	 * A pull reloads the folder, stores the scroll position for its path, and then hides the
	 * spinner itself.
	 */
	class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			ls.refresh();
			String path = FilesView.this.path.getText().toString();
			ls.saveScrollPosition(path);
			mSwipeRefreshLayout.setRefreshing(false);
		}
		
	}

	/**
	 * In normal mode, long presses give quick actions: refresh on button 5, last search results on
	 * button 2 when any exist, the filter on button 4, and recent files on button 1 when history
	 * exists. Any other case shows the button's description as a toast.
	 */
	class ToolbarLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View view) {
			if (view.getId() == R.id.filesImageButton5 && !select) {
				ls.refresh();
			} else if (view.getId() == R.id.filesImageButton2 && !fsearcher.hasNoResults() && !select) {
				fsearcher.showLastResults();
			} else if (view.getId() == R.id.filesImageButton4 && !select) {
				ls.showFilterDialog();
			} else if (view.getId() == R.id.filesImageButton1 && !select && !recent.isEmpty()) {
				recent.showDialog();
			} else {
				Toaster.showText(context, view.getContentDescription().toString());
			}
			return true;
		}
	}

	class PasteLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View view) {
			pasteFiles();
			return true;
		}
	}

	/**
	 * Runs the delayed start that startHighlight posted.
	 */
	class HighlightRunnable implements Runnable {

		@Override
		public void run() {
			anim.start();
		}
	}

	/**
	 * Button 5. In selection mode it calls toggleSelectAll(false); otherwise it exits or goes up
	 * one folder.
	 */
	class ExitOrUpClickListener implements View.OnClickListener {

		private final boolean select;

		ExitOrUpClickListener(boolean select) {
			this.select = select;
		}

		@Override
		public void onClick(View view) {
			if (select) {
				ls.toggleSelectAll(false);
			} else {
				if (show_exit) {
					((MainActivity) context).requestExit();
				} else {
					// When going up is not possible, the navigation drawer is closed instead. Both
					// branches assume the context is a MainActivity.
					if (!ls.goUp())((MainActivity) context).closeDrawerIfOpen();
				}
			}
		}
	}

	/**
	 * Button 4. In selection mode it calls toggleSelectAll(true); otherwise it hands the captured
	 * folder to the adapter's addFile with this tab's index and shows a success toast.
	 */
	class SyncOrInverseClickListener implements View.OnClickListener {

		private final boolean select;
		private final String path;

		SyncOrInverseClickListener(boolean select, String path) {
			this.select = select;
			this.path = path;
		}

		@Override
		public void onClick(View view) {
			if (select) {
				ls.toggleSelectAll(true);
			} else {
				callback.addFile(path, tab_i);
				Toaster.showText(context, context.getString(R.string.success));
			}
		}
	}

	/**
	 * Button 3. In selection mode it asks to confirm deletion of the selected files; otherwise it
	 * opens the add dialog.
	 */
	class AddOrDeleteClickListener implements View.OnClickListener {

		private final boolean select;

		AddOrDeleteClickListener(boolean select) {
			this.select = select;
		}

		@Override
		public void onClick(View view) {
			if (select) {
				File[] files = ls.getFiles();
				FileUtils.confirmDelete(context, files, ls);
			} else {
				ls.showAddDialog();
			}
		}
	}

	/**
	 * Button 2. In selection mode it copies the selection to the clipboard; otherwise it opens
	 * search for the captured folder.
	 */
	class SearchOrCopyClickListener implements View.OnClickListener {

		private final boolean select;
		private final String path;

		SearchOrCopyClickListener(boolean select, String path) {
			this.select = select;
			this.path = path;
		}

		@Override
		public void onClick(View view) {
			if (select) {
				copyFiles(false);
			} else {
				fsearcher.showSearchDialog(path);
			}
		}
	}

	/**
	 * Button 1. In selection mode it cuts the selection; otherwise it opens the bookmark list.
	 */
	class BookmarkOrCutClickListener implements View.OnClickListener {

		private final boolean select;

		BookmarkOrCutClickListener(boolean select) {
			this.select = select;
		}

		@Override
		public void onClick(View view) {
			if (select) {
				copyFiles(true);
			} else {
				bookmarks.showDialog();
			}
		}
	}

	/**
	 * The root item always opens the file system root "/".
	 */
	class RootDirItemListener implements OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			ls.openDir(new File("/"));
			return true;
		}
	}

	class FileItemListener implements OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Reverses the id offset from showMenu: the id 1112 opens rootPaths[1].
			ls.openDir(new File(rootPaths[item.getItemId() - 1111]));
			return true;
		}
	}

	class OutputDirItemListener implements OnMenuItemClickListener {

		private final String output_dir;

		OutputDirItemListener(String output_dir) {
			this.output_dir = output_dir;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			File file = new File(output_dir);
			ls.openDir(file);
			return true;
		}
	}

	/**
	 * Opens the chosen folder from the list of folders that have their own sort order.
	 */
	class SortListClickListener implements DialogInterface.OnClickListener {

		private final String[] f;

		SortListClickListener(String[] f) {
			this.f = f;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ls.openDir(new File(f[which]));
			dialog.dismiss();
		}
	}

	class EnterPathItemListener implements OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			ls.showPathDialog();
			return true;
		}
	}

	/**
	 * Opens the tapped clipboard path in this tab and closes the list.
	 */
	class CopyChoiceListener implements DialogInterface.OnClickListener {

		private final String[] files;

		CopyChoiceListener(String[] files) {
			this.files = files;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ls.openDir(new File(files[which]));
			dialog.cancel();
		}
	}

	/**
	 * The neutral "reset" button empties the clipboard.
	 */
	class ResetClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			clearClipboard();
			dialog.cancel();
		}
	}

	/**
	 * Runs once the paste is confirmed. It asks how to resolve conflicts only when some target
	 * already exists; otherwise it starts the task with the default mode.
	 */
	class PasteRunnable implements Runnable {

		/**
		 * The list returned by FileUtils.listAllFiles, in the order that list gives.
		 */
		private final List files;
		private final CopyMoveTask task;
		private final String path;
		private final String clp_path;
		private final boolean reset_cb;

		PasteRunnable(List files, String path, String clp_path, CopyMoveTask task, boolean reset_cb) {
			this.files = files;
			this.path = path;
			this.clp_path = clp_path;
			this.task = task;
			this.reset_cb = reset_cb;
		}

		@Override
		public void run() {
			final File[] files_ = (File[]) files.toArray(new File[files.size()]);
			// A one-slot array lets the choice listener change the mode that the confirm listener
			// later reads.
			final int[] the_copy_mode = new int[1];
			// The default mode is 2 when the overwrite_apk preference is set and 0 otherwise; it
			// is also the choice preselected in the conflict dialog.
			the_copy_mode[0] = AppSettings.getPrefBoolean(context, "overwrite_apk", false) ? 2: 0;
			// Uses the source folder's length so that each source maps to its place under the
			// target folder.
			boolean needCheckForConflict = hasExistingTarget(path, files_, clp_path.length());
			if (needCheckForConflict) {
				new AlertDialog.Builder(context).setSingleChoiceItems(R.array.copy_variants, the_copy_mode[0], new CopyModeListener(the_copy_mode)).setPositiveButton(R.string.ok, new ConfirmCopyListener(task, the_copy_mode, files_, reset_cb)).setNegativeButton(R.string.cancel, null).setTitle(R.string.if_exists).create().show();
			} else {
				task.setMode(the_copy_mode[0]);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files_);
					// The clipboard is emptied only when the task was accepted, so a rejected
					// start keeps it for a retry.
					if (!reset_cb) clearClipboard();
				} catch (RejectedExecutionException e) {
					Toaster.show(context, R.string.error_try_again);
				}
			}
		}

		/**
		 * Stores the index of the tapped variant from R.array.copy_variants as the copy mode.
		 */
		class CopyModeListener implements DialogInterface.OnClickListener {

			private final int[] the_copy_mode;

			CopyModeListener(int[] the_copy_mode) {
				this.the_copy_mode = the_copy_mode;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				the_copy_mode[0] = which;
			}
		}
		
		/**
		 * Starts the task with whatever mode was picked last, or the default when nothing was
		 * tapped.
		 */
		class ConfirmCopyListener implements DialogInterface.OnClickListener {
			
			private final int[] the_copy_mode;
			private final File[] files;
			private final CopyMoveTask task;
			private final boolean reset_cb;

			ConfirmCopyListener(CopyMoveTask task, int[] the_copy_mode, File[] files, boolean reset_cb) {
				this.task = task;
				this.the_copy_mode = the_copy_mode;
				this.files = files;
				this.reset_cb = reset_cb;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before the start, so it closes even if the executor
				// rejects the task.
				dialog.dismiss();
				task.setMode(the_copy_mode[0]);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
					if (!reset_cb) clearClipboard();
				} catch (RejectedExecutionException e) {
					Toaster.show(context, R.string.error_try_again);
				}
			}
		}
	}

	/**
	 * Each tap saves at once. It updates the folder's own entry when one existed when the dialog
	 * opened, and otherwise changes the global default; the list is then reloaded.
	 */
	class SortChoiceListener implements DialogInterface.OnClickListener {

		private final int current;
		private final String path;

		SortChoiceListener(int current, String path) {
			this.current = current;
			this.path = path;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (current >= 0) {
				try {
					saveSortOrder(path, which);
				} catch (Exception e) {}
			} else {
				AppSettings.setPrefInt(context, "defaultCompator", which);
			}
			ls.refresh();
		}
	}

	/**
	 * Replaces the neutral button's behaviour once the dialog is shown, when getButton can return
	 * the button.
	 */
	class SortDialogShowListener implements DialogInterface.OnShowListener {

		private final AlertDialog dialog;
		private final int current;
		private final String path;
		private final int s_i;

		SortDialogShowListener(AlertDialog dialog, int current, String path, int s_i) {
			this.dialog = dialog;
			this.current = current;
			this.path = path;
			this.s_i = s_i;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			Button btn = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			// The label becomes "reset" when the folder has its own order; otherwise it keeps
			// "only here".
			if (current >= 0) btn.setText(R.string.search_reset);
			btn.setOnClickListener(new SortResetClickListener(current, path, s_i, this.dialog));
			btn.setOnLongClickListener(new SortResetLongClickListener(this.dialog));
		}

		/**
		 * Reset removes the folder's own order. "Only here" instead moves the global choice made
		 * in this dialog onto the folder and restores the global value from when the dialog
		 * opened. Example: the global is 0 and a tap picks 2, so the global is now 2; "only here"
		 * saves 2 for the folder and puts the global back to 0.
		 */
		class SortResetClickListener implements View.OnClickListener {

			private final int current;
			private final String path;
			private final int s_i;
			private final AlertDialog dialog;

			SortResetClickListener(int current, String path, int s_i, AlertDialog dialog) {
				this.current = current;
				this.path = path;
				this.s_i = s_i;
				this.dialog = dialog;
			}

			@Override
			public void onClick(View view) {
				if (current >= 0) {
					try {
						removeSortOrder(path);
						ls.refresh();
					} catch (Exception e) {}
				} else {
					try {
						// Reads the value the choice listener may just have written, not s_i.
						int old_s_i = AppSettings.getPrefInt(context, "defaultCompator", 0);
						saveSortOrder(path, old_s_i);
						AppSettings.setPrefInt(context, "defaultCompator", s_i);
					} catch (Exception e) {}
				}
				this.dialog.cancel();
			}
		}

		/**
		 * A long press on the neutral button lists every folder that has its own order. If the
		 * list cannot be built, the press is not consumed and the sort dialog stays open.
		 */
		class SortResetLongClickListener implements View.OnLongClickListener {

			private final AlertDialog dialog;

			SortResetLongClickListener(AlertDialog dialog) {
				this.dialog = dialog;
			}

			@Override
			public boolean onLongClick(View view) {
				try {
					showSortList();
					dialog.cancel();
					return true;
				} catch (Exception e) {}
				return false;
			}
		}
	}
	
	/**
	 * Handles the fixed items of the directory menu. path, opened_project and project_path are
	 * captured when the menu opens, so the actions act on that folder even if the tab moves on. It
	 * uses the context passed in by PopupMenuHelper.
	 */
	class MenuActionListener implements PopupMenuHelper.ItemClickCallback {

		private final String path;
		private final boolean opened_project;
		private final String project_path;

		MenuActionListener(String path, boolean opened_project, String project_path) {
			this.path = path;
			this.opened_project = opened_project;
			this.project_path = project_path;
		}

		@Override
		public void onItemClick(Context context, int id) {
			switch (id) {
				case R.id.make_home:
					// Tab 0 uses the key home_dir and other tabs add a suffix, for example
					// home_dir_2 for tab 2.
					AppSettings.setPrefString(context, "home_dir" + (tab_i > 0 ? "_" + tab_i: ""), path);
					Toaster.showText(context, context.getString(R.string.success));
					// App shortcuts exist from API level 25 onward; a failure while refreshing
					// them is ignored.
					if (Build.VERSION.SDK_INT >= 25) {
						try {
							ShortcutHelper sh = new ShortcutHelper(context);
							sh.refreshShortcuts();
						} catch (Exception e) {}
					}
					break;
				case R.id.sort:
					showSortDialog(path);
					break;
				case R.id.filter:
					ls.showFilterDialog();
					break;
				case R.id.refresh_res: {
					// The dialog starts with nothing checked and OK disabled; the choice listener
					// enables OK once any option is on.
					String[] items = context.getResources().getStringArray(R.array.refresh_res);
					// One flag per entry of R.array.refresh_res. The confirm listener reads index
					// 0 as "remove unused" and index 1 as "check public".
					final boolean[] items_checks = new boolean[]{false, false};
					// Filled by the show listener, because the positive button exists only after
					// the dialog is shown.
					final Button[] okButton = new Button[1];
					OnMultiChoiceClickListener omccl = new RefreshResChoiceListener(items_checks, okButton);
					AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.refresh_res).setMultiChoiceItems(items, null, omccl).setPositiveButton(R.string.ok, new RefreshResConfirmListener(items_checks, project_path)).setNegativeButton(R.string.cancel, null).create();
					dialog.setOnShowListener(new RefreshResShowListener(okButton, dialog));
					dialog.show();
					break;
				} case R.id.bookmark_add:
					if (bookmarks.addBookmarkPath(path)) {
						Toaster.show(context, R.string.success);
					} else {
						Toaster.show(context, R.string.error);
					}
					updateToolbar(select);
					break;
				case R.id.bookmark_remove:
					if (bookmarks.removeBookmarkPath(path)) {
						Toaster.show(context, R.string.success);
					} else {
						Toaster.show(context, R.string.error);
					}
					updateToolbar(select);
					break;
				case R.id.search_res:
					fsearcher.showLastResults();
					break;
				case R.id.recent_files:
					recent.showDialog();
					break;
				case R.id.main_project:
					// Toggles: an empty path closes the open project. Otherwise project_path is
					// opened, even when the shown path is a subfolder of it.
					AppSettings.setProjectPath(opened_project ? "": project_path, context);
					break;
				case R.id.translate:
					try {
						// The activity class is looked up by name. The smali flag is false here
						// and true in the next item, and the data extra is the project folder.
						Class<?> trcl = Class.forName("ru.solranor.apktoom.TranslateActivity");
						Intent intent = new Intent(context, trcl);
						intent.putExtra("data", project_path);
						intent.putExtra("smali", false);
						context.startActivity(intent);
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					break;
				case R.id.translate_smali:
					try {
						Class<?> trcl = Class.forName("ru.solranor.apktoom.TranslateActivity");
						Intent intent = new Intent(context, trcl);
						intent.putExtra("data", project_path);
						intent.putExtra("smali", true);
						context.startActivity(intent);
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					break;
				case R.id.colors:
					try {
						Class<?> trcl = Class.forName("ru.solranor.apktoom.ColorsEditor");
						Intent intent = new Intent(context, trcl);
						intent.putExtra("data", project_path);
						context.startActivity(intent);
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					break;
				case R.id.set_as_output_directory:
					AppSettings.setOutputDirectory(path, context);
					Toaster.showText(context, context.getString(R.string.success));
					break;
				// Starts the activity-detecting service with the START action, then checks that it
				// is enabled as an accessibility service. If it is not, the system accessibility
				// settings open. Any exception in that check shows an error and sends the STOP
				// action to the same service.
				case R.id.act_list: {
					Intent intent;
					try {
						Class<?> c = Class.forName("ru.solranor.apktoom.service.ActivityDetectingService");
						intent = new Intent(context, c);
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					intent.setAction("ru.solranor.apktoom.AccessibilityService.START");
					context.startService(intent);
					try {
						Class<?> cl;
						try {
							cl = Class.forName("ru.solranor.apktoom.service.ActivityDetectingService");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
						// asSubclass requires the looked-up class to extend AccessibilityService.
						if (!AppUtils.isAccessibilityServiceEnabled(context, cl.asSubclass(android.accessibilityservice.AccessibilityService.class))) {
							Toaster.show(context, R.string.accessibility_service_toast);
							Intent tintent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
							tintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(tintent);
						}
					} catch (Exception e) {
						Toaster.show(context, R.string.error);
						try {
							Class<?> c = Class.forName("ru.solranor.apktoom.service.ActivityDetectingService");
							intent = new Intent(context, c);
						} catch (ClassNotFoundException e1) {
							throw new NoClassDefFoundError(e1.getMessage());
						}
						intent.setAction("ru.solranor.apktoom.AccessibilityService.STOP");
						context.startService(intent);
					}
					break;
				}
				// Sends the project folder as a content URI with read and write grants, plus its
				// real path as an extra, to the patcher package.
				case R.id.mpatcher:
					Uri uri = FileUtils.getFileUri(context, new File(project_path));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setPackage("com.example.sheller");
					intent.setDataAndType(uri, "application/com.example.sheller-patch");
					intent.putExtra("realPath", project_path);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					break;
			}
		}

		/**
		 * Runs a ResourceRefreshTask on the project folder with the checked options, where index 0
		 * is remove unused and index 1 is check public. Nothing runs when both are off.
		 */
		class RefreshResConfirmListener implements DialogInterface.OnClickListener {

			private final boolean[] items_checks;
			private final String project_path;

			RefreshResConfirmListener(boolean[] items_checks, String project_path) {
				this.items_checks = items_checks;
				this.project_path = project_path;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (items_checks[0] || items_checks[1]) {
					ResourceRefreshTask t = new ResourceRefreshTask(context);
					t.setRemoveUnused(items_checks[0]);
					t.setCheckPublic(items_checks[1]);
					try {
						// A rejected start only shows a toast asking to retry.
						t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File(project_path));
					} catch (RejectedExecutionException e) {
						Toaster.show(context, R.string.error_try_again);
					}
				}
			}
		}

		/**
		 * Records each toggle and keeps OK enabled only while at least one option is checked.
		 */
		class RefreshResChoiceListener implements OnMultiChoiceClickListener {

			private final boolean[] items_checks;
			private final Button[] btn;

			RefreshResChoiceListener(boolean[] items_checks, Button[] btn) {
				this.items_checks = items_checks;
				this.btn = btn;
			}

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				items_checks[which] = isChecked;
				if (!items_checks[0] && !items_checks[1]) {
					btn[0].setEnabled(false);
				} else {
					btn[0].setEnabled(true);
				}
			}
		}

		/**
		 * Captures the positive button for the choice listener and disables it until something is
		 * checked.
		 */
		class RefreshResShowListener implements DialogInterface.OnShowListener {

			private final Button[] btn;
			private final AlertDialog dialog;

			RefreshResShowListener(Button[] btn, AlertDialog dialog) {
				this.btn = btn;
				this.dialog = dialog;
			}

			@Override
			public void onShow(DialogInterface dialog) {
				btn[0] = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btn[0].setEnabled(false);
			}
		}
	}
}
