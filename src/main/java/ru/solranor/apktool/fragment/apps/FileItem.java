/*
 * Represents one file or directory row in the file browser list. bind fills the row's views,
 * starts background tasks for the details text and thumbnails, and sends icon taps to selection.
 * Clicks on the row go through onItemClick: a file is opened, while a directory returns false to
 * the caller. fadeHighlight shows a grey highlight and fades it to transparent, and cancelFade
 * stops that fade. The row view, callback and recent-files list are set only by bind, so the
 * highlight fade and the editor refresh do nothing until the row has been bound.
 */
package ru.solranor.apktool.fragment.apps;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktool.fragment.editor.EditorTabAdapter;
import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.task.FileInfoTask;
import ru.solranor.apktool.task.ThumbnailTask;
import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.FileIconResolver;
import ru.solranor.apktool.util.IconDrawer;
import ru.solranor.apktool.util.MediaTypes;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.RecentFiles;
import ru.solranor.apktoom.R;
import ru.solranor.apktool.xml.FileTypes;

public class FileItem implements ListItem {
	
	/**
	 * Holds the running highlight fade so that cancelFade can stop it part way.
	 */
	private ObjectAnimator fadeAnimator;
	
	private RecentFiles recentFiles;
	
	private View itemView;
	
	/**
	 * highlighted marks a row still showing its highlight; ignoreClick makes the next onItemClick
	 * be swallowed once after a long press on the icon; inAppDir is fixed in the constructor.
	 */
	private boolean highlighted, ignoreClick, inAppDir;
	
	private int folderColor;
	
	private File file;
	
	private FileBrowser callback;
	
	private Context context;
	
	private IconDrawer icondrawer;

	private EditorTabAdapter editorTabs;
	
	private Handler handler;
	
