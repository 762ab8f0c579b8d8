/*
 * Drives one file-browser pane: it builds the pane's views, sets up a file list adapter together
 * with search, recent-files and bookmark helpers, and routes taps on the top bar, the paste icon
 * and five bottom buttons to them. The bottom buttons serve two roles: in selection mode they cut,
 * copy, delete and change the selection; otherwise they open bookmarks, search, creation and tab
 * sync, or go back or exit. Cut and copy store the selection in preferences; pasting reads it
 * back, asks for confirmation and for a conflict mode when targets exist, then runs a copy task.
 * Sort order is kept either as a global default or per folder. The constructor only builds views,
 * so init must run before anything that touches the adapter or the helpers.
 */
package ru.solranor.apktool.fragment.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.task.CopyTask;
import ru.solranor.apktool.task.FileOpTask;
import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.BookmarkManager;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.PopupMenuHelper;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.RecentFiles;
import ru.solranor.apktool.util.ShortcutPublisher;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.search.SearchTool;
import ru.solranor.apktoom.R;
import ru.solranor.apktool.view.CustomListView;

/**
 * Handles the clicks of the expand icon, the path bar and the paste icon, and the long click of
 * the path bar; the bottom buttons get their listeners from setSelectionMode instead.
 */
public class FilesView implements View.OnClickListener, View.OnLongClickListener {

	private Context context;
	private SearchTool searchTool;
	/**
	 * showExit is read in the constructor and read again on each setSelectionMode, so a changed
	 * preference shows up the next time the buttons are rebuilt.
	 */
	private boolean selectionMode = false, showExit;
	private ImageView pasteButton, expand;
	private View rootView;
	private LinearLayout back;
	private AnimationDrawable highlight;
	private FilesAdapter fileAdapter;
	private TextView pathName, infoView;
	private CustomListView list;
	/**
	 * Owner of all panes; it is told when the title changes, it stops the highlights, and it opens
	 * a path in another pane.
	 */
	private FilePagerAdapter callback;
	private RecentFiles recentFiles;
	private BookmarkManager bookmarks;
	private CharSequence title;
	private int tabIndex;
	private SwipeRefreshLayout swipe;
	/**
	 * Storage volume paths, refreshed each time the menu opens; the root-finding walks stop at
	 * them, and the menu maps item ids from 1111 up back to their indexes.
	 */
	private String[] storageRoots;
	private ImageButton inverseButton, selectAllButton, cutButton, copyButton, deleteButton;

	/**
	 * Builds views and wires the fixed listeners only; the adapter, search tool, recent files,
	 * bookmarks and storage roots stay null until init is called.
	 */
	public FilesView(Context context, FilePagerAdapter callback, int tabIndex) {
		this.context = context;
		this.tabIndex = tabIndex;
		this.callback = callback;

		// Inflated without a parent, so the pane adapter has to attach rootView itself, which it
		// gets through getRootView.
		rootView = LayoutInflater.from(context).inflate(R.layout.files, null);

		title = context.getText(R.string.files);

		// When show_exit is set, the fifth bottom button shows exit instead of select-all or up,
		// in both themes.
		showExit = Prefs.getBoolean(context, "show_exit", false);

		list = (CustomListView) rootView.findViewById(R.id.files);
		swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

		pathName = (TextView) rootView.findViewById(R.id.path);
		pathName.setTextSize(2, Prefs.textSize);
		infoView = (TextView) rootView.findViewById(R.id.filesTextView1);
		// The status line under the path is drawn 4 size units smaller than the path text.
		infoView.setTextSize(2, Prefs.textSize - 4);
		back = (LinearLayout) rootView.findViewById(R.id.filesLinearLayout1);

		expand = (ImageView) rootView.findViewById(R.id.expand);
		if (Prefs.lightTheme)
			expand.setImageResource(R.drawable.ic_collapse);
		else
			expand.setImageResource(R.drawable.ic_collapse_dark);
		expand.setOnClickListener(this);

		pasteButton = (ImageView) rootView.findViewById(R.id.filePaste);
		if (Prefs.lightTheme)
			pasteButton.setImageResource(R.drawable.ic_paste_light);
		else
			pasteButton.setImageResource(R.drawable.ic_paste_dark);
		pasteButton.setClickable(true);
		pasteButton.setOnClickListener(this);
		pasteButton.setOnLongClickListener(new PasteLongClickListener());

		cutButton = (ImageButton) rootView.findViewById(R.id.filesImageButton1);
		copyButton = (ImageButton) rootView.findViewById(R.id.filesImageButton2);
		deleteButton = (ImageButton) rootView.findViewById(R.id.filesImageButton3);
		inverseButton = (ImageButton) rootView.findViewById(R.id.filesImageButton4);
		selectAllButton = (ImageButton) rootView.findViewById(R.id.filesImageButton5);

		ButtonLongClickListener longClickListener = new ButtonLongClickListener();
		cutButton.setOnLongClickListener(longClickListener);
		copyButton.setOnLongClickListener(longClickListener);
		deleteButton.setOnLongClickListener(longClickListener);
		inverseButton.setOnLongClickListener(longClickListener);
		selectAllButton.setOnLongClickListener(longClickListener);
		if (showExit) {
		if (Prefs.lightTheme)
			selectAllButton.setImageResource(R.drawable.ic_exit);
		else
			selectAllButton.setImageResource(R.drawable.ic_exit_dark);
			selectAllButton.setContentDescription(context.getString(R.string.exit));
		}

		back.setClickable(true);
		back.setOnClickListener(this);
		back.setOnLongClickListener(this);

		// Starts the blinking only if the top menu hint has never been dismissed; see
		// startHighlight.
		startHighlight();

	}

