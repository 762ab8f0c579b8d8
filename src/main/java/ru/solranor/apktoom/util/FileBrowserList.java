/*
 * Shows a directory listing inside a dialog and lets the user walk the file system to pick a file
 * or, in folder mode, a directory. Navigation goes through open(), which either lists a directory
 * into the adapter via listEntries() or, for a file, saves its parent as the picker_path
 * preference, runs the callback and cancels the dialog. The field path is shared by the list, the
 * row views and the click listeners, and after a pick it holds the chosen item for getPath() and
 * getFileName(). setDialog() and setCallback() must be called before anything is picked, since the
 * file branch of open() and the long click use both without checks.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.task.ThumbnailTask2;
import ru.solranor.apktoom.view.CustomListView;

public class FileBrowserList extends CustomListView {

	private Context context;
	private FileAdapter adapter;
	private ArrayList<String> entries;

	private String path, titlePattern;
	/**
	 * atRoot is true when the shown directory is one of the storage volume roots; the adapter then
	 * treats row 0 as a real entry rather than the parent link.
	 */
	private boolean showAll, atRoot;
	/**
	 * Extensions without the dot, compared case-insensitively; null means no file filter, which
	 * with showAll false lists directories only.
	 */
	private String[] filter;
	private AlertDialog dialog;
	private Runnable callback;
	private IconCache iconCache;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint, used by goUp() to
	 * require a second press.
	 */
	private long lastBackTime = 0;

	public FileBrowserList(Context c) {
		super(c);
		setDivider(null);
		setDividerHeight(0);
		setFastScrollEnabled(true);
		context = c;
		dialog = null;
		showAll = false;
		atRoot = true;
		titlePattern = "%s";

		// Starts from the last directory saved by open(), or the primary external storage root
		// when none is saved.
		path = AppSettings.getPrefString(context, "picker_path", Environment.getExternalStorageDirectory().getAbsolutePath());

		iconCache = new IconCache(context);
		iconCache.setRoundIcons(AppSettings.roundIcons);
		entries = new ArrayList<String>();
		adapter = new FileAdapter(entries);
		setAdapter(adapter);
	}

	/**
	 * Builds the row names for dir: an optional parent link, then subdirectories, then files, each
	 * group in NameComparator order.
	 */
	private List<String> listEntries(File dir) {
		String[] storageVolumes = FileUtils.getStorageVolumePaths(context);

		List<String> paths = new ArrayList<String>();

		// Check if we are at a storage volume
		// .. will not be shown if we are at the root of a storage volume
		if (storageVolumes != null) {
			boolean atVolume = false;
			for (int i = 0; i < storageVolumes.length; i++) {
				if (dir.getAbsolutePath().equals(storageVolumes[i])) {
					atVolume = true;
				}
			}

			// atRoot is only updated when the volume list is known; with a null list it keeps its
			// earlier value and no parent link is added.
			atRoot = atVolume;
			if (!atVolume) {
				// The parent link is the text " .." at index 0; getView recognises it by position
				// together with atRoot, not by this text.
				paths.add(0, " ..");
			}
		}

		// listFiles returns null when dir cannot be read, which leaves only the parent link, if
		// any.
		File[] files = dir.listFiles(new EntryFilter());

		if (files != null) {
			Arrays.sort(files, new NameComparator());

			// dirs first
			for (int i = 0; i < files.length; i++) {
				File file = files[i];

				if (file.isDirectory()) {
					paths.add(file.getName());
				}
			}

			// then files
			for (int i = 0; i < files.length; i++) {
				File file = files[i];

				if (!file.isDirectory()) {
					paths.add(file.getName());
				}
			}
		}

		return paths;
	}

	/**
	 * Only replaces path when it lies outside the primary external storage tree, for example on
	 * another volume; the new value takes effect on the next reload().
	 */
	public void resetPathToStorage() {
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();

		if (!path.startsWith(sdcard)) {
			path = sdcard;
		}
	}

	/** Public methods */

	public void open(File file) {
		// path is set before branching so that, for a file, the callback can read the chosen file
		// through getPath().
		path = file.getAbsolutePath();

		if (file.isDirectory()) {
			if (dialog != null) {
				dialog.setTitle(String.format(titlePattern, file.getName()));
			}

			AppSettings.setPrefString(context, "picker_path", file.getAbsolutePath());

			adapter.setItems(listEntries(file));

			// Scrolls back to the first row because the adapter reuses the same list for the new
			// directory.
			setSelection(0);
		} else {
			// For a file, the folder it sits in is remembered so the next picker opens there.
			AppSettings.setPrefString(context, "picker_path", file.getParent());

			callback.run();
			dialog.cancel();
		}
	}

	public void enableShowAll() {
		showAll = true;
	}

	public String getFileName() {
		return new File(path).getName();
	}

	/**
	 * Falls back to the primary external storage root when path is gone, not a directory or
	 * unreadable, such as after a file was picked.
	 */
	public void reload() {
		File file = new File(path);
		if (!file.exists() || !file.isDirectory() || !file.canRead()) {
			file = Environment.getExternalStorageDirectory();
		}
		open(file);
	}

	/**
	 * Handles back: below a volume root it opens the parent and consumes the press. At a root the
	 * first press shows a hint and returns true; a second press within 2000 ms returns false so
	 * the caller can close. With presses at 10000 and 11500 ms, the first shows the hint and the
	 * second, 1500 ms later, returns false.
	 */
	public boolean goUp() {
		if (!atRoot) {
			open(new File(path).getParentFile());
			return true;
		} else {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastBackTime > 2000) {
				Toast.makeText(context, R.string.click_once_more, Toast.LENGTH_SHORT).show();
				lastBackTime = currentTime;
				return true;
			}
			return false;
		}
	}

	public String getPath() {
		return path;
	}

	/** Property functions */

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setCallback(Runnable value) {
		callback = value;
	}

	public void setDialog(AlertDialog value) {
		dialog = value;
	}

	/**
	 * An empty array is ignored and keeps the current filter, while null clears it.
	 */
	public void setFilter(String[] value) {
		if (value == null || value.length != 0) {
			filter = value;
		}
	}

	public void setPath(String value) {
		path = value;
	}

	public void setTitlePattern(String value) {
		titlePattern = value;
	}

	/** Internal classes */

	private class FileAdapter extends BaseAdapter {
		private List<String> items = null;
		private int color;

		public FileAdapter(List<String> c) {
			color = ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
			items = c;
		}

		public String getEntry(int position) {
			return items != null ? items.get(position) : null;
		}

		/**
		 * Copies into the list given at construction, which is the entries field, rather than
		 * replacing it.
		 */
		public void setItems(List<String> c) {
			items.clear();
			items.addAll(c);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			FileViewHolder h = null;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.files_entry, null);
				h = new FileViewHolder();
				h.icon = (ImageView) view.findViewById(R.id.icon);
				h.name = (TextView) view.findViewById(R.id.name);
				h.details = (TextView) view.findViewById(R.id.details);
				view.setTag(h);
			} else {
				h = (FileViewHolder) view.getTag();
			}

			h.position = position;

			String name = items.get(position);

			// Rows with no name are returned as they are, keeping whatever the recycled view last
			// showed.
			if (name == null || Toaster.isEmpty(name)) {
				return view;
			}
			File f = new File(path);
			// Row 0 is the parent link only when the directory is not a volume root, matching
			// where listEntries() inserts it.
			boolean isUp = position == 0 && !atRoot;
			File file = isUp ? f.getParentFile() : new File(path, name);
			// The parent link shows the parent's full path; other rows show their modification
			// date, and plain files also their size.
			String about = isUp ? file.getAbsolutePath() : Toaster.formatDate(file.lastModified());
			if (!file.isDirectory() && !isUp) {
				about += ", " + FileUtils.formatFileSize(file.length(), AppSettings.fileSizeFlag);
			}
			h.details.setText(about);
			// Details text is 4 sp smaller than the name, e.g. 14 sp for an app font size of 18.
			h.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
			h.name.setText(name);
			h.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
			h.icon.setTag(file.getAbsolutePath());
			if (file.isDirectory() || isUp) {
				h.icon.setImageBitmap(iconCache.getIcon(color, R.drawable.ic_folder));
			} else {
				String extension = name.toLowerCase();
				// The whole lowercased name is passed; index 0 of the result is the drawable and
				// index 1 is passed to iconCache as the colour.
				int[] ci = FileIconResolver.getFileIcon(context, extension);
				h.icon.setImageBitmap(iconCache.getIcon(ci[1], ci[0]));
				if (FileTypes.hasThumbnail(extension) || ci[0] == R.drawable.ic_image) {
					ThumbnailTask2 task = new ThumbnailTask2(context, h.icon);
					try {
						// If the thread pool rejects the thumbnail task, the generic icon set
						// above stays.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
					} catch (RejectedExecutionException e) {}
				}
			}

			// Listeners are rebuilt on every bind so a recycled row acts on the file it now shows.
			view.setOnClickListener(new ItemClickListener(file));
			view.setOnLongClickListener(new ItemLongClickListener(file, isUp));

			return view;
		}

		class ItemClickListener implements OnClickListener {
			private final File file;

			ItemClickListener(File f) {
				file = f;
			}

			@Override
			public void onClick(View v) {
				open(file);
			}
		}

		class ItemLongClickListener implements OnLongClickListener {
			private final File file;
			private final boolean parentEntry;

			ItemLongClickListener(File f, boolean b) {
				file = f;
				parentEntry = b;
			}

			@Override
			public boolean onLongClick(View v) {
				// A long press picks a directory only in folder mode: no filter, showAll off, and
				// not on the parent link. Like open() for files, it stores the parent as
				// picker_path before running the callback.
				if (file.isDirectory() && filter == null && !parentEntry && !showAll) {
					path = file.getAbsolutePath();
					AppSettings.setPrefString(context, "picker_path", file.getParent());
					callback.run();
					dialog.cancel();
				}
				return true;
			}
		}
	};

	private class FileViewHolder {
		public TextView details;
		public ImageView icon;
		public TextView name;
		public int position;
	}

	class EntryFilter implements FileFilter {

		EntryFilter() {}

		@Override
		public boolean accept(File file) {
			// showAll accepts every entry, files included, whatever the filter.
			if (showAll) {
				return true;
			}

			if (filter != null && file.isFile()) {
				String name = file.getName();

				for (String item : filter) {
					// Matches by extension case-insensitively, so filter entry "APK" accepts
					// "app.apk" but not a file named "apk".
					if (name.toLowerCase().endsWith("." + item.toLowerCase())) {
						return true;
					}
				}
			}

			return file.isDirectory();
		}
	};

	public class NameComparator implements Comparator<Object> {

		@Override
		public int compare(Object arg0, Object arg1) {
			String name0 = ((File) arg0).getName();
			String name1 = ((File) arg1).getName();

			// Case-insensitive name order, so "b.txt" sorts after "A.txt".
			return name0.toLowerCase().compareTo(name1.toLowerCase());
		}
	};
}
