/*
 * Shows file search results as a list inside a dialog and acts on taps. A folder opens in the file
 * browser. A file opens in the editor, at the matched range when there is one, or goes to an
 * external opener. A long press reveals the file in its parent folder. Results arrive in batches
 * through addItems, which appends to the list the adapter shares and refreshes the view. Each row
 * is bound in getView from the path alone, checking the file system, editor state and marks on
 * every bind.
 */
package ru.solranor.apktoom.util.text;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.storage.EditorFileTypes;
import ru.solranor.apktoom.task.ThumbnailTask2;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileIconResolver;
import ru.solranor.apktoom.util.FileTypes;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.FilesHistory;
import ru.solranor.apktoom.util.IconCache;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.view.CustomListView;

public class FileListView extends CustomListView {

    private Context context;

    private boolean typeFlag;

    private boolean recordHistory;

    private IconCache iconCache;

	/**
	 * The search text. It is handed to the editor's search bar when a match is opened and
	 * recordHistory is true.
	 */
	private String query;

    /**
     * Must be set through setDialog before rows are tapped, since the folder, editor and
     * long-press handlers all cancel it.
     */
    private androidx.appcompat.app.AlertDialog dialog;

	private EditorPagerAdapter editorAdapter;

	private FileBrowser browser;

	/**
	 * Records each file that is opened by a tap.
	 */
	private FilesHistory history;

	/**
	 * The same list object the adapter holds, so items the adapter appends show up here as well.
	 */
	private List<SearchResult> entries = null;

	private FileAdapter adapter = null;

    public FileListView(Context context, FileBrowser brwsr, String query) {
        super(context);
		this.setDivider(null);
		this.setDividerHeight(0);
		this.setFastScrollEnabled(true);
        this.context = context;
		browser = brwsr;
        typeFlag = true;
		this.query = query;
        recordHistory = true;
		// The shared editor adapter, used to check which files are open and to reach the editor
		// fragment.
		editorAdapter = EditorPagerAdapter.INSTANCE;
        iconCache = new IconCache(this.context);
		history = new FilesHistory(this.context, browser);
        iconCache.setRoundIcons(AppSettings.roundIcons);
		entries = new ArrayList<SearchResult>();
		adapter = new FileAdapter(entries);
		this.setAdapter(adapter);
    }
	
	public void addItems(List<SearchResult> list) {
		adapter.addItems(list);
	}

    public void setRecordHistory(boolean flag) {
        recordHistory = flag;
    }
	
	/**
	 * Puts every path on its own line, with a newline after the last one as well. An empty list
	 * yields an empty string.
	 */
	public String joinPaths(List<SearchResult> paths) {
		StringBuilder sb = new StringBuilder();
		for (SearchResult s : paths) {
			sb.append(s.getPath() + "\n");
		}
		return sb.toString();
	}
	
	public CharSequence getText() {
		return joinPaths(adapter.getItems());
	}
	
