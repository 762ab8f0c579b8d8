/*
 * Lists one directory at a time in a ListView for a files tab and keeps that tab's selection, name
 * filter, scroll positions and apktool project entry. onFileChosen fills items: it lists the
 * folder through the hidden-file and name filters, adds a parent entry and a project entry, sorts,
 * resets the selection and refreshes the rows. Most actions end in it, directly or through clear.
 * Selection lives in selected and selectionMode, and the toggles plus notifyDataSetChanged keep
 * the toolbar and rows in step. Scrolling is deferred: a one-shot CustomListView listener runs
 * after the next data change to restore an offset or reach a path.
 */
package ru.solranor.apktoom.fragment.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.util.MountEntry;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.ShortcutHelper;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.view.CustomListView;
import ru.solranor.apktoom.R;

/**
 * The file list of a files tab. The FileBrowser members are named against what they do here:
 * clear reloads, onFileChosen opens a folder, and isEmpty tells whether all selected files are
 * svg. isEmpty also answers the Adapter's isEmpty, so the list must get no empty view.
 */
public class FileCollector extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FileBrowser {

	private CustomListView listView;
	private FilesPagerFragment fragment;
	private FilesView callback;
	private File currentDir;
	/**
	 * Maps a directory's absolute path to the first visible list position saved when leaving or
	 * reloading it.
	 */
	private Map<String, java.lang.Integer> scrollPositions;
	private List<ListItem> items;
	/**
	 * Absolute paths of the selected entries. While this is non-empty, selectionMode is on.
	 */
	private List<String> selected;
	/**
	 * Paths reported by isPending. Each directory load empties this list, so entries must be
	 * queued after the load that shows them.
	 */
	private List<String> pendingPaths;
	/**
	 * Storage volume paths. A listing at one of these gets no parent entry, and goUp stops there.
	 */
	private String[] storageRoots;
	private java.io.FilenameFilter hiddenFilter;
	private TextView pathView;
	private FilterState nameFilter;
	/**
	 * Counts from the last listing, shown by getInfoText.
	 */
	private int folderCount = 0;
	private int fileCount = 0;
	/**
	 * While non-zero, clearSelection leaves the selected paths in place and only ends selection
	 * mode.
	 */
	private int keepSelected;
	/**
	 * Suffix for the per-tab bundle and preference keys. Pane 0 uses the bare key.
	 */
	private int paneIndex;
	/**
	 * Project entry of the last listing. It is kept while browsing inside that project's folder.
	 */
	private ProjectCompileItem projectEntry;
	private boolean selectionMode;
	/**
	 * Guards the fallback in onFileChosen so that a failure while opening external storage does
	 * not retry forever.
	 */
	private boolean hasFailed;
	/**
	 * Directory opened last. The next listing passes true to the FileItem whose path equals it,
	 * for example the folder just left after going up.
	 */
	private String lastPath = "";
	private final File externalStorage = Environment.getExternalStorageDirectory();
	private ImageView pasteButton;
	private FileBrowser self = this;

	public FileCollector(FilesPagerFragment fragment, TextView pathView, FilesView callback) {
		this.fragment = fragment;
		this.pathView = pathView;
		this.callback = callback;
		hiddenFilter = new HiddenFileFilter();
		pasteButton = null;
		storageRoots = FileUtils.getStorageVolumePaths(fragment.getContext());
		scrollPositions = new HashMap<>();
		items = new ArrayList<>();
		selected = new ArrayList<>();
		selectionMode = false;
		keepSelected = 0;
		paneIndex = 0;
		pendingPaths = new ArrayList<>();
		hasFailed = false;
		nameFilter = new FilterState();
	}

	// sort order saved for this directory, or the default one
	private int getSortOrder(String filePath) throws org.json.JSONException {
		// customCompator is a JSON object from directory path to sort mode. For example,
		// {"/sdcard/x":2} gives 2 for /sdcard/x and the defaultCompator preference, or 0, for any
		// other directory.
		String compList = AppSettings.getPrefString(fragment.getActivity(), "customCompator", "{}");
		org.json.JSONObject cJson = new org.json.JSONObject(compList);
		int sort = cJson.has(filePath) ? cJson.getInt(filePath) : AppSettings.getPrefInt(fragment.getActivity(), "defaultCompator", 0);
		return sort;
	}

	public String getInfoText(Context context) {
		// Counts come from the last onFileChosen. In selection mode the size of the selection is
		// appended.
		String text = context.getString(R.string.foldersc) + " " + folderCount + ", " + context.getString(R.string.filesc) + " " + fileCount;
		return isSelectionMode() ? text + ", " + context.getString(R.string.selected) + " " + selected.size() : text;
	}

	@Override
	public void clear() {
		// Saving first lets the reload return to the same scroll position, because onFileChosen
		// reads scrollPositions for the directory it opens.
		saveScrollPosition(currentDir.getAbsolutePath());
		onFileChosen(currentDir);
	}

	public void refresh() {
		clear();
	}

	public void openDir(File dir) {
		onFileChosen(dir);
	}

	public void setTabIndex(int index) {
		paneIndex = index;
	}

