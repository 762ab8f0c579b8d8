/*
 * A list view that browses a zip archive as a folder tree inside a dialog. The constructor reads
 * every entry once into allEntries and adds folder items for paths that have no directory entry of
 * their own. openDirectory filters that list by parent path into the adapter's rows, with a " .."
 * row first everywhere below the root. Selection lives in the adapter: it is cleared on each
 * folder change and toggles whole subtrees for folders. setDialog must run before anything reaches
 * updateButtons (openDirectory, refresh, selection changes), because that method reads the
 * dialog's buttons.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.task.ThumbnailTask2;
import ru.solranor.apktoom.view.CustomListView;

public class ZipBrowserView extends CustomListView {
	
	private ZipFile zipFile;
	private File zipPath;
    private IconCache thumbnailLoader;
    
    private Context context;
	
	/**
	 * Current folder as a prefix ending in "/", or "" for the root.
	 */
	private String path;

    /**
     * Every item of the archive, including the added folders; listDirectory filters it and
     * removeEntries deletes from it.
     */
    private List<ZipEntryItem> allEntries;
    /**
     * The adapter copies this list when it is built, so later rows arrive through setEntries, not
     * through this list.
     */
    private List<ZipEntryItem> viewEntries;
    
    private EntryAdapter adapter;
    
    /**
     * When false, long presses and taps select nothing, and the dialog buttons stay disabled.
     */
    private boolean access;
    
    private Runnable callback;
    private AlertDialog dialog;
    
	public ZipBrowserView(Context context, File zipFile2) throws IOException {
        super(context);
		setDivider(null);
        setDividerHeight(0);
		setFastScrollEnabled(true);
        this.context = context;
		// The ZipFile is kept open so getView can open entry streams for thumbnails; an unreadable
		// archive throws IOException here.
		zipFile = new ZipFile(zipFile2);
		zipPath = zipFile2;
		allEntries = readEntries(zipFile);
		path = "";
		access = true;
		thumbnailLoader = new IconCache(this.context);
        thumbnailLoader.setRoundIcons(AppSettings.roundIcons);
		viewEntries = new ArrayList<ZipEntryItem>();
        adapter = new EntryAdapter(viewEntries);    
        setAdapter(adapter);
	}
	
	/**
	 * Toggles the folder item and each file directly inside it, recursing into subfolders. Each
	 * item flips on its own, so after a partial selection the chosen items become unselected and
	 * the rest become selected.
	 */
	private void toggleFolderSelection(List<ZipEntryItem> selection, String folderPath) {
        for (ZipEntryItem entry : allEntries) {
            if (entry.getName().equals(folderPath)) {
				if (selection.contains(entry)) {
					selection.remove(entry);
				} else {
					selection.add(entry);
				}
			} else if (entry.getParentPath().equals(folderPath)) {
                if (entry.isDirectory()) {
                    toggleFolderSelection(selection, entry.getName()); 
                } else {
                	if (selection.contains(entry)) {
						selection.remove(entry);
					} else {
						selection.add(entry);
					}
                }
            }
        }
    }
	
	/**
	 * Builds the rows for one folder: the parent link first, then subfolders, then files, each
	 * group sorted by lower-cased display name.
	 */
	private List<ZipEntryItem> listDirectory(String currentPath) {
	    List<ZipEntryItem> finalEntries = new ArrayList<ZipEntryItem>();
	    List<ZipEntryItem> dirEntries = new ArrayList<ZipEntryItem>();
	    List<ZipEntryItem> fileEntries = new ArrayList<ZipEntryItem>();
	    if (!currentPath.equals("")) {
	    	// The parent link's displayPath is the current folder, so its getParentPath gives the
	    	// folder above; for example, "res/values/" gives "res/".
	    	ZipEntryItem parentEntry = new ZipEntryItem(" ..");
	        parentEntry.setDisplayPath(currentPath);
	        parentEntry.setDirectory(true);
	        parentEntry.setParentLink(true);
	        finalEntries.add(0, parentEntry);
		}
        for (ZipEntryItem entry : allEntries) {
            if (entry.getParentPath().equals(currentPath)) {
                if (entry.isDirectory()) {
                    dirEntries.add(entry);
                } else {
                    fileEntries.add(entry);
                }
            }
        }
        NameComparator cmp = new NameComparator();
        Collections.sort(dirEntries, cmp);
        Collections.sort(fileEntries, cmp);
        finalEntries.addAll(dirEntries);
        finalEntries.addAll(fileEntries);
        return finalEntries;
    }
	
	/**
	 * Entry names may imply folders the archive never lists. Each missing prefix is added as a
	 * folder item that takes its time from the first entry needing it. For example, "a/b/c.txt"
	 * adds "a/" and "a/b/" unless they are already present.
	 */
	private List<ZipEntryItem> addImplicitDirectories(List<ZipEntryItem> entries) {
        List<ZipEntryItem> result = new ArrayList<ZipEntryItem>();
        result.addAll(entries);

        for (ZipEntryItem entry : entries) {
            String name = entry.getName();
            int lastSep = name.lastIndexOf('/');
            if (lastSep != -1) {
                String dir = name.substring(0, lastSep);
                if (dir.lastIndexOf('/') == -1) { // single-level directory
                	if (!containsDirectory(result, dir + "/")) {
                        ZipEntryItem dirEntry = new ZipEntryItem(dir + "/");
                        dirEntry.setDirectory(true);
                        dirEntry.setTime(entry.getTime());
                        result.add(dirEntry);
                    }
                } else {
                	String[] exs = dir.split("/");
                	String curr = "";
                	for (int i = 0; i < exs.length; i++) {
                    	curr += exs[i] + "/";
                    	if (!containsDirectory(result, curr)) {
                            ZipEntryItem dirEntry = new ZipEntryItem(curr);
                            dirEntry.setDirectory(true);
                            dirEntry.setTime(entry.getTime());
                            result.add(dirEntry);
                        }
					}
				}
            }
        }

        return result;
    }

    /**
     * A match needs both the exact name, trailing slash included, and the directory flag.
     */
    private boolean containsDirectory(List<ZipEntryItem> list, String dirPath) {
        for (ZipEntryItem entry : list) {
            if (entry.getName().equals(dirPath) && entry.isDirectory()) {
                return true;
            }
        }
        return false;
    }
    
    public List<ZipEntryItem> readEntries(ZipFile zipFile) {
        List<ZipEntryItem> entries = new ArrayList<ZipEntryItem>();
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        while (e.hasMoreElements()) {
        	ZipEntry entry = e.nextElement();
        	ZipEntryItem zipEntryItem = new ZipEntryItem(entry.getName());
        	// ZipEntry reports -1 for a size it does not know, and that value is stored as is.
        	zipEntryItem.setSizes(entry.getCompressedSize(), entry.getSize());
        	zipEntryItem.setDirectory(entry.isDirectory());
        	zipEntryItem.setTime(entry.getTime());
            entries.add(zipEntryItem);
        }
        entries = addImplicitDirectories(entries);
        return entries;
    }
    
	/**
	 * Row views cached as the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public int position;
		public ImageView icon;
		public TextView nameView;
		public TextView detailsView;
	}
	
	private class EntryAdapter extends BaseAdapter {
		private List<ZipEntryItem> entries;
		/**
		 * Items chosen anywhere in the tree; a folder toggle adds items from folders other than
		 * the one shown.
		 */
		private List<ZipEntryItem> selectedEntries;
		private int backColor;
		
		public EntryAdapter(List<ZipEntryItem> item) { 
			super();
			// Folder icon tint, chosen by the light or dark theme setting.
			backColor = ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
			entries = new ArrayList<ZipEntryItem>();
			entries.clear();
			entries.addAll(item);
			selectedEntries = new ArrayList<ZipEntryItem>();
		}
		
		public List<ZipEntryItem> getSelectedEntries() {
			return selectedEntries;
		}
		
		public ZipEntryItem getEntry(int position) {
			return (this.entries != null) ? this.entries.get(position) : null;
		}

		/**
		 * Also clears the selection, so each folder change drops it.
		 */
		public void setEntries(List<ZipEntryItem> item) {
			entries.clear();
			entries.addAll(item);
			clearSelection();
		}
		
		public void toggleSelection(ZipEntryItem entry) {
		    if (entry.isDirectory()) {
		    	toggleFolderSelection(selectedEntries, entry.getName());
		    } else {
		    	if (selectedEntries.contains(entry)) {
					selectedEntries.remove(entry);
				} else {
					selectedEntries.add(entry);
				}
		    }
			updateButtons();
		    notifyDataSetChanged();
		}
		
		public List<ZipEntryItem> getEntries() {
		    return entries;
		}
		
		public void clearSelection() {
			selectedEntries.clear();
			updateButtons();
			notifyDataSetChanged();
		}

		/**
		 * The positive and neutral buttons are enabled only when something is selected and access
		 * is on; dialog must already be set.
		 */
		public void updateButtons() {
			Button op = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button ot = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			boolean v = !selectedEntries.isEmpty() && access;
			op.setEnabled(v);
			ot.setEnabled(v);
		}

		public boolean hasSelection() {
			return !selectedEntries.isEmpty();
		}

		@Override
		public int getCount() {
			return (this.entries != null) ? this.entries.size() : 0;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.files_entry, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
				viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
				viewHolder.detailsView = (TextView)convertView.findViewById(R.id.details);
				convertView.setTag(viewHolder);
			} else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
			viewHolder.position = position;
			ZipEntryItem item = this.entries.get(position);
			if (item != null) {
				if (selectedEntries.contains(item)) {
					convertView.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
				if (item.isParentLink()) {
					viewHolder.detailsView.setVisibility(View.GONE);
				} else {
					String details = Toaster.formatTime(item.getTime());
					if (!item.isDirectory()) {
						// Files show the time, then the compressed size, then the uncompressed
						// size in brackets.
						details += ", " + FileUtils.formatFileSize(item.getCompressedSize(), AppSettings.fileSizeFlag) +
						" (" + FileUtils.formatFileSize(item.getSize(), AppSettings.fileSizeFlag) + ")";
					}
					viewHolder.detailsView.setVisibility(View.VISIBLE);
					viewHolder.detailsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
					viewHolder.detailsView.setText(details);
				}
				viewHolder.nameView.setText(item.getDisplayName());
				viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
				viewHolder.icon.setTag(item.getName());
				if (item.isDirectory()) {
					viewHolder.icon.setImageBitmap(thumbnailLoader.getBitmap(backColor, R.drawable.ic_folder));
				} else {
					String name = item.getDisplayName().toLowerCase();
					int[] ex = FileIconResolver.getFileIcon(context, name);

					viewHolder.icon.setImageBitmap(thumbnailLoader.getBitmap(ex[1], ex[0]));
					if (ex[0] == R.drawable.ic_image || name.endsWith(".xml") || name.endsWith(".svg")) {
                        try {
                            ZipEntry ze = zipFile.getEntry(item.getName()); 
                            ThumbnailTask2 task = new ThumbnailTask2(context, viewHolder.icon);
                            task.setExtra(item.getName());
                            InputStream stream = zipFile.getInputStream(ze);
                            task.setSource(stream, name.endsWith(".xml"), name.endsWith(".svg"));
                            try {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipPath);
                            } catch (RejectedExecutionException error) {
                                try {
                                    stream.close();
                                } catch (IOException closeError) {}
                            }
                        } catch (Exception error) {
                        }
					}
				}
				// New listeners are bound on every call, so a recycled row acts on its current
				// item.
				convertView.setOnClickListener(new ItemClickListener(item));
				convertView.setOnLongClickListener(new ItemLongClickListener(item));
			}
			return convertView;
		}
		
		private class ItemClickListener implements View.OnClickListener {
            private final ZipEntryItem item;

            ItemClickListener(ZipEntryItem item) {
                this.item = item;
            }

            /**
             * The parent link navigates up. Otherwise, while a selection exists and access is on,
             * a tap toggles the item. Only then does a tap on a folder open it; a tap on a file
             * does nothing.
             */
            @Override
            public void onClick(View view) {
                if (item.isParentLink()) {
                	openDirectory(item.getParentPath());
                } else if (hasSelection() && access) {
                	toggleSelection(item);
                } else if (item.isDirectory()) {
                	openDirectory(item.getName());
                }
            }
        }
        
		private class ItemLongClickListener implements View.OnLongClickListener {
            private final ZipEntryItem item;

            ItemLongClickListener(ZipEntryItem item) {
                this.item = item;
            }

            @Override
            public boolean onLongClick(View view) {
                // A long press starts or extends the selection and is consumed even when nothing
                // changes.
                if (access && !item.isParentLink()) {
                	toggleSelection(item);
                }
                return true;
            }
        }
		
	} 
	
	private class ZipEntryItem {
        private String name;
        private String displayPath;
        private long compressedSize;
        private long size;
        private long time;
        private boolean directory;
        private boolean parentLink;
		
		public ZipEntryItem(String name2) {
			name = name2;
			displayPath = name2;
			compressedSize = 0;
			size = 0;
			time = 0;
			directory = false;
			parentLink = false;
		}
		
		public long getCompressedSize() {
			return compressedSize;
		}
		
		public void setTime(long time) {
			this.time = time;
		}

		public void setSizes(long compressedSize, long size) {
			this.compressedSize = compressedSize;
			this.size = size;
		}
		
		public void setDisplayPath(String displayPath) {
			this.displayPath = displayPath;
		}

		public void setDirectory(boolean directory) {
			this.directory = directory;
		}
		
		public long getSize() {
			return size;
		}
		
		public void setParentLink(boolean parentLink) {
			this.parentLink = parentLink;
		}
		
		public long getTime() {
			return time;
		}
		
        public boolean isDirectory() {
			return directory;
		}
		
		public String getName() {
			return name;
		}
		
        public boolean isParentLink() {
			return parentLink;
		}
		
		/**
		 * Gives the last path segment without its slash: "res/values/" gives "values" and
		 * "res/a.xml" gives "a.xml". The parent link " .." has no slash and shows unchanged.
		 */
		public String getDisplayName() {
			String displayName = name;
			int lastSep = name.lastIndexOf('/');
			if (lastSep != -1) {
				if (!directory) {
					displayName = displayName.substring(lastSep + 1);
				} else {
					if (displayName.endsWith("/")) {
						displayName = displayName.substring(0, lastSep);
					}
					String[] exs = displayName.split("/");
					displayName = exs[exs.length - 1];
				}
			}
			return displayName;
		}
		
		/**
		 * Works on displayPath, which equals name except on the parent link. It drops one trailing
		 * slash and keeps everything up to and including the last slash, so "res/a.xml" gives
		 * "res/" and "res/" gives "".
		 */
		public String getParentPath() {
			String dummyPath = displayPath;
			String parentPath;
			if (dummyPath.endsWith("/")) {
				dummyPath = dummyPath.substring(0, dummyPath.lastIndexOf('/'));
			}
			int end = dummyPath.lastIndexOf('/');
			if (end == -1) {
			    parentPath = "";
			} else {
				parentPath = dummyPath.substring(0, end + 1);
			}
            return parentPath;
		}
		
	}
	
	/**
	 * Orders items by display name, ignoring case.
	 */
	private static class NameComparator implements Comparator<ZipEntryItem> {
        public int compareNames(ZipEntryItem n1, ZipEntryItem n2) {
            return n1.getDisplayName().toLowerCase().compareTo(n2.getDisplayName().toLowerCase());
        }

        @Override
        public int compare(ZipEntryItem n1, ZipEntryItem n2) {
            return compareNames(n1, n2);
        }
    }
    
    private class TitleUpdater implements Runnable {
		private final String path;

		TitleUpdater(String path) {
			super();
			this.path = path;
		}

		@Override
		public void run() {
			// The title reads as the archive name plus the current path, for example
			// "app.zip/res/".
			dialog.setTitle(zipPath.getName() + "/" + path);
		}

	}

	public void refresh() {
		openDirectory(path);
	}

	public void openDirectory(String p) {
		setPath(p);
		adapter.setEntries(listDirectory(p));
	}

	/**
	 * Matches exact names only, so removing a folder name leaves the items under it. Afterwards
	 * the current folder is redrawn and the selection is cleared.
	 */
	public void removeEntries(List<String> names) {
		Iterator<ZipEntryItem> iter = allEntries.iterator();
		while (iter.hasNext()) {
			ZipEntryItem ze = iter.next();
			if (names.contains(ze.getName())) {
				iter.remove();
			} 
		}
		refresh();
	} 

	private long lastBackTime = 0;
	
	/**
	 * Back first clears a selection, then goes up through the parent link row. At the root it
	 * needs a second press within 2000 ms: a press 1500 ms after the toast returns false, so the
	 * caller can close.
	 */
	public boolean onBackPressed() {
		if (adapter.hasSelection()) {
			adapter.clearSelection();
			return true;
		}
		for (ZipEntryItem item : adapter.getEntries()) {
			if (item.isParentLink()) {
				openDirectory(item.getParentPath());
				return true;
			}
		}
		long currentTime = System.currentTimeMillis();
        if ((currentTime - lastBackTime) > 2000) {
            Toast.makeText(context, R.string.click_once_more, Toast.LENGTH_SHORT).show();
            lastBackTime = currentTime;
            return true;
        } else {
        	return false;
        }
	}
	
	public void clearSelection() {
		adapter.clearSelection();
	}
	
	public String getPath() {
	    return path;
	}
	
	/**
	 * Folder items appear in the result with their trailing slash.
	 */
	public List<String> getSelection() {
		List<String> names = new ArrayList<String>();
		List<ZipEntryItem> selection = adapter.getSelectedEntries();
		for (ZipEntryItem item : selection) {
			names.add(item.getName());
		}
		return names;
	}
	
	public void setAccess(boolean access) {
		this.access = access;
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}
	
	public void setCallback(Runnable runnable) {
		callback = runnable;
	}
	
	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * The title is updated through a posted Handler only while the dialog is showing; new
	 * Handler() binds to the calling thread's Looper.
	 */
	public void setPath(String path) {
		this.path = path;
		if (dialog != null && dialog.isShowing()) {
			new Handler().post(new TitleUpdater(path));
		}
	}
}