	public FileItem(File f, Context c, boolean h) {
		file = f;
		highlighted = h;
		context = c;
		// The folder tint is the opposite shade to the theme: the light folder color on a dark
		// theme, the dark one otherwise.
		folderColor = ColorUtils.getColor(context, Prefs.darkTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
		ignoreClick = false;
		icondrawer = new IconDrawer(c);
		icondrawer.setStyle(Prefs.iconStyle);
		editorTabs = EditorTabAdapter.instance;
		// new Handler() binds to the Looper of the thread that builds the item; the delayed fade
		// is posted on it.
		handler = new Handler();
		// Directories of installed apps are shown with a folder icon and a loaded thumbnail
		inAppDir = f.isDirectory() && f.getAbsolutePath().startsWith("/data/app/");
	}
	
	@Override
	public void openIn(FileBrowserAdapter adapter) {
		adapter.navigateTo(file);
	}
	
	@Override
	public boolean onItemClick(View view, FileBrowser callback) {
		if (file.isDirectory()) {
			// The parent's scroll position is saved before the ignoreClick and selection checks,
			// so even a swallowed or selecting click on a directory records it.
			callback.saveScrollPosition(file.getParent());
		}
		if (ignoreClick) {
			ignoreClick = false;
			return true;
		}
		if (callback.isSelectionMode()) {
			callback.toggleSelection(file.getAbsolutePath());
			return true;
		}
		if (file.isDirectory()) {
			// Directories return false, so the caller handles them.
			return false;
		}
		if (recentFiles != null) {
			recentFiles.add(file);
		}
		FileActions.openFile(file, view, callback);
		return true;
	}
	
	@Override
	public boolean openFile(FilesFragment fragment) {
		if (file.isFile()) {
			String extension = FileActions.splitFileName(file.getName())[1];
			// The built-in editor is used only when all of these hold: the file is text or has an
			// editable extension, the ext_editor preference is off, and the lowercased name ends
			// in neither .amd nor .mtd. For example, "Data.AMD" lowercases to "data.amd", so it
			// falls through and returns false.
			if ((FileActions.isTextFile(context, file) || FileTypes.isEditableExtension(extension)) && !Prefs.getBoolean(context, "ext_editor", false) && !file.getName().toLowerCase().endsWith(".amd") && !file.getName().toLowerCase().endsWith(".mtd")) {
				fragment.showFile(file);
				if (recentFiles != null) {
					recentFiles.add(file);
				}
				if (callback != null) {
					// callback is set only by bind, so an item that was never bound skips the
					// refresh.
					callback.refresh();
				}	
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean showMenu(View view, FileBrowser callback) {
		FileActions.showFileMenu(file, view, callback);
		return true;
	}
	
	@Override
	public void fadeHighlight() {
		// There is nothing to fade until bind has supplied the row view.
		if (itemView == null) {
			return;
		}
		if (highlighted) {
			highlighted = false;
			// highlighted is cleared first, so repeat calls do nothing; the row turns the same
			// grey used for open editor tabs, and FadeRunnable starts 300 ms later.
			itemView.setBackgroundColor(ColorUtils.getColor(context, Prefs.darkTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
			handler.postDelayed(new FadeRunnable(), 300);
		}
	}
	
	@Override
	public void cancelFade() {
		// Listeners are removed before end(), so FadeListener gets no end callback; end() sets the
		// background to its final, transparent color.
		if (fadeAnimator != null && fadeAnimator.isRunning()) {
			fadeAnimator.removeAllListeners();
			fadeAnimator.end();
			fadeAnimator.cancel();
		}
		if (handler != null) {
			// A null token clears every pending post on this item's handler, including a
			// FadeRunnable that has not run yet.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void bind(View itemView, ImageView icon, TextView text1, TextView text2, FileBrowser callback) {
		this.callback = callback;
		this.itemView = itemView;
		// A new RecentFiles is built on each bind, tied to the current callback.
		recentFiles = new RecentFiles(context, callback);
		// Background priority: a selected row is light blue, otherwise a file open in an editor
		// tab is grey, otherwise the background is cleared to 0 (transparent).
		if (callback.isSelected(file.getAbsolutePath())) {
			this.itemView.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
		} else if (editorTabs.isOpen(file)) {
			this.itemView.setBackgroundColor(ColorUtils.getColor(context, Prefs.darkTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
		} else {
			this.itemView.setBackgroundColor(0);
		}
		View v = (View)itemView.findViewById(R.id.border);
		// The border is VISIBLE (0) for marked paths and GONE (8) for the rest.
		if (ApkUtils.isFileMarked(context, file.getAbsolutePath())) {
			v.setVisibility(0);
		} else {
			v.setVisibility(8);
		}
		boolean flag = this.callback.isPending(file.getAbsolutePath());
		icon.setTag(file.getAbsolutePath());
		String name = file.getName();
		if (flag) {
			SpannableString spannablestring = new SpannableString(name);
			// Pending paths get a dark-green, bold (style 1) name; both spans cover the whole name
			// with flag 33, SPAN_EXCLUSIVE_EXCLUSIVE.
			spannablestring.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, name.length(), 33);
			spannablestring.setSpan(new StyleSpan(1), 0, name.length(), 33);
			text1.setText(spannablestring);
		} else {
			text1.setText(name);
		}
		text1.setContentDescription(name);
		// File details load off the UI thread into text2; if the thread pool rejects the task, the
		// exception is swallowed and text2 keeps its old text.
		FileInfoTask fileinfotask = new FileInfoTask(context, text2, flag);
		try {
			fileinfotask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { 
					file
				});
		} catch (RejectedExecutionException e) {
			
		}
		String name1 = name.toLowerCase();
		// App directories also get the tinted folder. Other files use FileIconResolver's pair,
		// where ai[0] is the drawable and ai[1] the color, as the drawIcon(color, drawable)
		// argument order shows.
		if (file.isDirectory() && !inAppDir) {
			icon.setImageBitmap(icondrawer.drawIcon(folderColor, R.drawable.ic_folder));
		} else {
			int[] ai = FileIconResolver.getFileIcon(context, name1);
			if (inAppDir) {
				icon.setImageBitmap(icondrawer.drawIcon(folderColor, R.drawable.ic_folder));
			} else {
				icon.setImageBitmap(icondrawer.drawIcon(ai[1], ai[0]));
			}
			// A thumbnail is loaded for app directories, for names MediaTypes counts as images,
			// and for any name whose resolved icon is ic_image. The task draws into the same icon
			// view that was tagged with the path above.
			if (inAppDir || MediaTypes.isImage(name1) || ai[0] == R.drawable.ic_image) {
				ThumbnailTask thumbnailtask = new ThumbnailTask(context, icon);
				try {
					thumbnailtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
				} catch (RejectedExecutionException e) {
					
				}
			}
		}
		// Icon taps skip onItemClick and go straight to selection.
		icon.setOnClickListener(new ClickListener());
		icon.setOnLongClickListener(new LongClickListener());
	}
	
	@Override
	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	public int getKind() {
		// Every file item returns kind 0.
		return 0;
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}
	
	@Override
	public int compareTo(Object o) {
		return compareItem((ListItem)o);
	}
	
	class ClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			cancelFade();
			callback.toggleSelection(file.getAbsolutePath());
		}
		
	}
	
	class LongClickListener implements View.OnLongClickListener {
		
		@Override
		public boolean onLongClick(View v) {
			cancelFade();
			callback.selectRange(file.getAbsolutePath());
			// The long press selects a range, and the next onItemClick call is swallowed once.
			ignoreClick = true;
			return true;
		}
	}
	
	// Directories sort before files; other items sort after file items
	public int compareItem(ListItem item) {
		if (item instanceof FileItem) {
			File file1 = file;
			File file2 = ((FileItem)item).file;
			if (file1.isDirectory() && file2.isFile()) {
				return -1;
			} else if (file2.isDirectory() && file1.isFile()) {
				return 1;
			} else {
				// Two directories or two files are ordered by FileComparator.
				return FileComparator.getInstance().compare(file1, file2);
			}
		} else {
			return 1;
		}
	}
	
	class FadeRunnable implements Runnable {
		
		@Override
		public void run() {
			ColorDrawable colorDrawable = (ColorDrawable)itemView.getBackground();
			// The cast relies on the ColorDrawable that setBackgroundColor left in fadeHighlight.
			// ObjectAnimator drives the "backgroundColor" property through setBackgroundColor,
			// fading from that color to 0, transparent, over 500 ms.
			fadeAnimator = ObjectAnimator.ofObject(itemView, "backgroundColor", new ArgbEvaluator(), new Object[] {
					new Integer(colorDrawable.getColor()), 
					new Integer(0)
				});
			fadeAnimator.setDuration(500);
			fadeAnimator.addListener(new FadeListener());
			fadeAnimator.start();
		}
		
		class FadeListener implements android.animation.Animator.AnimatorListener {
			
			@Override
			public void onAnimationCancel(Animator a) { }
			
			@Override
			public void onAnimationEnd(Animator a) { }
			
			@Override
			public void onAnimationRepeat(Animator a) { }
			
			@Override
			public void onAnimationStart(Animator a) { }
			
		}
		
	}
	
}