	public void saveState(Bundle outState) {
		if (currentDir == null || outState == null) return;
		// Uses the same key that restoreState reads: CUR_DIR_PATH for pane 0 and CUR_DIR_PATH_2
		// for pane 2.
		outState.putString("CUR_DIR_PATH" + (paneIndex > 0 ? "_" + paneIndex : ""), currentDir.getAbsolutePath());
	}

	public void setPasteButton(ImageView button) {
		pasteButton = button;
	}

	public void setListView(ListView listView) {
		// The cast requires a CustomListView, because the scroll listeners are installed through
		// its setHandleDataChangedListener.
		this.listView = (CustomListView) listView;
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onFileChosen(File dir) {
		// A null argument reloads the directory already shown.
		if (dir == null) {
			dir = currentDir;
		}
		// A file opens its parent and marks the file. The queue must happen after that call,
		// because onFileChosen clears pendingPaths.
		if (dir.isFile()) {
			// The parent's load installs a scroll-restore listener, and the scrollToPath call
			// below replaces it, so the list lands on the file itself.
			onFileChosen(dir.getParentFile());
			queuePaths(dir.getAbsolutePath());
			scrollToPath(dir.getAbsolutePath());
			return;
		}
		try {
			try {
				// A failure here, such as malformed JSON in the preference, is ignored, and
				// FileSorter keeps its previous mode.
				int sort = getSortOrder(dir.getAbsolutePath());
				FileSorter.setSortMode(sort);
			} catch (Exception ex) {}
			if (!pendingPaths.isEmpty()) pendingPaths.clear();
			currentDir = dir;
			ProjectCompileItem prj = projectEntry;
			// The project entry survives only while the new directory is inside its project.
			if (prj != null && !prj.isInsideProject(currentDir)) prj = null;
			pathView.setText(currentDir.getAbsolutePath());
			items.clear();
			Context ctx = fragment.getActivity();
			// With no storage roots known, no parent entry is added anywhere.
			if (storageRoots != null) {
				// no parent folder entry at the file system root or a storage root
				boolean isRoot = currentDir.getAbsolutePath().equals("/");
				for (int i = 0; i < storageRoots.length; i++) {
					if (currentDir.getAbsolutePath().equals(storageRoots[i])) {
						isRoot = true;
					}
				}
				if (!isRoot) {
					items.add(new ParentFolderItem(currentDir));
				}
			}
			folderCount = 0;
			fileCount = 0;
			File[] files = currentDir.listFiles(hiddenFilter);
			// unreadable directory outside the storage roots: list it another way
			if (files == null && !FileUtils.isUnderAnyPath(storageRoots, currentDir)) {
				// MountEntry supplies the directories for such a path, with hidden ones controlled
				// by the same preference as the filter.
				files = MountEntry.getMountedDirs(fragment.getActivity(), dir.getAbsolutePath(), showHiddenFiles());
			}
			// Non-null only when the stored filter belongs to this exact path. Opening another
			// directory therefore gets null here, and the filter is dropped when it is stored
			// again below.
			String fltr = nameFilter.getFilterFor(currentDir.getAbsolutePath());
			if (files == null || files.length <= 0) {
				// empty listing: still offer the app's own data folders
				String pkg;
				// The package name is matched the same way as file names: lowercased unless the
				// filter is case-sensitive, because the filter itself is lowercased in that case.
				if (nameFilter.isCaseSensitive()) {
					pkg = ctx.getPackageName();
				} else {
					pkg = ctx.getPackageName().toLowerCase();
				}
				boolean show = fltr == null;
				// A filter matches either as a plain substring or as a glob turned into a regex.
				// An empty filter matches everything, because indexOf("") is 0.
				if (fltr != null && (pkg.indexOf(fltr) != -1 || pkg.matches(Toaster.globToRegex(fltr)))) {
					show = true;
				}
				if (show) {
					for (int r = 0; r < storageRoots.length; r++) {
						// Android/data can list as empty to the app, so the app's own folder under
						// it is added by hand for every storage root, with the case of the path
						// ignored.
						if (currentDir.getAbsolutePath().equalsIgnoreCase(storageRoots[r] + "/Android/data")) {
							File dataDir = new File(storageRoots[r] + "/Android/data/" + ctx.getPackageName());
							items.add(new FileItem(dataDir, ctx, lastPath.equals(dataDir.getAbsolutePath())));
							folderCount = folderCount + 1;
						}
					}
					// The same is done for /data/user/0 and the app's own folder under it.
					if (currentDir.getAbsolutePath().equalsIgnoreCase("/data/user/0")) {
						File dataUserDir = new File("/data/user/0/" + ctx.getPackageName());
						items.add(new FileItem(dataUserDir, ctx, lastPath.equals(dataUserDir.getAbsolutePath())));
						folderCount = folderCount + 1;
					}
				}
			} else {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// Entries that are neither files nor directories are skipped and counted
					// nowhere.
					if (file.isFile() || file.isDirectory()) {
						boolean show = fltr == null;
						if (fltr != null) {
							String s;
							if (nameFilter.isCaseSensitive()) {
								s = file.getName();
							} else {
								s = file.getName().toLowerCase();
							}
							if (s.indexOf(fltr) != -1 || s.matches(Toaster.globToRegex(fltr))) {
								show = true;
							}
						}
						if (show) {
							if (file.isDirectory()) folderCount = folderCount + 1;
							else fileCount = fileCount + 1;
							items.add(new FileItem(file, ctx, lastPath.equals(file.getAbsolutePath())));
							// A visible apktool.json or apktool.yml in a writable directory makes
							// that directory a project. This entry replaces any project entry
							// carried over from above.
							if (file.isFile() && (file.getName().equals("apktool.json") || file.getName().equals("apktool.yml")) && dir.canWrite())
								prj = new ProjectCompileItem(dir);
						}
					}
				}
			}
			nameFilter.setPath(currentDir.getAbsolutePath());
			// Stores fltr, which is lowercased when case-insensitive, so getRawFilterFor later
			// returns that form. A null fltr clears the filter.
			nameFilter.setFilterText(fltr);
			if (prj != null) items.add(prj);
			projectEntry = prj;
			// Sorting uses ListItem's own ordering, after FileSorter has been set for this
			// directory.
			Collections.sort(items);
			// A reload always ends selection mode. Both calls notify the list, which also prunes
			// vanished entries.
			clearSelection();
			applySettings();
			// whether to remember path
			if (AppSettings.getPrefBoolean(ctx, "remember_path", false)) {
				// Stored under home_dir or home_dir_N per pane, which is presumably where
				// AppSettings.getHomeDir reads the start folder. Shortcuts are refreshed only on
				// API 25 and up, and any error there is ignored.
				AppSettings.setPrefString(ctx, "home_dir" + (paneIndex > 0 ? "_" + paneIndex : ""), currentDir.getAbsolutePath());
				if (Build.VERSION.SDK_INT >= 25) {
					try {
						new ShortcutHelper(ctx).refreshShortcuts();
					} catch (Exception ex) {}
				}
			}
			// Reaching this line means the load worked, so a later failure may fall back again.
			hasFailed = false;
			// Without a list view, items are filled but no title, scroll or notification happens.
			if (listView == null) return;
			int position = 0;
			if (!scrollPositions.isEmpty() && scrollPositions.containsKey(currentDir.getAbsolutePath())) {
				position = scrollPositions.get(currentDir.getAbsolutePath());
				// A saved position past the new item count, for example 40 after files were
				// deleted leaving 12 rows, falls back to the top.
				if (position >= items.size()) {
					position = 0;
				}
			}
			// The root "/" has an empty name, so its full path becomes the title instead.
			if (currentDir.getName().isEmpty()) callback.setTitle(currentDir.getAbsolutePath());
			else callback.setTitle(currentDir.getName());
			// The restore runs once, after the notifyDataSetChanged below has let the list lay out
			// the new rows.
			listView.setHandleDataChangedListener(new ScrollRestoreListener(position));
			lastPath = dir.getAbsolutePath();
			notifyDataSetChanged();
		} catch (Exception ex) {
			try {
				Toaster.showText(fragment.getActivity(), fragment.getActivity().getString(R.string.failed_open, dir.getAbsolutePath()));
			} catch (Exception e) {}
			// One retry with external storage. If that also fails, hasFailed is already true and
			// the recursion stops.
			if (!hasFailed) {
				hasFailed = true;
				onFileChosen(externalStorage);
			}
		}		
	}
	