	// Blinks the top bar until the user has seen the top menu hint once
	private void startHighlight() {
		if (!Prefs.getBoolean(context, "topmenu_highlight_skip", false)) {
			LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.filesLinearLayout2);
			highlight = new AnimationDrawable();
			// Two 700 ms frames on a loop, transparent then gray, give a 1.4 s blink cycle until
			// stopHighlight is called.
			highlight.addFrame(new ColorDrawable(Color.TRANSPARENT), 700);
			highlight.addFrame(new ColorDrawable(Color.GRAY), 700);
			highlight.setOneShot(false);
			linearLayout.setBackgroundDrawable(highlight);
			// The animation is started 100 ms later from a posted runnable, not from this call.
			new Handler().postDelayed(new HighlightRunnable(), 100);
		}
	}

	/**
	 * Builds the top popup menu for the current folder; each open re-reads the storage roots and
	 * recent files, so newly mounted volumes and newly opened files appear.
	 */
	private void showFileMenu(View view) {
        storageRoots = getStorageRoots();
        recentFiles.update();
		String path = pathName.getText().toString();
		String root = findProjectRoot(path);
		// The project entry reads as closing the project only when the project root found for this
		// folder equals the open project path.
		boolean isProject = root != null && root.equals(Prefs.projectPath);
		Menu menu = PopupMenuHelper.showMenu(view, R.menu.dir, new MenuActionListener(path, isProject, root));
		if (isProject) 
			menu.findItem(R.id.main_project).setTitle(context.getString(R.string.close_project));
		// Item ids are fixed: 1001 is enter-path, 1002 is the output folder if one is set, and
		// root-dir takes the next id, 1002 without an output folder and 1003 with one.
		int lastItemId = 1001;
		menu.add(0, 1001, 0, context.getString(R.string.enter_path)).setOnMenuItemClickListener(new OpenPathListener());
		String buildDir = Prefs.outputDirectory;
		if (buildDir != null ) {
		   lastItemId = 1002;
		   menu.add(0, 1002, 0, context.getString(R.string.output_directory)).setOnMenuItemClickListener(new OutputDirListener(buildDir));
		}
           // Storage root items use ids starting at 1111, mapped back to storageRoots on click
           if (storageRoots != null)
			for (int i = 0; i < storageRoots.length; i++) 
				menu.add(0, i + 1111, 0, storageRoots[i].equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ? context.getString(R.string.internal) : storageRoots[i]).setOnMenuItemClickListener(new InternalStorageListener());
	        // Storage-root items use 1111 and up, so the root-dir id never clashes with them while
	        // there are fewer than about a hundred roots.
	        lastItemId++;
	        menu.add(0, lastItemId, 0, context.getString(R.string.root_dir)).setOnMenuItemClickListener(new RootDirListener());
		boolean rememberPath = Prefs.getBoolean(context, "remember_path", false);
		File file = new File(path);
		boolean writable = FileActions.canModifyFile(context, file);
		// Project items (open or close, translate, colors, refresh resources) are shown only when
		// an apktool.json or apktool.yml was found above the current path.
		menu.findItem(R.id.main_project).setVisible(root != null);
		menu.findItem(R.id.translate).setVisible(root != null);
		menu.findItem(R.id.translate_smali).setVisible(root != null);
		menu.findItem(R.id.colors).setVisible(root != null);
		menu.findItem(R.id.refresh_res).setVisible(root != null);
		// The patch entry also needs the other app's package to be installed on the device.
		menu.findItem(R.id.mpatcher).setVisible(root != null && FileActions.isPackageInstalled("com.example.sheller", context.getPackageManager()));
		// Setting the output folder is offered only for folders the app may modify.
		menu.findItem(R.id.set_as_output_directory).setVisible(writable);
		menu.findItem(R.id.search_res).setVisible(!searchTool.isActive());
		menu.findItem(R.id.recent_files).setVisible(!recentFiles.isEmpty());
		menu.findItem(R.id.make_home).setVisible(!rememberPath);
		// Exactly one of add and remove bookmark is visible, depending on whether the current path
		// is already bookmarked.
		if (bookmarks.contains(path)) {
			menu.findItem(R.id.bookmark_add).setVisible(false);
			menu.findItem(R.id.bookmark_remove).setVisible(true);
		} else {
			menu.findItem(R.id.bookmark_add).setVisible(true);
			menu.findItem(R.id.bookmark_remove).setVisible(false);
		}
	}

	/**
	 * The first call ever shows the hint toast and sets topmenu_highlight_skip, so later panes
	 * skip startHighlight; the background is cleared on every call, even when nothing was
	 * blinking.
	 */
	public void stopHighlight() {
		if (!Prefs.getBoolean(context, "topmenu_highlight_skip",false)) {
			Toaster.showMessage(context, R.string.topmenu_toast);
			Prefs.putBoolean(context, "topmenu_highlight_skip",true);
		}
		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.filesLinearLayout2);
		if (this.highlight != null && this.highlight.isRunning())
			this.highlight.stop();
		linearLayout.setBackgroundDrawable(null);
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	public void saveState(Bundle bundle) {
		if (fileAdapter != null)
			fileAdapter.saveState(bundle);
	}

	/**
	 * Must run before any menu, button or search action: it creates the adapter and the helpers
	 * that share it, then restores saved state into the adapter.
	 */
	public void init(Bundle savedState, FilesFragment callback) {
		this.fileAdapter = new FilesAdapter(callback, this.pathName, this);
		this.searchTool = new SearchTool(this.context, this.fileAdapter, true);
		this.recentFiles = new RecentFiles(this.context, this.fileAdapter);
		this.bookmarks = new BookmarkManager(this.context, this.fileAdapter);
                // Set only after the adapter exists, because getStorageRoots passes the roots to
                // the adapter.
                this.storageRoots = getStorageRoots();
		this.fileAdapter.attachToListView(this.list);
		this.fileAdapter.setPaneIndex(this.tabIndex);
		this.fileAdapter.restoreState(savedState);
		this.fileAdapter.setPasteButton(this.pasteButton);
		this.fileAdapter.updatePasteButton();
		// The spinner and its background swap dark gray and white by theme, so the two colors
		// always contrast.
		int c1 = Prefs.lightTheme ? Color.DKGRAY : Color.WHITE;
		int c2 = !Prefs.lightTheme ? Color.DKGRAY : Color.WHITE;
		this.swipe.setColorSchemeColors(c1);
		this.swipe.setProgressBackgroundColorSchemeColor(c2);
		this.swipe.setOnRefreshListener(new RefreshListener());
		updateRefreshEnabled();
	}

	public void setTitle(CharSequence title) {
		this.title = title;
		callback.notifyTitleChanged();
	}

    /**
     * Gives the stored per-folder sort order from the customCompator preference, or -1 when the
     * check on the folder fails; -1 means that the global default applies.
     */
    private int getSortOrder(String folderPath) {
        String compatorData = Prefs.getString(context, "customCompator", "{}");
        org.d.c_2 json = new org.d.c_2(compatorData);
        return json.g(folderPath) ? json.c(folderPath) : -1;
    }

    /**
     * Reads the whole customCompator text, changes the entry for one folder and writes the whole
     * text back, so entries for other folders are kept.
     */
    private void setCustomOrder(String folder, int order) {
        String compatorData = Prefs.getString(context, "customCompator", "{}");
        org.d.c_2 json = new org.d.c_2(compatorData);
        json.a(folder, order);
        Prefs.putString(context, "customCompator", json.toString());
    }

	/**
	 * A choice is saved per folder when the folder already has an order, otherwise as the global
	 * default; the neutral button either resets the folder or applies the choice to this folder
	 * only.
	 */
	protected void showSortDialog(final String path) {
		int def = Prefs.getInt(context, "defaultCompator", 0);
		int compator = -1;
		// Any failure reading the per-folder order is treated like having none, so the dialog
		// still opens with the default preselected.
		try { compator = getSortOrder(path); } catch (Exception e) {}
		final int order = compator;
		// The preselected item is the folder's own order if it has one, else the global default
		// def.
		AlertDialog d = new AlertDialog.Builder(context).a(R.string.sort).a(R.array.sort, compator == -1 ? def : compator, new SortChoiceListener(order, path)).a(R.string.ok, null).c(R.string.only_here, null).a(true).b();
		// Button listeners are attached when the dialog is shown, so the neutral button can do its
		// job without the dialog closing itself.
		d.setOnShowListener(new SortDialogShowListener(d, order, path, def));
		d.show();
	}

	/**
	 * Searches from the project root when the current folder lies inside a project, otherwise from
	 * the current folder.
	 */
	public void runSearch(String query, String mode) {
        String path = pathName.getText().toString();
        String root = findProjectRoot(path);
        searchTool.search(query, root != null ? root : path, mode);
	}

	/**
	 * Rebuilds the five bottom buttons for either selection mode or normal mode; it is called
	 * again after bookmark changes so icons and enabled states follow the new state.
	 */
	public void setSelectionMode(boolean enabled) {

		selectionMode = enabled;
		bookmarks.refreshBookmarks();
		showExit = Prefs.getBoolean(context, "show_exit", false);
		String currentPath = pathName.getText().toString();
                // Writability of the current folder greys out cut and delete in selection mode and
                // create in normal mode.
                boolean isWritable = FileActions.canModifyFile(context, new File(currentPath));

		if (Prefs.lightTheme)
			if (selectionMode) {
				if (isWritable )
				    cutButton.setImageResource(R.drawable.ic_cut);
				else 
				    cutButton.setImageResource(R.drawable.ic_cut_disable);
				copyButton.setImageResource(R.drawable.ic_copy);
				if (isWritable )
				    deleteButton.setImageResource(R.drawable.ic_delete);
				else 
				    deleteButton.setImageResource(R.drawable.ic_delete_disable);
				inverseButton.setImageResource(R.drawable.ic_inverse);
				selectAllButton.setImageResource(R.drawable.ic_select_all);
			}

			else {
				if (bookmarks.isEmpty())
					cutButton.setImageResource(R.drawable.ic_bookmark_disable);
				else 
				    cutButton.setImageResource(R.drawable.ic_bookmark);
				copyButton.setImageResource(R.drawable.ic_search);
				if (isWritable )
				    deleteButton.setImageResource(R.drawable.ic_add);
				else 
				    deleteButton.setImageResource(R.drawable.ic_add_disable);
				inverseButton.setImageResource(R.drawable.ic_sync);
				if (showExit)
					selectAllButton.setImageResource(R.drawable.ic_exit);
				else
					selectAllButton.setImageResource(R.drawable.ic_up);
			}
		else {
			if (selectionMode) {
				if (isWritable )
				    cutButton.setImageResource(R.drawable.ic_cut_dark);
				else 
				    cutButton.setImageResource(R.drawable.ic_cut_disable);
				copyButton.setImageResource(R.drawable.ic_copy_dark);

				if (isWritable )
				    deleteButton.setImageResource(R.drawable.ic_delete_dark);
				else 
				    deleteButton.setImageResource(R.drawable.ic_delete_disable);

				inverseButton.setImageResource(R.drawable.ic_inverse_dark);
				selectAllButton.setImageResource(R.drawable.ic_select_all_dark);
			}

			else {
				if (bookmarks.isEmpty())
					cutButton.setImageResource(R.drawable.ic_bookmark_disable);
				else
					cutButton.setImageResource(R.drawable.ic_bookmark_dark);
				copyButton.setImageResource(R.drawable.ic_search_dark);
				if (isWritable )
				    deleteButton.setImageResource(R.drawable.ic_add_dark);
				else 
				    deleteButton.setImageResource(R.drawable.ic_add_disable);
				inverseButton.setImageResource(R.drawable.ic_sync_dark);
				if (showExit)
					selectAllButton.setImageResource(R.drawable.ic_exit_dark);
				else
					selectAllButton.setImageResource(R.drawable.ic_up_dark);
			}
		}

		// Content descriptions double as long-press tooltips through ButtonLongClickListener, so
		// they have to change with the mode.
		if (selectionMode) {
			cutButton.setContentDescription(context.getString(R.string.cut));
			copyButton.setContentDescription(context.getString(R.string.copy));
			deleteButton.setContentDescription(context.getString(R.string.delete));
			inverseButton.setContentDescription(context.getString(R.string.mselect_inv));
			selectAllButton.setContentDescription(context.getString(R.string.mselect_all));
		} else {
			cutButton.setContentDescription(context.getString(R.string.bookmarks));
			copyButton.setContentDescription(context.getString(R.string.search_files));
			deleteButton.setContentDescription(context.getString(R.string.madd));
			inverseButton.setContentDescription(context.getString(R.string.sync_tabs));
			if (showExit)
				selectAllButton.setContentDescription(context.getString(R.string.exit));
			else
				selectAllButton.setContentDescription(context.getString(R.string.go_back));
		}
		// The new listeners keep the mode and current path from this moment, so a later change of
		// folder needs another call before sync and search use the new path.
		cutButton.setOnClickListener(new CutOrBookmarkClickListener(selectionMode));
		copyButton.setOnClickListener(new CopyOrSearchClickListener(selectionMode, currentPath));
		deleteButton.setOnClickListener(new DeleteOrAddClickListener(selectionMode));
		inverseButton.setOnClickListener(new InverseOrSyncClickListener(selectionMode, currentPath));
		selectAllButton.setOnClickListener(new SelectAllOrExitClickListener(selectionMode));
		// Delete is disabled in read-only folders whatever the mode, which also blocks create in
		// normal mode.
		this.deleteButton.setEnabled(isWritable);
	        // Cut needs a writable folder in selection mode; in normal mode the same button opens
	        // bookmarks and needs at least one bookmark.
	        this.cutButton.setEnabled(isWritable && selectionMode || !bookmarks.isEmpty() && !selectionMode);
		infoView.setText(fileAdapter.getStatusText(context));
	}

	/**
	 * Passes each path to toggleSelectionOnly and then redraws the list once; a null array or an
	 * adapter not yet created does nothing.
	 */
	public void removeFiles(String[] paths) {
		if (paths == null || fileAdapter == null) return;
		for (String path : paths)
			fileAdapter.toggleSelectionOnly(path);
		fileAdapter.notifySelectionChanged();
		fileAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes both clipboard preferences and updates the paste icon.
	 */
	public void clearClipboard() {
		Prefs.remove(this.context, "copy_file_path");
		Prefs.remove(this.context, "cut_file_mode");
		this.fileAdapter.updatePasteButton();
	}

	/**
	 * The parent of the first selected file goes in at position 0 and each file name at position i
	 * + 1; paste reads position 0 back as the one base folder for every name.
	 */
	private void copyOrCut(boolean isCut) {
		org.d.a_2 array = new org.d.a_2();
		try {
			File[] files = this.fileAdapter.getSelectedFiles();
			// With no selection files[0] throws, and that exception is not caught by the handler
			// below.
			array.a(0, files[0].getParent());
			for (int i = 0; i < files.length; i++)
				array.a(i + 1, files[i].getName());
		} catch (org.d.b_2 e) {
			Toaster.showMessage(context, R.string.error);
			return;
		}
		// The clipboard lives in preferences, so it outlives this pane and its tab.
		Prefs.putString(this.context, "copy_file_path", array.toString());
		Prefs.putBoolean(this.context, "cut_file_mode", isCut);
		this.fileAdapter.clearSelection();
		this.fileAdapter.updatePasteButton();
	}

	/**
	 * Shown on long-pressing the paste icon: it lists the full clipboard paths, tapping one opens
	 * it, and the neutral button clears the clipboard.
	 */
	public void paste() {
		String clipboardData = Prefs.getString(context, "copy_file_path", null);
		if (clipboardData == null) {
			Toaster.showText(context, context.getString(R.string.error));
			clearClipboard();
			return;
		}
		try {
			org.d.a_2 array = new org.d.a_2(clipboardData);
			String base = array.f(0);
			// Position 0 is the base folder, so n stored values yield n - 1 paths; base /a with
			// names x and y gives /a/x and /a/y.
			String[] list = new String[array.a() - 1];
			for (int i = 1; i < array.a(); i++)
				list[i - 1] = new StringBuffer().append(new StringBuffer().append(base).append(File.separator).toString()).append(array.f(i)).toString();
			boolean cutMode = Prefs.getBoolean(context, "cut_file_mode", false);
			final int titleRes = cutMode ? R.string.cut : R.string.copy;
			// Any parse failure or a missing clipboard shows an error and clears the clipboard, so
			// a broken value does not stay around.
			new AlertDialog.Builder(context).a(titleRes).a(list, new FileChoiceListener(list)).a(R.string.close_cur, null).c(R.string.search_reset, new CancelCopyListener()).b().show();
		} catch (Exception e) {
			Toaster.showText(context, context.getString(R.string.error));
			clearClipboard();
		}
	}

	/**
	 * Tells whether any existing source file would land on a file that already exists below
	 * targetDir; sources that no longer exist are skipped.
	 */
	private boolean hasExistingFiles(String targetDir, File[] sourceFiles, int rootLength) {
		if (sourceFiles == null || sourceFiles.length == 0) return false;
		for (int i = 0; i < sourceFiles.length; i++) {
			File source = sourceFiles[i];
			if (!source.exists()) continue;
			// Strips the source root and the separator after it; with root /sdcard/a (length 9)
			// and source /sdcard/a/b/c.txt, substring(10) gives b/c.txt, checked as
			// targetDir/b/c.txt.
			String relativePath = source.getAbsolutePath().substring(rootLength + 1);
			File target = new File(new StringBuffer().append(new StringBuffer().append(targetDir).append(File.separator).toString()).append(relativePath).toString());
			if (target.exists()) return true;
		}
		return false;
	}

	/**
	 * Also pushes the roots into the adapter, so it requires init to have created the adapter.
	 */
	public String[] getStorageRoots() {
		String[] storageDirs = FileActions.getStorageVolumes(this.context);
		this.fileAdapter.setStorageRoots(storageDirs);
		return storageDirs;
	}

	public CharSequence getTitle() {
		return this.title;
	}

	/**
	 * Follows the global swipe preference; it is safe to call before the swipe view exists.
	 */
	public void updateRefreshEnabled() {
		if (this.swipe != null)
			this.swipe.setEnabled(Prefs.swipeEnabled);
	}

	public View getRootView() {
		return this.rootView;
	}

	public FilesAdapter getFileList() {
		return this.fileAdapter;
	}

	/**
	 * Re-applies the swipe setting and redraws the list, and is a no-op on the list before init.
	 */
	public void refresh() {
		updateRefreshEnabled();
		if (this.fileAdapter != null)
			this.fileAdapter.refreshViews();
	}

	// Looks for apktool.json in path and its parents up to the storage root, then falls back to apktool.yml
	private String findProjectRoot(String path) {
		File dir = new File(path, "apktool.json");
		// If the current folder itself is not writable the json search is skipped and only
		// apktool.yml is looked for.
		if (!dir.getParentFile().canWrite())
			return findProjectRootYml(path);
		else if (dir.exists() && dir.isFile())
		    return path;
		else {
			// The walk starts at the parent of path, since path itself was checked just above.
			String parentDir = dir.getParentFile().getParent();
			for (int i = 0; i < storageRoots.length; i++) {
				if (parentDir.startsWith(storageRoots[i])) {
					// Climbs up to but not including the storage root; for /r/p/res/values under
					// root /r it checks /r/p/res and then /r/p.
					while (!parentDir.equals(storageRoots[i]) && parentDir.length() > storageRoots[i].length()) {
						dir = new File(parentDir, "apktool.json");
					    if (dir.exists() && dir.isFile())
					        return parentDir;
				        parentDir = dir.getParentFile().getParent();
					}
					// Only the first root that is a prefix is used; when none matches, the search
					// falls back to apktool.yml below.
					break;
				}
			}
		}
		return findProjectRootYml(path);
	}

	/**
	 * Same walk as findProjectRoot but for apktool.yml, returning null when nothing is found, when
	 * no storage root matches or when the current folder is not writable.
	 */
	private String findProjectRootYml(String path) {
		File dir = new File(path, "apktool.yml");
		if (!dir.getParentFile().canWrite())
			return null;
		else if (dir.exists() && dir.isFile())
		    return path;
		else {
			String parentDir = dir.getParentFile().getParent();
			for (int i = 0; i < storageRoots.length; i++) {
				if (parentDir.startsWith(storageRoots[i])) {
					while (!parentDir.equals(storageRoots[i]) && parentDir.length() > storageRoots[i].length()) {
						dir = new File(parentDir, "apktool.yml");
					    if (dir.exists() && dir.isFile())
					        return parentDir;
				        parentDir = dir.getParentFile().getParent();
					}
					// Unlike the json walk, a failed walk ends here with null, since there is no
					// further fallback.
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Any exception from the root search is reported as no project.
	 */
	public String getCurrentProject() {
		try {
			return findProjectRoot(pathName.getText().toString());
		} catch (Exception e) {}
		return null;
	}

	@Override
	public void onClick(View view) {
		// Both the expand icon and the path bar open the same menu, anchored to the path bar, and
		// end every highlight first.
		switch (view.getId()) {
			case R.id.expand:
				callback.stopHighlights();
				showFileMenu(back);
				break;
			case R.id.filesLinearLayout1:
				callback.stopHighlights();
				showFileMenu(view);
				break;
			case R.id.filePaste:
				String targetDir = pathName.getText().toString();
				// Pasting into a folder that cannot be written does nothing at all, without a
				// message.
				boolean canWrite = new File(targetDir).canWrite();
				if (canWrite) {
					String clipboardData = Prefs.getString(context, "copy_file_path", null);
					if (clipboardData == null) {
						Toaster.showText(context, context.getString(R.string.error));
						clearClipboard();
						return;
					}
					try {
						org.d.a_2 array = new org.d.a_2(clipboardData);
						String sourceDir = array.f(0);
						StringBuilder words = new StringBuilder();
						// Rebuilds full source paths from the clipboard and collects them into a
						// comma-separated list for the confirmation message.
						File[] sourceFiles = new File[array.a() - 1];
						for (int i = 1; i < array.a(); i++) {
							String sourcePath = new StringBuffer().append(new StringBuffer().append(sourceDir).append(File.separator).toString()).append(array.f(i)).toString();
							if (i > 1) words.append(", ");
						    words.append(sourcePath);
							sourceFiles[i - 1] = new File(sourcePath);
						}
						// The flattened list, not the top-level entries, goes to the task and to
						// the conflict check.
						List<File> fileList = FileActions.flattenFiles(sourceFiles);
						boolean cutMode = Prefs.getBoolean(context, "cut_file_mode", false);
						// Clipboard is kept after copying only if the user asked for it; cut always resets it
						boolean keepOpen = Prefs.getBoolean(context, "dont_reset_cpb", false) && !cutMode;
						// The copy task gets the length of the source folder so it can rebuild
						// each file's path relative to it, matching hasExistingFiles.
						CopyTask copyTask = new CopyTask(context, targetDir, cutMode, fileAdapter, sourceDir.length());
						Runnable pasteRunnable = new PasteRunnable(fileList, targetDir, sourceDir, copyTask, keepOpen);
						final int titleRes = cutMode ? R.string.move_here : R.string.copy_here;
						// Nothing is copied until OK is pressed; PasteRunnable then handles
						// conflicts and starts the task.
						new DialogHelper(context).setMessage(context.getString(titleRes, words.toString())).setPositiveButton(R.string.ok, pasteRunnable).setNegativeButton(R.string.cancel).show();

					} catch (Exception e) {
						Toaster.showText(context, context.getString(R.string.error));
						clearClipboard();
					}
				}
				break;
		}
	}

	/**
	 * A long click on the path bar opens the go-to dialog; other views are not consumed.
	 */
	public boolean onLongClick(View view) {
		switch (view.getId()) {
			case R.id.filesLinearLayout1:
				fileAdapter.showGoToDialog();
				return true;
		}
		return false;
	}

	/**
	 * Long-pressing the paste icon lists the clipboard entries instead of pasting.
	 */
	class PasteLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			paste();
			return true;
		}
	}

	/**
	 * In normal mode four buttons have a second action on long press; in selection mode, and for
	 * cut with no recent files, the button's description is shown as a toast.
	 */
	class ButtonLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			// Button 5 refreshes, button 2 opens search unless it is already open, button 4 opens
			// the name filter and button 1 the recent files.
			if (view.getId() == R.id.filesImageButton5 && !selectionMode)
				fileAdapter.refresh();
			else if (view.getId() == R.id.filesImageButton2 && !searchTool.isActive() && !selectionMode)
				searchTool.open();
			else if (view.getId() == R.id.filesImageButton4 && !selectionMode)
				fileAdapter.showNameFilterDialog();
			else if (view.getId() == R.id.filesImageButton1 && !selectionMode && !recentFiles.isEmpty())
				recentFiles.showDialog();
			else Toaster.showText(context, view.getContentDescription().toString());
			return true;
		}
	}

	/**
	 * Selection mode cuts the selection; normal mode opens the bookmark list.
	 */
	class CutOrBookmarkClickListener implements OnClickListener {
		private final boolean selected;
		CutOrBookmarkClickListener(boolean selected) {
			this.selected = selected;
		}

		@Override
		public void onClick(View view) {
			if (selected)
				copyOrCut(true);
			else
				bookmarks.showDialog();
		}
	}

	/**
	 * Selection mode copies; normal mode searches in the path taken when the buttons were last
	 * rebuilt.
	 */
	class CopyOrSearchClickListener implements OnClickListener {
		private final boolean selected;
		private final String path;
		CopyOrSearchClickListener(boolean selected, String path) {
			this.selected = selected;
			this.path= path;
		}

		@Override
		public void onClick(View view) {
			if (selected)
				copyOrCut(false);
			else
				searchTool.searchIn(path);
		}
	}

	/**
	 * Selection mode asks to delete the selection; normal mode opens the create dialog.
	 */
	class DeleteOrAddClickListener implements OnClickListener {
		private final boolean selected;
		DeleteOrAddClickListener(boolean selected) {
			this.selected = selected;
		}

		@Override
		public void onClick(View view) {
			if (selected)
			    FileActions.confirmDelete(context, fileAdapter.getSelectedFiles(), fileAdapter);
			else
				fileAdapter.showCreateDialog();
		}
	}

	/**
	 * Selection mode passes true to toggleSelectAll; normal mode opens the stored path in the
	 * other pane and reports success.
	 */
	class InverseOrSyncClickListener implements OnClickListener {
		private final boolean selected;
		private final String path;
		InverseOrSyncClickListener(boolean selected, String path) {
			this.selected = selected;
			this.path = path;
		}

		@Override
		public void onClick(View view) {
			if (selected)
				fileAdapter.toggleSelectAll(true);
			else {
				callback.openInOtherPage(path, tabIndex);
				Toaster.showText(context, context.getString(R.string.success));
			}
		}
	}

	/**
	 * In normal mode it exits when show_exit is set, else goes up one folder; at the top it falls
	 * back to the activity's back handling.
	 */
	class SelectAllOrExitClickListener implements OnClickListener {
		private final boolean selected;
		SelectAllOrExitClickListener(boolean selected) {
			this.selected = selected;
		}

		@Override
		public void onClick(View view) {
			// The casts below require this pane's context to be MainActivity.
			if (selected) 
				fileAdapter.toggleSelectAll(false);
			else if (showExit)
			   ((MainActivity) context).exitApp();
			else if (!fileAdapter.navigateUp()) 
		       ((MainActivity) context).goBack();
		}
	}

	/**
	 * Runs once from the delayed post in startHighlight; the looping drawable keeps blinking on
	 * its own afterwards.
	 */
	class HighlightRunnable implements Runnable {
		@Override
		public void run() {
			highlight.start();
		}
	}

	/**
	 * Reloads the list, records the scroll position for the current path and hides the spinner
	 * right away rather than waiting for the load.
	 */
	class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			fileAdapter.refresh();
			fileAdapter.saveScrollPosition(pathName.getText().toString());
			swipe.setRefreshing(false);
		}
	}

	/**
	 * Opens the folder picked from the list of folders with a custom sort order.
	 */
	class FileOpenListener implements DialogInterface.OnClickListener {
		private final String[] names;
        FileOpenListener(String[] names) {
        	this.names = names;
        }
		@Override
		public void onClick(DialogInterface dialog, int which) {
			fileAdapter.navigateTo(new File(names[which]));
			dialog.dismiss();
		}
	}

	/**
	 * The order captured when the dialog opened picks the store: a folder with its own order gets
	 * the new choice, otherwise the global default changes.
	 */
	class SortChoiceListener implements DialogInterface.OnClickListener {
		private final int order;
		private final String path;
		SortChoiceListener(int order, String path) {
			this.order = order;
			this.path = path;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (order >= 0) {
				try { setCustomOrder(path, which); } catch (Exception e) {}
			} else
				Prefs.putInt(context, "defaultCompator", which);
			fileAdapter.refresh();
		}
	}

	/**
	 * Sets up the neutral button of the sort dialog: its label becomes reset for folders with
	 * their own order, and it gains a long press.
	 */
	class SortDialogShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		private final int order;
		private final String path;
		private final int def;
		SortDialogShowListener(AlertDialog dialog, int order, String path, int def) {
			this.dialog = dialog;
			this.order = order;
			this.path = path;
			this.def = def;
		}
		@Override
		public void onShow(DialogInterface dialog) {
			// The button is looked up only once the dialog is shown, because it does not exist
			// earlier.
			Button resetButton = this.dialog.a(AlertDialog.BUTTON_NEUTRAL);
			if (order >= 0)
				resetButton.setText(R.string.search_reset);
			resetButton.setOnClickListener(new ResetClickListener(order, path, def, this.dialog));
			resetButton.setOnLongClickListener(new ResetLongClickListener(this.dialog));
		}

        /**
         * Deletes one folder's entry and writes the text back only when that entry passes the
         * check, so otherwise nothing is written.
         */
        private void removeSortOrder(String folder) {
            String compatorData = Prefs.getString(context, "customCompator", "{}");
            org.d.c_2 json = new org.d.c_2(compatorData);
            if (json.g(folder)) {
	            json.k(folder);
		        Prefs.putString(context, "customCompator", json.toString());
            }
        }

		/**
		 * For a folder with its own order it removes that order; otherwise it turns the choice
		 * just made into this folder's own order and restores the previous global default.
		 */
		class ResetClickListener implements View.OnClickListener {
			private final int order;
			private final String path;
			private final AlertDialog dialog;
			private final int def;
			ResetClickListener(int order, String path, int def, AlertDialog dialog) {
				this.order = order;
				this.path = path;
				this.dialog = dialog;
				this.def = def;
			}
			@Override
			public void onClick(View v) {
				if (order >= 0) {
					try {
						removeSortOrder(path);
						fileAdapter.refresh();
					} catch (Exception e) {}
				} else {
					// Example: default 0, the user taps order 2, so defaultCompator becomes 2;
					// pressing only here then saves 2 for this folder and puts the default back to
					// 0.
					try {
						setCustomOrder(path, Prefs.getInt(context, "defaultCompator", 0));
						Prefs.putInt(context, "defaultCompator", def);
					} catch (Exception e) {}
				}
				dialog.cancel();
			}
		}

		/**
		 * Long-pressing the neutral button lists the folders that have their own order and closes
		 * the sort dialog; a failure leaves the long press unconsumed.
		 */
		class ResetLongClickListener implements OnLongClickListener {
			private final AlertDialog dialog;
			ResetLongClickListener(AlertDialog dialog) {
				this.dialog = dialog;
			}
			@Override
			public boolean onLongClick(View v) {
				try {
					showCustomOrderDialog();
					dialog.cancel();
					return true;
				} catch (Exception e) {}
				return false;
			}
		}

		/**
		 * Copies every key of the stored orders into an array for the list; with no entries it
		 * only shows not-found.
		 */
		private void showCustomOrderDialog() {
			String compatorData = Prefs.getString(context, "customCompator", "{}");
			org.d.c_2 json = new org.d.c_2(compatorData);
			if (json.d() != 0) {
				String[] favorites = new String[json.d()];
				Iterator<String> keys = json.a();
				for (int i = 0; keys.hasNext(); i++)
					favorites[i] = keys.next();
				new AlertDialog.Builder(context).a(favorites, new FileOpenListener(favorites)).a(R.string.close_cur, null).b().show();
			} else {
				Toaster.showMessage(context, R.string.not_found);
				return;
			}
		}
	}

	/**
	 * Opens the clipboard entry picked in the paste dialog.
	 */
	class FileChoiceListener implements DialogInterface.OnClickListener {
		private final String[] files;
		FileChoiceListener(String[] files) {
			this.files = files;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			fileAdapter.navigateTo(new File(files[which]));
			dialog.cancel();
		}
	}

	/**
	 * Neutral button of the clipboard list: empties the clipboard and closes the list.
	 */
	class CancelCopyListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			clearClipboard();
			dialog.cancel();
		}
	}

	/**
	 * Runs after the paste confirmation: if any target already exists it asks for a conflict mode
	 * first, otherwise it starts the copy at once.
	 */
	class PasteRunnable implements Runnable {
		private final List files;
		private final String currentPath;
		private final CopyTask task;
		private final String rootPath;
		private final boolean keepOpen;
		PasteRunnable(List files, String currentPath, String rootPath, CopyTask task, boolean keepOpen) {
			this.files = files;
			this.currentPath = currentPath;
			this.rootPath = rootPath;
			this.task = task;
			this.keepOpen = keepOpen;
		}
		@Override
		public void run() {
			File[] fileArray = (File[]) files.toArray(new File[files.size()]);
			// A one-element array so the choice listener can change the mode that the confirm
			// listener reads later; it starts at 2 when overwrite_apk is set and 0 otherwise.
			final int[] mode = {Prefs.getBoolean(context, "overwrite_apk", false) ? 2 : 0};
			// rootPath is the clipboard's source folder, so relative paths match those the copy
			// task builds.
			if (hasExistingFiles(currentPath, fileArray, rootPath.length())) {
				final AlertDialog dialog = new AlertDialog.Builder(context).a(R.array.copy_variants, mode[0], new CopyModeListener(mode)).a(R.string.ok, new PasteConfirmListener(task, mode, fileArray, keepOpen)).b(R.string.cancel, null).a(R.string.if_exists).b();
				dialog.show();
			} else {
				// The clipboard is cleared only after the task was accepted, so a rejected start
				// leaves it for another try.
				task.setConflictMode(mode[0]);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileArray);
					if (!keepOpen) clearClipboard();
				} catch (RejectedExecutionException e) {
					Toaster.showMessage(context, R.string.error_try_again);
				}
			}
		}
		/**
		 * Stores the radio choice in the shared mode cell as it changes.
		 */
		class CopyModeListener implements DialogInterface.OnClickListener {
			private final int[] mode;
			CopyModeListener(int[] mode) {
				this.mode = mode;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mode[0] = which;
			}
		}
		/**
		 * Starts the copy with whatever mode was chosen last; if the executor rejects it, the
		 * clipboard is kept and the user is asked to try again.
		 */
		class PasteConfirmListener implements DialogInterface.OnClickListener {
			private final CopyTask task;
			private final boolean keepOpen;
			private final int[] mode;
			private final File[] files;
			PasteConfirmListener(CopyTask task, int[] mode, File[] files, boolean keepOpen) {
				this.task = task;
				this.mode = mode;
				this.files = files;
				this.keepOpen = keepOpen;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				task.setConflictMode(mode[0]);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
					if (!keepOpen) clearClipboard();
				} catch (RejectedExecutionException e) {
					Toaster.showMessage(context, R.string.error_try_again);
				}
			}
		}
	}

	/**
	 * Handles the popup menu items; path is the current folder, filePath its project root or null,
	 * and isProject whether that root is the open project.
	 */
	class MenuActionListener implements PopupMenuHelper.OnMenuActionListener {
		private final String path;
		private final boolean isProject;
		private final String filePath;
		MenuActionListener(String path, boolean isProject, String filePath) {
			this.path = path;
			this.isProject = isProject;
			this.filePath = filePath;
		}
		@Override
		public void onMenuAction(Context context, int id) {
			switch (id) {
				case R.id.sort:
					showSortDialog(path);
					break;
				case R.id.filter:
					fileAdapter.showNameFilterDialog();
					break;
				case R.id.translate:
					try {
						Intent intent = new Intent(context, Class.forName("ru.solranor.apktool.TranslateActivity"));
						intent.putExtra("data", filePath);
						intent.putExtra("smali", false);
						context.startActivity(intent);
					} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
					break;
				case R.id.translate_smali:
					try {
						Intent smaliIntent = new Intent(context, Class.forName("ru.solranor.apktool.TranslateActivity"));
						smaliIntent.putExtra("data", filePath);
						smaliIntent.putExtra("smali", true);
						context.startActivity(smaliIntent);
					} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
					break;
				case R.id.colors:
					try {
						Intent intent = new Intent(context, Class.forName("ru.solranor.apktool.ColorsEditor"));
						intent.putExtra("data", filePath);
						context.startActivity(intent);
					} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
					break;
				case R.id.refresh_res:
					String[] refreshOptions = context.getResources().getStringArray(R.array.refresh_res);
					// Two flags, one per list entry in the refresh dialog; the first asks to
					// refresh resources, the second the manifest.
					final boolean[] options = new boolean[]{false, false};
					// The OK button only exists after showing, so the show listener stores it here
					// for the choice listener.
					final Button[] okButton = new Button[1];
					final AlertDialog dialog1 = new AlertDialog.Builder(context).a(R.string.refresh_res).a(refreshOptions, (boolean[]) null, new MultiChoiceListener(options, okButton)).a(R.string.ok, new RefreshConfirmListener(options, filePath)).b(R.string.cancel, null).b();
					// OK starts disabled and MultiChoiceListener enables it while at least one
					// entry is checked.
					dialog1.setOnShowListener(new RefreshDialogShowListener(okButton, dialog1));
					dialog1.show();
					break;
				case R.id.mpatcher:
					// Sends the project root to the other app as a URI with read and write grants
					// and also as a plain path extra.
					Uri fileUri = FileActions.getFileUri(context, new File(filePath));
					Intent patchIntent = new Intent("android.intent.action.VIEW");
					patchIntent.addCategory("android.intent.category.DEFAULT");
					patchIntent.setPackage("com.example.sheller");
					patchIntent.setDataAndType(fileUri, "application/com.example.sheller-patch");
					patchIntent.putExtra("realPath", filePath);
					patchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | 0x10000000);
					context.startActivity(patchIntent);
					break;
				case R.id.recent_files:
					recentFiles.showDialog();
					break;
				case R.id.search_res:
					searchTool.open();
					break;
				case R.id.make_home:
					// Tab 0 stores its home under home_dir, tab 1 under home_dir_1, tab 2 under
					// home_dir_2 and so on.
					String keySuffix = tabIndex > 0 ? "_" + tabIndex : "";
					String homeDirKey = "home_dir" + keySuffix;
					Prefs.putString(context, homeDirKey, path);
					Toaster.showText(context, context.getString(R.string.success));
					// App shortcuts are published only on API 25 and up; errors there are ignored
					// so the home change still counts.
					if (android.os.Build.VERSION.SDK_INT >= 25) {
						try {
							new ShortcutPublisher(context).publishShortcuts();
						} catch (Exception e) {}
					}
					break;
				case R.id.main_project:
					// An empty string closes the open project; otherwise the project root of the
					// current folder becomes the project.
					Prefs.setProjectDir(this.isProject ? "" : filePath, context);
					break;
				case R.id.set_as_output_directory:
					Prefs.setOutputDirectory(path, context);
					Toaster.showText(context, context.getString(R.string.success));
					break;
				case R.id.bookmark_add:
					if (bookmarks.addBookmark(path))
						Toaster.showMessage(context, R.string.success);
					else Toaster.showMessage(context, R.string.error);
					// Rebuilding the buttons updates the bookmark icon and the enabled state of
					// the bookmark button.
					setSelectionMode(selectionMode);
					break;
				case R.id.bookmark_remove:
					if (bookmarks.removeBookmark(path))
						Toaster.showMessage(context, R.string.success);
					else Toaster.showMessage(context, R.string.error);
					setSelectionMode(selectionMode);
					break;
				// Starts the detection service, then sends the user to accessibility settings when
				// it is not enabled; if that check or launch throws, it shows an error and sends
				// the stop action.
				case R.id.act_list:
					try {
						Intent i1 = new Intent(context, Class.forName("ru.solranor.apktool.service.ActivityDetectingService"));
						i1.setAction("com.example.apktool.AccessibilityService.START");
						context.startService(i1);
					} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
					try {
						boolean enabled = false;
						try {
							enabled = ApkUtils.isAccessibilityServiceEnabled(context, Class.forName("ru.solranor.apktool.service.ActivityDetectingService"));
						} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
						if (!enabled) {
							Toaster.showMessage(context, R.string.accessibility_service_toast);
							Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
					} catch (Exception e) {
						Toaster.showMessage(context, R.string.error);
						try {
							Intent i2 = new Intent(context, Class.forName("ru.solranor.apktool.service.ActivityDetectingService"));
							i2.setAction("com.example.apktool.AccessibilityService.STOP");
							context.startService(i2);
						} catch (ClassNotFoundException e2) {throw new NoClassDefFoundError(e2.getMessage());}
					}
					break;
			}
		}

		/**
		 * Mirrors each check into the shared flags and keeps OK enabled only while at least one is
		 * set.
		 */
		class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
			private final boolean[] options;
			private final Button[] button;
			MultiChoiceListener(boolean[] options, Button[] button) {
				this.options = options;
				this.button = button;
			}
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				options[which] = isChecked;
				if (!options[0] && !options[1])
					button[0].setEnabled(false);
				else button[0].setEnabled(true);
			}
		}

		/**
		 * Runs a file task on the project root with the two chosen refresh flags; the guard
		 * repeats the button rule in case OK was pressed with neither flag set.
		 */
		class RefreshConfirmListener implements DialogInterface.OnClickListener {
			private final boolean[] options;
			private final String filePath;
			RefreshConfirmListener(boolean[] options, String filePath) {
				this.options = options;
				this.filePath = filePath;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (options[0] || options[1]) {
                                       FileOpTask t = new FileOpTask(context);
                                       t.setRefreshResources(options[0]);
                                       t.setRefreshManifest(options[1]);
                                       try { t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{new File(filePath)});
				       } catch (RejectedExecutionException e) { Toaster.showMessage(context, R.string.error_try_again); }
				}
			}
		}

		/**
		 * Grabs the positive button once the dialog shows and disables it, since nothing is
		 * checked at first.
		 */
		class RefreshDialogShowListener implements DialogInterface.OnShowListener {
			private final Button[] button;
			private final AlertDialog dialog;
			RefreshDialogShowListener(Button[] button, AlertDialog dialog) {
				this.button = button;
				this.dialog = dialog;
			}
			@Override
			public void onShow(DialogInterface dialogInterface) {
				button[0] = this.dialog.a(AlertDialog.BUTTON_POSITIVE);
				button[0].setEnabled(false);
			}
		}
	}

	/**
	 * Menu item 1001: opens the same go-to dialog as a long press on the path bar.
	 */
	class OpenPathListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			fileAdapter.showGoToDialog();
			return true;
		}
	}

	/**
	 * Keeps the output folder as it was when the menu was built, so a later change is picked up
	 * only on the next open.
	 */
	class OutputDirListener implements MenuItem.OnMenuItemClickListener {
		private final String buildDir;
		OutputDirListener(String buildDir) {
			this.buildDir = buildDir;
		}
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			File targetDir = new File(buildDir);
			fileAdapter.navigateTo(targetDir);
			return true;
		}
	}

	/**
	 * Shared by every storage-root item; the item id picks the root.
	 */
	class InternalStorageListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			// Id 1112 selects storageRoots[1]; the array is the one read when the menu was last
			// built.
			File storageRoot = new File(storageRoots[menuItem.getItemId() - 1111]);
			fileAdapter.navigateTo(storageRoot);
			return true;
		}
	}

	/**
	 * Always opens the file-system root.
	 */
	class RootDirListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			fileAdapter.navigateTo(new File("/"));
			return true;
		}
	}
}
