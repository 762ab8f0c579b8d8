/*
 * Shows the recent-files history as a list inside a dialog, newest first, and lets the user
 * reopen, locate or forget an entry. Rows are built from the paths FilesHistory supplies; clicks
 * send directories to the FileBrowser and files either to the built-in editor or to
 * FileUtils.openFile. setDialog() and setUtils() must be called before the user interacts, since
 * the listeners use both without checks. Removing an entry writes through FilesHistory and reloads
 * the rows from it.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.storage.EditorFileTypes;
import ru.solranor.apktoom.task.ThumbnailTask2;
import ru.solranor.apktoom.view.CustomListView;

public class RecentFilesList extends CustomListView {
	
	private Context context;
	private FileBrowser browser;
	private RecentFilesAdapter adapter;
	private AlertDialog dialog;
	private IconCache iconCache;
	private FilesHistory utils;
	private EditorPagerAdapter typeMatcher;
	
	public RecentFilesList(Context c, FileBrowser fileBrowser, List<String> list) {
		super(c);
		setDivider(null);
		setDividerHeight(0);
		setFastScrollEnabled(true);
		// The history stores oldest first, so the list is reversed in place to show the newest at
		// the top; the caller's list changes order too.
		Collections.reverse(list);
		context = c;
		browser = fileBrowser;
		iconCache = new IconCache(context);
		typeMatcher = EditorPagerAdapter.INSTANCE;
		adapter = new RecentFilesAdapter(list);
		setAdapter(adapter);
	}
	
	public void setDialog(AlertDialog value) {
		dialog = value;
	}
	
	public void setUtils(FilesHistory value) {
		utils = value;
	}
	
	private class RecentFilesAdapter extends BaseAdapter {
		
		private List<String> items = null;
		private int color;
		
		RecentFilesAdapter(List<String> list) {
			color = ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
			items = list;
		}
		
		public String getEntry(int position) {
			return items != null ? items.get(position) : null;
		}
		
		/**
		 * Rebuilds the rows from storage after the removal rather than deleting one item,
		 * reversing again to keep newest first; when nothing is left the dialog is cancelled
		 * instead of showing an empty list.
		 */
		public void removeEntry(int position) {
			utils.removePath(items.get(position));
			items.clear();
			List<String> list = utils.refresh();
			Collections.reverse(list);
			items.addAll(list);
			if (items.isEmpty()) {
				dialog.cancel();
			} else {
				notifyDataSetChanged();
			}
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
			RecentViewHolder h = null;
			
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.files_entry, null);
				h = new RecentViewHolder();
				h.icon = (ImageView) view.findViewById(R.id.icon);
				h.name = (TextView) view.findViewById(R.id.name);
				h.details = (TextView) view.findViewById(R.id.details);
				view.setTag(h);
			} else {
				h = (RecentViewHolder) view.getTag();
			}
			
			h.position = position;
			
			String path = items.get(position);
			
			if (path == null || Toaster.isEmpty(path)) {
				return view;
			}
			
			File file = new File(path);
			// Rows for files currently open in the editor get a grey background; others are reset
			// to transparent because views are recycled.
			if (typeMatcher.isOpen(file)) {
				view.setBackgroundColor(ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			
			h.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
			h.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
			h.icon.setTag(path);
			// Paths that no longer exist are still listed, with both name and folder struck
			// through.
			if (file.exists()) {
				h.name.setText(file.getName());
				h.details.setText(file.getParent());
			} else {
				SpannableString string = new SpannableString(file.getParent());
				string.setSpan(new StrikethroughSpan(), 0, file.getParent().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				h.details.setText(string);
				string = new SpannableString(file.getName());
				string.setSpan(new StrikethroughSpan(), 0, file.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				h.name.setText(string);
			}
			if (file.isDirectory()) {
				h.icon.setImageBitmap(iconCache.getIcon(color, R.drawable.ic_folder));
			} else {
				// The whole lowercased path is passed for the icon lookup; index 0 of the result
				// is the drawable and index 1 is passed to iconCache as the colour.
				String extension = path.toLowerCase();
				int[] ci = FileIconResolver.getFileIcon(context, extension);
				h.icon.setImageBitmap(iconCache.getIcon(ci[1], ci[0]));
				if (FileTypes.hasThumbnail(extension) || ci[0] == R.drawable.ic_image) {
					ThumbnailTask2 task = new ThumbnailTask2(context, h.icon);
					try {
						// A rejected thumbnail task leaves the generic icon in place.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
					} catch (RejectedExecutionException e) {}
				}
			}
			
			view.setOnClickListener(new RecentItemClickListener(file));
			// The position is captured now; it stays valid because every removal rebinds all rows.
			view.setOnLongClickListener(new RecentItemLongClickListener(file, position));
			
			return view;
		}
		
		class RecentItemClickListener implements OnClickListener {
			private final File file;
			
			RecentItemClickListener(File f) {
				file = f;
			}
			
			@Override
			public void onClick(View v) {
				// A missing file only shows a toast and keeps the dialog open, so the entry can
				// still be deleted.
				if (!file.exists()) {
					Toaster.showToast(context, R.string.not_found);
				} else if (file.isDirectory()) {
					browser.onFileChosen(file);
					dialog.cancel();
				} else {
					// Reopening a file moves it to the newest slot in the history, though the rows
					// shown here are not refreshed.
					utils.addFile(file);
					String type = FileUtils.splitNameAndExtension(file.getName())[1];
					// The built-in editor is used for text-viewable files, supported editor types
					// and the mtd and amd extensions, unless the ext_editor preference is on.
					if ((FileUtils.isViewableAsText(context, file) || EditorFileTypes.isSupported(type) || type.equals("mtd") || type.equals("amd"))
					    && !AppSettings.getPrefBoolean(context, "ext_editor", false)) {
						browser.getFragment().openFile(file);
						dialog.cancel();
					} else {
						// This branch leaves the dialog open.
						FileUtils.openFile(file, v, browser);
					}
				}
			}
		}
		
		class RecentItemLongClickListener implements OnLongClickListener {
			private final File file;
			private final int position;
			
			RecentItemLongClickListener(File f, int p) {
				file = f;
				position = p;
			}
			
			@Override
			public boolean onLongClick(View v) {
				PopupMenu menu = new PopupMenu(context, v);
				// A menu_position of "0" anchors the menu to the left; any other value, including
				// the default "1", anchors it to the right.
				menu.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				menu.getMenu().add(0, 1010, 0, R.string.show).setOnMenuItemClickListener(new ShowMenuItemListener(file));
				menu.getMenu().add(0, 1011, 0, R.string.delete).setOnMenuItemClickListener(new DeleteMenuItemListener(position));
				menu.show();
				return true;
			}
			
			class ShowMenuItemListener implements MenuItem.OnMenuItemClickListener {
				private final File file;
				
				ShowMenuItemListener(File f) {
					file = f;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Opens the parent directory in the browser and passes the file's path to
					// queuePaths and scrollToPath before closing.
					browser.onFileChosen(file.getParentFile());
					browser.queuePaths(new String[] { file.getAbsolutePath() });
					browser.scrollToPath(file.getAbsolutePath());
					dialog.cancel();
					return true;
				}
			}
			
			class DeleteMenuItemListener implements MenuItem.OnMenuItemClickListener {
				private final int position;
				
				DeleteMenuItemListener(int p) {
					position = p;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// removeEntry() may cancel the dialog when the last entry goes;
					// browser.clear() runs in either case.
					removeEntry(position);
					browser.clear();
					return true;
				}
			}
		};
	};
	
	private class RecentViewHolder {
		public TextView details;
		public ImageView icon;
		public TextView name;
		public int position;
	}
}