	@Override
	public void queuePathList(List<String> paths) {
		// Paths are appended as given. Duplicates and null entries are not filtered out.
		if (paths == null || paths.isEmpty()) return;
		for (String path : paths) {
			pendingPaths.add(path);
		}
	}

	@Override
	public void queuePaths(String... paths) {
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				String path = paths[i];
				pendingPaths.add(path);
			}
		}
	}

	@Override
	public void toggleSelectAll(boolean selection) {
		// With false, the list is emptied first, so toggling every item selects all of them. With
		// true, each item flips, which inverts the current selection.
		if (!selection) {
			selected.clear();
		}
		for (int si = 0; si < items.size(); si++) {
			ListItem item = items.get(si);
			// Items with a null path, such as synthetic entries, are skipped by
			// toggleSelectionQuietly. The quiet form lets the toolbar and list refresh once at the
			// end.
			toggleSelectionQuietly(item.getPath());
		}
		updateList();
		notifyDataSetChanged();
	}

	public void queueFiles(File... files) {
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				pendingPaths.add(file.getAbsolutePath());
			}
		}
	}

	@Override
	public boolean isPending(String path) {
		// Answers for the current listing only, since each load empties pendingPaths.
		return path != null ? pendingPaths.contains(path) : false;
	}

	@Override
	public FilesPagerFragment getFragment() {
		return fragment;
	}

	/**
	 * Priority: saved bundle path, then AppSettings.projectPath if it is a directory, then the home
	 * dir. A
	 * missing home dir becomes external storage.
	 */
	public void restoreState(Bundle outState) {
		// AppSettings decides the home directory from the pane index and storage roots.
		File homeDir = new File(AppSettings.getHomeDir(fragment.getActivity(), paneIndex, storageRoots));
		if (!homeDir.exists() || !homeDir.isDirectory()) {
			homeDir = externalStorage;
		}
		if (outState != null) {
			// The key matches the one written by saveState. A bundle without it opens the home
			// directory.
			String path = outState.getString("CUR_DIR_PATH" + (paneIndex > 0 ? "_" + paneIndex : ""), homeDir.getAbsolutePath());
			onFileChosen(new File(path));
			return;
		}
		File startupDir = new File(AppSettings.projectPath);
		if (startupDir.exists() && startupDir.isDirectory()) {
			onFileChosen(startupDir);
		} else {
			onFileChosen(homeDir);
		}
	}

	@Override
	public void scrollToPath(String path) {
		// The listener fires on the next data change, which the notify below triggers. It then
		// looks up the path in items.
		listView.setHandleDataChangedListener(new ScrollToPathListener(path));
		notifyDataSetChanged();
	}

	public void setRootPaths(String[] paths) {
		// The new roots take effect on the next load and in goUp.
		storageRoots = paths;
	}
	
	@Override
	public void saveScrollPosition(String path) {
		if (listView == null) return;
		// Drops the saved positions of deeper folders whose keys start with this path. Saving at
		// /a drops /a/b, so descending again later starts at the top.
		Iterator<Map.Entry<String,java.lang.Integer>> it = scrollPositions.entrySet().iterator();
		while (it.hasNext()) {
			String key = it.next().getKey();
			if (key.length() > path.length() && key.startsWith(path)) {
				it.remove();
			}
		}
		// Keyed by the directory path. A later load of that path scrolls back to this index.
		scrollPositions.put(path, new Integer(listView.getFirstVisiblePosition()));
	}

	public boolean showHiddenFiles() {
		// Reads the hide_files preference, true when unset. HiddenFileFilter lets dot-names
		// through when this returns true.
		return AppSettings.getPrefBoolean(fragment.getActivity(), "hide_files", true);
	}

	public void showPathDialog() {
		FragmentActivity ctx = fragment.getActivity();
		View root = LayoutInflater.from(ctx).inflate(R.layout.rename_one, null);
		EditText edit = root.findViewById(R.id.renameoneEditText1);
		edit.setSingleLine(true);
		edit.setText(currentDir.getAbsolutePath());
		edit.setHint(R.string.enter_path);
		TextView view = root.findViewById(R.id.renameoneTextView1);
		// Tapping the shown path inserts it into the field, and a long press copies it to the
		// clipboard.
		Toaster.setFormattedText(view, currentDir.getAbsolutePath());
		view.setOnClickListener(new PathClickListener(edit));
		view.setOnLongClickListener(new PathLongClickListener(ctx));
		// The paste button gets a null listener here and its real one in DialogShowListener,
		// because buttons can be reached only after show and a View listener set that way keeps
		// the dialog open.
		AlertDialog dialog = new AlertDialog.Builder(ctx).setView(root).setTitle(R.string.enter_path).setPositiveButton(R.string.go_to, new GoToPathListener(edit)).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null).setNeutralButton(R.string.paste, (DialogInterface.OnClickListener)null).create();		
		dialog.getWindow().setSoftInputMode(4);
		dialog.setOnShowListener(new DialogShowListener(dialog, ctx, edit));
		dialog.show();
		// -1 is DialogInterface.BUTTON_POSITIVE, the Go-to button. The watcher disables it while
		// the typed path does not exist.
		Button goto_ = dialog.getButton(-1);
		edit.addTextChangedListener(new GoToPathTextWatcher(goto_));
	}

	@Override
	public void toggleSelection(String path) {
		if (path != null) {
			boolean contains = isSelected(path);
			// Deselecting the last path ends selection mode through clearSelection. Otherwise the
			// mode is turned on and the toolbar and rows refresh.
			if (contains) selected.remove(path);
			else selected.add(path);
			if (selected.isEmpty()) clearSelection();
			else {
				selectionMode = true;
				updateList();
				notifyDataSetChanged();
			}
		}
	}

	public void showAddDialog() {
		FragmentActivity ctx = fragment.getActivity();
		View root = LayoutInflater.from(ctx).inflate(R.layout.rename_one, null);
		View view = root.findViewById(R.id.renameoneTextView1);
		view.setVisibility(View.GONE);
		EditText field = root.findViewById(R.id.renameoneEditText1);
		field.setSingleLine(true);
		field.setHint(R.string.name);
		// The positive button creates a folder and the negative button creates a file, both named
		// from the field inside the current directory.
		AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.madd).setView(root).setPositiveButton(R.string.dir, new CreateFolderListener(field)).setNegativeButton(R.string.file, new CreateFileListener(field)).setNeutralButton(R.string.cancel, (DialogInterface.OnClickListener)null).create();
		dialog.getWindow().setSoftInputMode(4);
		dialog.setOnShowListener(new FocusOnShowListener(field));
		dialog.show();
		// -1 and -2 are BUTTON_POSITIVE and BUTTON_NEGATIVE, available only after show.
		Button createFolder = dialog.getButton(-1);
		Button createFile = dialog.getButton(-2);
		field.addTextChangedListener(new NewNameTextWatcher(createFolder, createFile));
		// The field starts empty and the watcher runs only on edits, so both buttons are disabled
		// by hand.
		createFolder.setEnabled(false);
		createFile.setEnabled(false);
	}

	public void toggleSelectionQuietly(String path) {
		// Same toggle as toggleSelection without the toolbar update or notify, for callers that
		// change many paths and refresh once.
		if (path != null) {
			boolean contains = isSelected(path);
			if (contains) selected.remove(path);
			else selected.add(path);
			if (selected.isEmpty()) clearSelection();
			else {
				selectionMode = true;
			}
		}
	}

	public void showFilterDialog() {
		// Prefills the dialog only with a filter that belongs to the directory shown.
		String filter0 = nameFilter.getRawFilterFor(currentDir.getAbsolutePath());
		FragmentActivity ctx = fragment.getActivity();
		View root = LayoutInflater.from(ctx).inflate(R.layout.name_filter, null);
		EditText edit = root.findViewById(R.id.namefilterEditText1);
		if (filter0 != null) {
			edit.setText(filter0);
		}
		CheckBox cs = root.findViewById(R.id.namefilterCheckBox1);
		cs.setChecked(nameFilter.isCaseSensitive());
		AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.name_filter).setView(root).setPositiveButton(R.string.ok, new FilterOkListener(edit, cs)).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null).setNeutralButton(R.string.search_reset, (DialogInterface.OnClickListener)null).create();		
		dialog.getWindow().setSoftInputMode(4);
		dialog.setOnShowListener(new FilterDialogShowListener(edit, dialog, filter0));
		dialog.show();
	}

	@Override
	public void selectRange(String path) {
		// Outside selection mode, a range click is a plain toggle.
		if (isSelectionMode()) {
			// index of the clicked item
			int position = -1;
			for (int si = 0; si < items.size(); si++) {
				ListItem item = items.get(si);
				String itemPath = item.getPath();
				if (itemPath != null && itemPath.equals(path)) {
					position = si;
					break;
				}
			}
			if (position >= 0) {
				// last selected item before the clicked one
				int before = -1;
				for (int si = 0; si < items.size(); si++) {
					ListItem item = items.get(si);
					String itemPath = item.getPath();
					if (isSelected(itemPath)) {
						if (si >= position) {
							// Example with only row 8 selected and row 4 clicked: rows 4 to 7 are
							// toggled on, and position moves to 8.
							if (before < 0) {
								// nothing selected before: select up to the next selected item
								for (; position < si; position++) {
									toggleSelectionQuietly(items.get(position).getPath());
								}
							}
							break;
						}
						before = si;
					}
				}
				// A position found in the branch above is paired with before still at -1, so this
				// block is skipped for that case.
				if (position >= 0 && before >= 0) {
					// select from the last selected item up to the clicked one
					while (position > before) {
						before++;
						toggleSelectionQuietly(items.get(before).getPath());
					}
				}
				// The quiet toggles above made no refresh, so the toolbar and rows update once
				// here.
				updateList();
				notifyDataSetChanged();
			}
		} else {
			toggleSelection(path);
		}
	}

	@Override
	public File getProjectFile() {
		// Null when the current listing is not inside a detected project.
		return projectEntry == null ? null : projectEntry.getFile();
	}

	@Override
	public boolean isSelected(String path) {
		return path == null ? false : selected.contains(path);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		// An index past the end returns null instead of throwing.
		return pos > items.size() - 1 ? null : items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is the item's hashCode, and 0 past the end.
		return pos > items.size() - 1 ? 0 : items.get(pos).hashCode();
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View convertView;
		ViewHolder holder;
		// A recycled row carries its ViewHolder in its tag, which saves the findViewById lookups.
		if (view != null) {
			convertView = view;
			holder = (ViewHolder) view.getTag();
		} else {
			convertView = fragment.getLayoutInflater().inflate(R.layout.files_entry, parent, false);
			holder = new ViewHolder();
			holder.nameView = convertView.findViewById(R.id.name);
			holder.detailsView = convertView.findViewById(R.id.details);
			holder.icon = convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}
		holder.position = pos;
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP. Details are 4 sp smaller than names, so 16 gives
		// 12.
		holder.nameView.setTextSize(2, AppSettings.appFontSize);
		// Tags carry the row position, so a view can be found by a tag like f_name_3.
		holder.nameView.setTag("f_name_" + pos);
		holder.detailsView.setTextSize(2, AppSettings.appFontSize - 4);
		holder.detailsView.setTag("f_details_" + pos);
		holder.icon.setTag("f_icon_" + pos);
		ListItem item = (ListItem)items.get(pos);
		item.bind(convertView, holder.icon, holder.nameView, holder.detailsView, this);
		// reset is called only after bind has used the highlighted state.
		if (item.isHighlighted()) item.reset();
		return convertView;
	}

	public void updateList() {
		if (callback != null) callback.updateToolbar(isSelectionMode());
	}

	public void updatePasteButton() {
		if (pasteButton != null) {
			// The paste button is hidden while nothing is stored under copy_file_path.
			String cp = AppSettings.getPrefString(fragment.getActivity(), "copy_file_path", null);
			if (cp == null) {
				pasteButton.setVisibility(View.GONE);
			} else {
				pasteButton.setVisibility(View.VISIBLE);
				// When the current directory cannot be modified, the button stays visible with the
				// disabled icon.
				if (FileUtils.canModifyFile(fragment.getActivity(), currentDir)) {
					if (AppSettings.lightTheme)
						pasteButton.setImageResource(R.drawable.ic_paste_light);
					else
						pasteButton.setImageResource(R.drawable.ic_paste_dark);
				} else {
					pasteButton.setImageResource(R.drawable.ic_paste_disable);
				}
			}
		}
	}

	public boolean goUp() {
		boolean result = false;
		// Back first leaves selection mode. Only without a selection does it move up a folder.
		if (selectionMode) {
			clearSelection();
			result = true;
		} else if (!currentDir.getAbsolutePath().equals("/")) {
			if (storageRoots != null) {
				for (int i = 0; i < storageRoots.length; i++) {
					if (currentDir.getAbsolutePath().equals(storageRoots[i])) {
						// Returns false at a storage root, so the caller handles back itself.
						return result;
					}
				}
			}
			// External storage is also treated as a top, so going up stops there.
			if (!currentDir.equals(externalStorage)) {
				onFileChosen(currentDir.getParentFile());
				result = true;
			}
		}
		return result;
	}

	@Override
	public List<String> getSelection() {
		// Returns the live list, so changes made by a caller also change the adapter's selection.
		return selected;
	}

	@Override
	public File[] getFiles() {
		// One File per selected path, in the order the paths were selected.
		File[] files = new File[selected.size()];
		for (int i = 0; i < selected.size(); i++) {
			files[i] = new File(selected.get(i));
		}
		return files;
	}

	@Override
	public boolean isAllApk() {
		// Returns false at the first path without .apk. An empty selection returns true.
		boolean res = false;
		for (int i = 0; i < selected.size(); i++) {
			res = selected.get(i).toLowerCase().endsWith(".apk");
			if (!res) return res;
		}
		return true;
	}

	@Override
	public boolean isAllDex() {
		boolean res = false;
		for (int i = 0; i < selected.size(); i++) {
			res = selected.get(i).toLowerCase().endsWith(".dex");
			if (!res) return res;
		}
		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		// Drops entries whose file no longer exists before the list redraws. pi is decremented so
		// that the entry shifted into the slot is not skipped.
		for (int pi = 0; pi < items.size(); pi++) {
			String path = items.get(pi).getPath();
			// Entries with a null path are kept. Added folders that do not exist, such as a
			// missing app data folder, are removed here.
			if (path != null && !(new File(path)).exists()) {
				items.remove(pi);
				pi--;
				// A vanished entry also leaves the selection.
				if (isSelected(path)) selected.remove(path);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public boolean isAllJar() {
		boolean res = false;
		for (int i = 0; i < selected.size(); i++) {
			res = selected.get(i).toLowerCase().endsWith(".jar");
			if (!res) return res;
		}
		return true;
	}

	/**
	 * In selection mode openFile is never called. Otherwise the item's own click handler runs only
	 * if openFile returns false, and openIn runs only if that handler also returns false.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		ListItem item = items.get(pos);
		// unbind runs before the click is dispatched, for both short and long clicks.
		item.unbind();
		if ((isSelectionMode() || !item.openFile(fragment)) && !item.select(v, this)) {
			item.openIn(this);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id){
		ListItem item = items.get(pos);
		item.unbind();
		// The result tells the ListView whether the long click was consumed.
		return item.longSelect(v, this);
	}

	@Override
	public boolean isAllXml() {
		boolean res = false;
		for (int i = 0; i < selected.size(); i++) {
			res = selected.get(i).toLowerCase().endsWith(".xml");
			if (!res) return res;
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		// The loop returns false at the first non-svg path, and an empty selection gives true.
		boolean res = false;
		for (int i = 0; i < selected.size(); i++) {
			res = selected.get(i).toLowerCase().endsWith(".svg");
			if (!res) return res;
		}
		return true;
	}

	@Override
	public boolean isAllPng() {
		boolean res = false;
		for (int i = 0; i < selected.size(); i++) {
			res = selected.get(i).toLowerCase().endsWith(".png");
			if (!res) return res;
		}
		return true;
	}

	@Override
	public boolean isAllImages() {
		boolean res = false;
		// A path counts as an image when it ends with a dot plus one of these extensions, with
		// case ignored.
		String[] imgext = {"gif", "png", "jpg", "jpeg", "bmp","webp"};
		for (int i = 0; i < selected.size(); i++) {
			boolean found = false;
			for (int j = 0; j < imgext.length; j++) {
				res = selected.get(i).toLowerCase().endsWith("." + imgext[j]);
				if (res) {
					found = true;
					break;
				}
			}
			if (found) continue;
			// The first path matching none of the extensions makes the result false. Every path
			// matching gives true, as does an empty selection.
			return res;
		}
		return true;
	}

	public void clearSelection() {
		selectionMode = false;
		// Selection mode always ends. The paths are cleared only while keepSelected is 0.
		if (keepSelected == 0) selected.clear();
		updateList();
		notifyDataSetChanged();
	}

	@Override
	public boolean isSelectionMode() {
		return selectionMode;
	}

	public void applySettings() {
		// Refreshes the toolbar, the paste button and the rows. It is called at the end of each
		// load.
		updateList();
		updatePasteButton();
		notifyDataSetChanged();
	}

	private class ViewHolder {
		public ImageView icon;
		public int position;
		public TextView detailsView;
		public TextView nameView;
	}

	/**
	 * Holds one name filter bound to a single directory path. It is set by the filter dialog and
	 * read back on each load.
	 */
	private class FilterState {
		private String path;
		private String filterText;
		private boolean caseSensitive = false;

		public void setPath(String newPath) {
			path = newPath;
		}

		public void setCaseSensitive(boolean state) {
			caseSensitive = state;
		}

		public boolean isCaseSensitive() {
			return caseSensitive;
		}

		public void setFilterText(String text) {
			filterText = text;
		}

		public String getFilterFor(String newPath) {
			// The filter applies only to the path it was set for. It is lowercased when
			// case-insensitive, to match the lowercased names it is compared with.
			if (path == null || newPath == null || filterText == null || !path.equals(newPath)) return null;
			return caseSensitive ? filterText : filterText.toLowerCase();
		}

		public String getRawFilterFor(String newPath) {
			// Unlike getFilterFor, this returns the text as stored, for prefilling the dialog.
			if (path == null || newPath == null || !path.equals(newPath)) return null;
			return filterText;
		}
	}

	class PathClickListener implements View.OnClickListener {

		private final EditText pathInput;

		PathClickListener(EditText pathInput) {
			this.pathInput = pathInput;
		}

		@Override
		public void onClick(View v) {
			// Inserts the current path into the field, presumably at the cursor.
			Toaster.insertText(pathInput, currentDir.getAbsolutePath());
		}
	}

	class PathLongClickListener implements View.OnLongClickListener {

		private final FragmentActivity activity;

		PathLongClickListener(FragmentActivity act) {
			activity = act;
		}

		@Override
		public boolean onLongClick(View v) {
			Toaster.copyToClipboard(activity, currentDir.getAbsolutePath());
			return true;
		}
	}

	class GoToPathListener implements DialogInterface.OnClickListener {

		private final EditText pathInput;

		GoToPathListener(EditText pathInput) {
			this.pathInput = pathInput;
		}

		@Override
		public void onClick(DialogInterface d, int which) {
			// A path to a file opens its parent and marks the file, through onFileChosen.
			File dir = new File(pathInput.getText().toString());
			onFileChosen(dir);
		}
	}

	class GoToPathTextWatcher implements android.text.TextWatcher {

		private final Button okButton;

		GoToPathTextWatcher(Button buttonOk) {
			okButton = buttonOk;
		}

		@Override
		public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {}

		@Override
		public void onTextChanged(CharSequence cs, int i, int i1, int i2) {}

		@Override
		public void afterTextChanged(android.text.Editable edit) {
			// Go to stays disabled for an empty field or a path that does not exist. It is updated
			// only on edits after the dialog shows.
			if (edit.length() == 0) {
				okButton.setEnabled(false);
				return;
			}
			File file = new File(edit.toString());
			if (!file.exists()) {
				okButton.setEnabled(false);
				return;
			}
			okButton.setEnabled(true);
		}
	}

	class DialogShowListener implements DialogInterface.OnShowListener {

		private final AlertDialog dialog;
		private final EditText pathInput;
		private final FragmentActivity activity;

		DialogShowListener(AlertDialog dialog, FragmentActivity activity, EditText pathInput) {
			this.dialog = dialog;
			this.activity = activity;
			this.pathInput = pathInput;
		}

		@Override
		public void onShow(DialogInterface d) {
			// Replacing the button's listener after show keeps the dialog open when Paste is
			// pressed.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new PasteClickListener(activity, pathInput));
			pathInput.requestFocus();
			pathInput.selectAll();
		}

		class PasteClickListener implements View.OnClickListener {

			private final EditText pathInput;
			private final FragmentActivity activity;

			PasteClickListener(FragmentActivity act, EditText input) {
				activity = act;
				pathInput = input;
			}

			@Override
			public void onClick(View v) {
				String text = Toaster.getClipboardText(activity);
				// Without clipboard text, the field is left alone and a toast is shown.
				if (text != null) Toaster.insertText(pathInput, text);
				else Toaster.showToast(activity, R.string.empty);
			}
		}
	}

	class CreateFolderListener implements DialogInterface.OnClickListener {

		private final EditText nameInput;

		CreateFolderListener(EditText edit) {
			nameInput = edit;
		}

		@Override
		public void onClick(DialogInterface d, int i) {
			File dir = new File(currentDir, nameInput.getText().toString());
			// mkdirs also creates missing parents, so a name like a/b makes both folders. Its
			// result is not checked.
			dir.mkdirs();
			clear();
			// Queued after clear, because onFileChosen clears pendingPaths.
			queueFiles(dir);
			scrollToPath(dir.getAbsolutePath());
		}
	}

	class CreateFileListener implements DialogInterface.OnClickListener {

		private final EditText nameInput;

		CreateFileListener(EditText edit) {
			nameInput = edit;
		}

		@Override
		public void onClick(DialogInterface d, int i) {
			File file = new File(currentDir, nameInput.getText().toString());
			try {
				// A failed creation is ignored. The reload then lists no such file, so the scroll
				// finds nothing.
				file.createNewFile();
			} catch (IOException ioe) {}
			// The same order as for folders: reload first, then queue and scroll.
			clear();
			queueFiles(file);
			scrollToPath(file.getAbsolutePath());
		}
	}

	class FocusOnShowListener implements DialogInterface.OnShowListener {

		private final EditText nameInput;

		FocusOnShowListener(EditText edit) {
			nameInput = edit;
		}

		@Override
		public void onShow(DialogInterface d) {
			nameInput.requestFocus();
		}
	}

	class NewNameTextWatcher implements android.text.TextWatcher {

		private final Button folderButton;
		private final Button fileButton;

		NewNameTextWatcher(Button folder, Button file) {
			folderButton = folder;
			fileButton = file;
		}

		@Override
		public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {}

		@Override
		public void onTextChanged(CharSequence cs, int i, int i1, int i2) {}

		@Override
		public void afterTextChanged(android.text.Editable edit) {
			// Both buttons stay off for an empty name or one that already exists in the current
			// directory.
			if (edit.length() == 0) {
				folderButton.setEnabled(false);
				fileButton.setEnabled(false);
				return;
			}
			File file = new File(currentDir, edit.toString());
			if (file.exists()) {
				folderButton.setEnabled(false);
				fileButton.setEnabled(false);
			} else {
				folderButton.setEnabled(true);
				fileButton.setEnabled(true);
			}
		}
	}

	class FilterOkListener implements DialogInterface.OnClickListener {

		private final CheckBox caseCheckBox;
		private final EditText filterInput;

		FilterOkListener(EditText input, CheckBox checkBox) {
			filterInput = input;
			caseCheckBox = checkBox;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The filter is bound to the current path, so the reload from clear picks it up in
			// onFileChosen. An empty text stores "", which matches every name.
			nameFilter.setFilterText(filterInput.getText().toString());
			nameFilter.setPath(currentDir.getAbsolutePath());
			nameFilter.setCaseSensitive(caseCheckBox.isChecked());
			dialog.dismiss();
			clear();
		}
	}

	class FilterDialogShowListener implements DialogInterface.OnShowListener {

		private final AlertDialog dialog;
		private final EditText filterInput;
		private final String currentFilter;

		FilterDialogShowListener(EditText edit, AlertDialog dialog, String filterText) {
			filterInput = edit;
			this.dialog = dialog;
			currentFilter = filterText;
		}

		@Override
		public void onShow(DialogInterface d) {
			filterInput.requestFocus();
			filterInput.selectAll();
			Button reset = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			// Reset is offered only when the current directory has a filter.
			reset.setEnabled(currentFilter != null);
			reset.setOnClickListener(new FilterResetListener(dialog));
		}

		class FilterResetListener implements View.OnClickListener {

			private final AlertDialog dialog;

			FilterResetListener(AlertDialog dialog) {
				this.dialog = dialog;
			}

			@Override
			public void onClick(View v) {
				// Clearing both text and path means getFilterFor returns null everywhere. clear
				// then reloads the unfiltered list.
				nameFilter.setFilterText(null);
				nameFilter.setPath(null);
				nameFilter.setCaseSensitive(false);
				dialog.cancel();
				clear();
			}
		}
	}

	class ScrollRestoreListener implements CustomListView.DataChangedListener {

		private final int position;

		ScrollRestoreListener(int position) {
			this.position = position;
		}

		@Override
		public void onDataChanged() {
			// Removes itself first, so the restore happens only on the first data change after the
			// load.
			listView.setHandleDataChangedListener((CustomListView.DataChangedListener) null);
			if (Build.VERSION.SDK_INT >= 21) {
				View firstView = listView.getChildAt(0);
				// Keeps the pixel offset of the first visible row relative to the top padding. It
				// is 0 when the list has no children yet.
				int offset = firstView == null ? 0 : firstView.getTop() - listView.getPaddingTop();
				listView.setSelectionFromTop(position, offset);
			} else {
				listView.setSelection(position);
			}
		}
	}

	class ScrollToPathListener implements CustomListView.DataChangedListener {

		private final String path;

		ScrollToPathListener(String path) {
			this.path = path;
		}

		@Override
		public void onDataChanged() {
			// One-shot like ScrollRestoreListener. If the path is not among items, the list does
			// not move.
			listView.setHandleDataChangedListener((CustomListView.DataChangedListener) null);
			for (int pos = 0; pos < items.size(); pos++) {
				String itemPath = items.get(pos).getPath();
				if (itemPath != null && itemPath.equals(path)) {
					if (Build.VERSION.SDK_INT >= 21) {
						View firstView = listView.getChildAt(0);
						int offset = firstView != null ? firstView.getTop() - listView.getPaddingTop() : 0;
						listView.setSelectionFromTop(pos, offset);
					} else {
						listView.setSelection(pos);
					}
					break;
				}
			}
		}
	}

	class HiddenFileFilter implements java.io.FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// Names beginning with a dot are listed only when showHiddenFiles returns true.
			return showHiddenFiles() || name.charAt(0) != '.';
		}
	}
}
