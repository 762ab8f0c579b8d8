/*
 * Shows a list of file paths, as used by the bookmarks dialog, with an icon, name and parent
 * folder on each row. The adapter binds each row from its path and attaches fresh listeners.
 * Tapping a folder opens it in the file browser. Tapping a file either hands it to an external
 * opener or opens it through the browser fragment. A long press offers to show the file in its
 * folder or to remove its bookmark. setDialog and setUtils must be called before any row is
 * tapped, because the listeners close the dialog and remove bookmarks through them.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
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
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.storage.EditorFileTypes;
import ru.solranor.apktoom.task.ThumbnailTask2;
import ru.solranor.apktoom.view.CustomListView;

public class FileListView extends CustomListView {
	
	private Context context;
	private IconCache iconLoader;
	private FilesHistory history;
	private EditorPagerAdapter fileChecker;
	private FileBrowser fragment;
	private FileListView.FileAdapter adapter;
	private AlertDialog dialog;
	private Bookmarks bookmarks;

	public FileListView(Context context, FileBrowser fragment, List<String> paths) {
		super(context);
		setDivider(null);
		setDividerHeight(0);
		setFastScrollEnabled(true);
		this.context = context;
		this.fragment = fragment;
		iconLoader = new IconCache(this.context);
		// Shared editor adapter, consulted only to see whether a file is already open so its row
		// can be highlighted.
		fileChecker = EditorPagerAdapter.INSTANCE;
		history = new FilesHistory(context, this.fragment);
		adapter = new FileAdapter(paths);
		this.setAdapter(adapter);
	}
	
	public void setDialog(AlertDialog dialog){
		this.dialog = dialog;
	}
	
	public void setUtils(Bookmarks bookmarks) {
		this.bookmarks = bookmarks;
	}
	
	private class FileAdapter extends BaseAdapter {
		
		/**
		 * The same list object that was passed to the constructor; toggleBookmark empties and
		 * refills it in place.
		 */
		private List<String> paths = null;
		
		private int accentColor;
		
		public FileAdapter(List<String> list) {
			accentColor = ColorUtils.resolveColor(context, AppSettings.lightTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
			paths = list;
		}
		
		public String getPath(int pos) {
			if (paths != null) {
				return paths.get(pos);
			}
			return null;
		}

		/**
		 * Only removes: it deletes the bookmark at pos and reloads the stored list into paths. It
		 * then closes the dialog if nothing is left, or refreshes the rows, which rebinds each
		 * listener with its new position.
		 */
		public void toggleBookmark(int pos) {
			bookmarks.removeBookmarkPath(this.paths.get(pos));
			this.paths.clear();
			this.paths.addAll(bookmarks.reloadBookmarks());
			if (this.paths.isEmpty()) {
				dialog.cancel();
			} else {
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			if (this.paths != null) {
				return this.paths.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return getPath(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.files_entry, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.details = (TextView) convertView.findViewById(R.id.details);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.position = position;
			String path = this.paths.get(position);
			// A null or empty path returns the inflated or recycled view without binding it or
			// attaching listeners.
			if (path == null || Toaster.isEmpty(path)) {
				return convertView;
			}
			final File file = new File(path);
			if (fileChecker.isOpen(file)) {
				convertView.setBackgroundColor(ColorUtils.resolveColor(context, AppSettings.lightTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
			} else {
				// 0 is fully transparent, clearing any highlight a recycled view kept from an open
				// file.
				convertView.setBackgroundColor(0);
			}
			// Details text is 4 sp smaller than the name; both follow the app font size setting.
			holder.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
			holder.icon.setTag(path);
			if (file.exists()) {
				holder.name.setText(file.getName());
				holder.details.setText(file.getParent());
			} else {
				// A missing file is still listed, with its name and parent struck through.
				SpannableString spannable = new SpannableString(file.getParent());
				spannable.setSpan(new StrikethroughSpan(), 0, file.getParent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.details.setText(spannable);
				spannable = new SpannableString(file.getName());
				spannable.setSpan(new StrikethroughSpan(), 0, file.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.name.setText(spannable);
			}
			if (file.isDirectory()) {
				holder.icon.setImageBitmap(iconLoader.getIcon(accentColor, R.drawable.ic_folder));
			} else {
				// icon[0] is a drawable id and icon[1] a color, matching the argument order of the
				// folder call above.
				int[] icon = FileIconResolver.getFileIcon(context, path.toLowerCase());
				holder.icon.setImageBitmap(iconLoader.getIcon(icon[1], icon[0]));
				// Images first get the type icon, then a thumbnail task on the shared thread pool;
				// if the pool rejects the task, the type icon stays.
				if (FileTypes.isImage(path.toLowerCase()) || icon[0] == R.drawable.ic_image) {
					ThumbnailTask2 task = new ThumbnailTask2(context, holder.icon);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
					} catch (RejectedExecutionException reject) {}
				}
			}
			// New listeners on every bind keep a recycled row tied to the file and position it now
			// shows.
			convertView.setOnClickListener(new ItemClickListener(file));
			convertView.setOnLongClickListener(new ItemLongClickListener(file, position));
			return convertView;
		}
		
		private class ViewHolder {
			
			public int position;
			public ImageView icon;
			public TextView name;
			public TextView details;
			
		}
		
		class ItemClickListener implements View.OnClickListener {
			
			private final File file;
			
			ItemClickListener(File file) {
				this.file = file;
			}
			
			@Override
			public void onClick(View v) {
				if (this.file.isDirectory()) {
					fragment.onFileChosen(this.file);
					dialog.cancel();
				} else {
					// Every tapped file is recorded in history before it is opened, whichever
					// opener is chosen.
					history.addFile(this.file);
					String ext = FileUtils.splitNameAndExtension(file.getName())[1];
					// The external opener is used when the file can't be viewed as text, has no
					// extension the editor supports and isn't mtd or amd, or whenever the
					// ext_editor setting is on; only the other branch closes the dialog.
					if ((!FileUtils.isViewableAsText(context, this.file) && !EditorFileTypes.isSupportedExtension(ext) && !ext.equals("mtd") && !ext.equals("amd"))
							|| AppSettings.getPrefBoolean(context, "ext_editor", false)) {
						FileUtils.openFile(this.file, v, fragment);
					} else {
						fragment.getFragment().openFile(this.file);
						dialog.cancel();
					}
				}
			}
			
		}
		
		class ItemLongClickListener implements View.OnLongClickListener {
			
			private final int position;
			private final File file;
			
			ItemLongClickListener(File file, int position) {
				this.file = file;
				this.position = position;
			}
			
			public boolean onLongClick(View v) {
				PopupMenu ppm = new PopupMenu(context, v);
				// A menu position setting of "0" anchors the popup left; any other value,
				// including the default "1", anchors it right.
				ppm.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				ppm.getMenu().add(0, 1010, 0, R.string.show).setOnMenuItemClickListener(new ShowMenuItemListener(file));
				ppm.getMenu().add(0, 1011, 0, R.string.bookmark_remove).setOnMenuItemClickListener(new RemoveBookmarkListener(position));
				ppm.show();
				return true;
			}
			
			class ShowMenuItemListener implements MenuItem.OnMenuItemClickListener {
				
				private final File file;
				
				ShowMenuItemListener(File file) {
					this.file = file;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem mi) {
					// Navigates to the parent folder, then queues this file and scrolls to it there.
					fragment.onFileChosen(this.file.getParentFile());
					fragment.queuePaths(new String[]{ this.file.getAbsolutePath() });
					fragment.scrollToPath(this.file.getAbsolutePath());
					dialog.cancel();
					return true;
				}
				
			}
			
			class RemoveBookmarkListener implements MenuItem.OnMenuItemClickListener {
				
				private final int position;
				
				RemoveBookmarkListener(int position) {
					this.position = position;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem mi) {
					// The position was captured when the row was bound; the refresh in
					// toggleBookmark rebinds rows, so later menus get current positions.
					toggleBookmark(position);
					fragment.clear();
					return true;
				}
				
			}
			
		}
		
	}
	
}