	public List<SearchResult> getTextArray() {
		return adapter.getItems();
	}
    
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }
	
	public void setDialog(androidx.appcompat.app.AlertDialog d) {
		dialog = d;
	}
    
    public void setType(boolean flag) {
        typeFlag = flag;
    }

    private class FileAdapter extends BaseAdapter {

        private final FileListView owner = FileListView.this;

		private List<SearchResult> entries = new ArrayList<SearchResult>();

		private int folderColor = 0;

		public FileAdapter(List<SearchResult> list) {
			super();
			// The light theme picks colorFolderLight, and the dark theme colorFolderDark.
			folderColor = ColorUtils.getColor(owner.context, AppSettings.lightTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
			entries = list;
		}

		public List<SearchResult> getItems() {
			return entries;
		}

        public SearchResult getEntry(int pos) {
            return entries != null ? entries.get(pos) : null;
        }
		
		/**
		 * Appends rather than replaces, so repeated batches accumulate in the list.
		 */
		public void addItems(List<SearchResult> items) {
			entries.addAll(items);
			notifyDataSetChanged();
		}

        @Override
        public int getCount() {
            return entries != null ? entries.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return getEntry(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			FileViewHolder holder;
            // Rows are recycled. A new view is inflated and its child views are cached in a holder
            // tag once; later binds reuse them.
            if (convertView == null) {
                convertView = ((LayoutInflater) owner.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.files_entry, null);
                holder = new FileViewHolder();
                holder.border = convertView.findViewById(R.id.border);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.name = convertView.findViewById(R.id.name);
				holder.details = convertView.findViewById(R.id.details);
				convertView.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView.getTag();
            }
            holder.position = position;
            SearchResult entry = entries.get(position);
			if (entry != null) {
				// A row with an empty path skips all the binding below and is returned as it is.
				if (Toaster.isEmpty(entry.getPath())) {
					return convertView;
				}
				File file = new File(entry.getPath());
				if (owner.editorAdapter.isOpen(file)) {
					// Rows whose file is already open in the editor get a grey background chosen
					// by theme.
					convertView.setBackgroundColor(ColorUtils.getColor(owner.context, AppSettings.lightTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
				}
				else {
					// Reset explicitly because a recycled view may still carry the highlight from
					// another row.
					convertView.setBackgroundColor(0);
				}			
				// The border shows for files the app has marked and is hidden otherwise, again
				// because views are reused.
				if (AppUtils.isMarkedFile(owner.context, file.getAbsolutePath())) {
					holder.border.setVisibility(View.VISIBLE);
				}
				else {
					holder.border.setVisibility(View.GONE);
				}
				// Details text is 4 sp smaller than the name, e.g. 12 sp when the app font size is
				// 16.
				holder.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
				holder.icon.setTag(entry);
				if (file.exists()) {
					holder.name.setText(file.getName());
					holder.details.setText(file.getParent());
				}
				else {
					// A file that no longer exists keeps its row, with its parent folder and name
					// struck through across their full length.
					SpannableString sstr3 = new SpannableString(file.getParent());
					StrikethroughSpan sts3 = new StrikethroughSpan();
					sstr3.setSpan(sts3, 0, file.getParent().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.details.setText(sstr3);
					SpannableString sstr2 = new SpannableString(file.getName());
					StrikethroughSpan sts2 = new StrikethroughSpan();
					sstr2.setSpan(sts2, 0, file.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.name.setText(sstr2);
				}
				if (file.isDirectory()) {
					holder.icon.setImageBitmap(owner.iconCache.getIcon(folderColor, R.drawable.ic_folder));
				} else {
					String filePath = file.getName().toLowerCase();
					// ids[0] is the icon drawable and ids[1] its color, matching the
					// color-then-drawable order getIcon takes for the folder icon above.
					int ids[] = FileIconResolver.getFileIcon(owner.context, filePath);
					holder.icon.setImageBitmap(owner.iconCache.getIcon(ids[1], ids[0]));
					// Thumbnail-capable files, and any file resolved to the image icon, get a
					// background task aimed at the icon view, whose tag was set to this entry
					// above.
					if (FileTypes.supportsThumbnail(filePath) || ids[0] == R.drawable.ic_image) {
						ThumbnailTask2 task = new ThumbnailTask2(owner.context, holder.icon);
						// If the thread pool rejects the task, the resolved icon set above stays.
						try {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
						} catch (RejectedExecutionException e) {// eat exception
						}
					}
				}
				// Listeners are rebuilt on every bind so a recycled row acts on its current file.
				convertView.setOnClickListener(new FileClickListener(file, entry));
				convertView.setOnLongClickListener(new FileLongClickListener(file));
			}
            return convertView;
        }
		
		class FileClickListener implements View.OnClickListener {

			private final FileAdapter adapter = FileAdapter.this;

			private final File file;

			private final SearchResult result;

			FileClickListener(File root, SearchResult res) {
				file = root;
				result = res;
			}

			@Override
			public void onClick(View v) {
				// A folder opens in the browser and the dialog closes.
				if (file.isDirectory()) {
					adapter.owner.browser.onFileChosen(file);
					adapter.owner.dialog.cancel();
				} else {
					// The file goes into history before the choice of how to open it.
					adapter.owner.history.addFile(file);
					String ext = FileUtils.splitNameAndExtension(file.getName())[1];
					// Opens with an external app when the ext_editor preference is on, or when the
					// file is not viewable as text, has no editor extension and is neither mtd nor
					// amd. Because && binds before ||, the preference alone decides whenever it is
					// on.
					if (!FileUtils.isViewableAsText(adapter.owner.context, file) && !EditorFileTypes.isSupportedExtension(ext) && !ext.equals("mtd") && !ext.equals("amd") || AppSettings.getPrefBoolean(adapter.owner.context, "ext_editor", false)) {
						FileUtils.openFile(file, v, adapter.owner.browser);
					} else {
						// A non-negative position passes the match position and end to the
						// editor. The query goes into the editor's search bar only
						// when recordHistory is set.
						if (result.getPosition() >= 0) {
							adapter.owner.browser.getFragment().openFileRange(file, result.getPosition(), result.getEnd());
							if (adapter.owner.recordHistory) {
								adapter.owner.editorAdapter.getFragment().showSearch(adapter.owner.query, false);
							}
							// After opening in the editor, both branches clear the browser and
							// close the dialog.
							adapter.owner.browser.clear();
							adapter.owner.dialog.cancel();
						} else {
							// With no match position, the file opens without a range.
							adapter.owner.browser.getFragment().openFile(file);
							adapter.owner.browser.clear();
							adapter.owner.dialog.cancel();
						}
					}
				}
			}
		}

		class FileLongClickListener implements View.OnLongClickListener {
			
			private final FileAdapter adapter = FileAdapter.this;

			private final File file;

			FileLongClickListener(File root) {
				file = root;
			}

			@Override
			public boolean onLongClick(View v) {
				// Opens the parent folder and hands the file's absolute path to the browser as a
				// queued name and as the path to scroll to, then closes the dialog.
				adapter.owner.browser.onFileChosen(file.getParentFile());
				adapter.owner.browser.queuePaths(new String[]{file.getAbsolutePath()});
				adapter.owner.browser.scrollToPath(file.getAbsolutePath());
				adapter.owner.dialog.cancel();
				// Returning true consumes the long press, so no click fires after it.
				return true;
			}
		}
    }

    /**
     * Caches a row's child views so getView does not repeat findViewById on every bind.
     */
    private class FileViewHolder {

        private final FileListView owner = FileListView.this;

        public ImageView icon;

        public TextView name;

		public TextView details;

		public View border;

        public int position;

        public FileViewHolder() {
        }
    }
}
