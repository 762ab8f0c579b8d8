/*
 * Represents one file or folder row in the file browser list. bind paints the row, starts
 * background tasks for the info text and thumbnail, and wires the icon to selection actions.
 * select and openFile decide what a tap does: toggle selection, open the file, open it in the
 * internal editor, or return false for a folder so the caller handles it. The suppressClick flag
 * links the icon's long-click handler to the next select call. The highlighted flag, handler and
 * animator link reset to unbind for the highlight fade. compareWith orders rows with folders
 * first.
 */
package ru.solranor.apktoom.fragment.apps;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.storage.EditorFileTypes;
import ru.solranor.apktoom.task.FileInfoTask;
import ru.solranor.apktoom.task.ThumbnailTask2;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileIconResolver;
import ru.solranor.apktoom.util.FileTypes;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.FilesHistory;
import ru.solranor.apktoom.util.IconCache;

public class FileItem implements ListItem {
    private final File file;
    private FileBrowser browser;
    private Context context;
    /**
     * True while the row should still show the start-path highlight; reset clears it at most once.
     */
    private boolean highlighted;
    private int folderColor;
    /**
     * Set by a long click on the icon, so the next select call only clears it and does nothing
     * else.
     */
    private boolean suppressClick;
    private IconCache iconCache;
    private EditorPagerAdapter editorPages;
    private Handler handler;
    private FilesHistory history;
    /**
     * Directories under /data/app/ get the folder icon plus a thumbnail lookup. The value is
     * computed once at construction and does not follow later changes on disk.
     */
    private boolean isAppFolder;
    private View rootView;
    /**
     * Kept so unbind can stop a fade that is still running.
     */
    private ObjectAnimator highlightAnimator;

    public FileItem(File file, Context context, boolean highlightStartPath) {
        this.file = file;
        this.highlighted = highlightStartPath;
        this.context = context;
        this.folderColor = ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
        this.suppressClick = false;
        this.iconCache = new IconCache(context);
        this.iconCache.setRoundIcons(AppSettings.roundIcons);
        this.editorPages = EditorPagerAdapter.INSTANCE;
        this.handler = new Handler();
        this.isAppFolder = file.isDirectory() && file.getAbsolutePath().startsWith("/data/app/");
    }

    @Override
    public void bind(View rowView, ImageView iconView, TextView nameView, TextView infoView, FileBrowser browser) {
        this.browser = browser;
        this.rootView = rowView;
        // A new history object is made on every bind, tied to the browser passed in that time.
        history = new FilesHistory(context, browser);

        // Background priority: a selected row first, then a file open in the editor, otherwise
        // transparent (0).
        if (browser.isSelected(file.getAbsolutePath())) {
            rootView.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
        } else if (editorPages.isOpen(file)) {
            rootView.setBackgroundColor(ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
        } else {
            rootView.setBackgroundColor(0);
        }

        View borderView = rowView.findViewById(R.id.border);
        
        if (AppUtils.isMarkedFile(context, file.getAbsolutePath())) {
            borderView.setVisibility(View.VISIBLE);
        } else {
            borderView.setVisibility(View.GONE);
        }

        // Pending paths get a bold green name, and the flag is passed on to FileInfoTask.
        boolean pending = this.browser.isPending(file.getAbsolutePath());
        // The tag records which file path this icon view was last bound to.
        iconView.setTag(file.getAbsolutePath());
        String fileName = file.getName();
        
        if (pending) {
            SpannableString colored = new SpannableString(fileName);
            colored.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, fileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            colored.setSpan(new StyleSpan(Typeface.BOLD), 0, fileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(colored);
        } else {
            nameView.setText(fileName);
        }

        nameView.setContentDescription(fileName);
        FileInfoTask infoTask = new FileInfoTask(context, infoView, pending);

        // If the thread pool rejects the task, the info text is simply not filled in.
        try {
            infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } catch (RejectedExecutionException ignored) {}

        String lowerName = fileName.toLowerCase();
        // FileIconResolver returns the drawable at index 0 and the tint at index 1, matching
        // iconCache.getIcon(color, drawable). Plain folders and app folders both use the tinted
        // folder icon.
        if (file.isDirectory() && !isAppFolder) {
            iconView.setImageBitmap(iconCache.getIcon(folderColor, R.drawable.ic_folder));
        } else {
            int[] iconInfo = FileIconResolver.getFileIcon(context, lowerName);
            if (isAppFolder) {
                iconView.setImageBitmap(iconCache.getIcon(folderColor, R.drawable.ic_folder));
            } else {
                iconView.setImageBitmap(iconCache.getIcon(iconInfo[1], iconInfo[0]));
            }
            // Thumbnails load for app folders, for names FileTypes treats as images, and for any
            // name the resolver maps to the image icon. If the task is rejected, the icon set
            // above stays.
            if (isAppFolder || FileTypes.isImage(lowerName) || iconInfo[0] == R.drawable.ic_image) {
                ThumbnailTask2 thumbTask = new ThumbnailTask2(context, iconView);
                try {
                    thumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                } catch (RejectedExecutionException ignored) {}
            }
        }

        // Tapping the icon toggles selection. A long press on the icon selects a range and arms
        // suppressClick.
        iconView.setOnClickListener(new FileClickListener());
        iconView.setOnLongClickListener(new FileLongClickListener());
    }

    @Override
    public void openIn(FileCollector collector) {
        collector.onFileChosen(file);
    }

    @Override
    public boolean select(View view, FileBrowser browser) {
        boolean result = true;
        
        // Saves the parent's scroll position on every folder tap, even one that is suppressed or
        // only toggles selection.
        if (file.isDirectory()) {
            browser.saveScrollPosition(file.getParent());
        }
        if (suppressClick) {
            suppressClick = false;
        } else {
            if (browser.isSelectionMode()) {
                browser.toggleSelection(file.getAbsolutePath());
            } else {
                // Outside selection mode, a folder returns false so the caller deals with it;
                // every other path through this method returns true.
                if (file.isDirectory()) {
                    result = false;
                } else {
                    if (history != null) {
                        history.addFile(file);
                    }
                    FileUtils.openFile(file, view, browser);
                    result = true;
                }
            }
        }
        
        return result;
    }

    @Override
    public boolean longSelect(View view, FileBrowser b) {
        FileUtils.populateFileMenu(file, view, b);
        return true;
    }

    @Override
    public boolean openFile(FilesPagerFragment editor) {
        if (file.isFile()) {
            String[] nameParts = FileUtils.splitNameAndExtension(file.getName());
            boolean isText = FileUtils.isViewableAsText(context, file);
            // Opens internally only a regular file that is viewable as text or has a supported
            // extension, and only when the ext_editor preference is off. Anything else returns
            // false.
            if (isText || EditorFileTypes.isSupportedExtension(nameParts[1])) {
                if (!AppSettings.getPrefBoolean(context, "ext_editor", false)) {
                    String lowerName = file.getName().toLowerCase();
                    // .amd and .mtd names are never opened here; they fall through to false.
                    if (!lowerName.endsWith(".amd") && !lowerName.endsWith(".mtd")) {
                        editor.openFile(file);
                        if (history != null) {
                            history.addFile(file);
                        }
                        if (browser != null) {
                            browser.clear();
                        }
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    @Override
    public void unbind() {
        // Listeners are removed before end() so finishing the animation notifies no listener.
        if (highlightAnimator != null && highlightAnimator.isRunning()) {
            highlightAnimator.removeAllListeners();
            highlightAnimator.end();
            highlightAnimator.cancel();
        }
        if (handler != null) {
            // A null token removes every pending callback and message, including a queued
            // HighlightFadeTask.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void reset() {
        // Does nothing when no row has been bound; the flag then stays set for a later call.
        if (rootView != null && highlighted) {
            highlighted = false;
            int bgColor = ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey);
            rootView.setBackgroundColor(bgColor);
            // The grey shows for 300 ms, then HighlightFadeTask fades it to transparent over 500
            // ms.
            handler.postDelayed(new HighlightFadeTask(), 300L);
        }
    }

    @Override
    public int compareTo(Object item) {
        return compareWith((ListItem) item);
    }
    
    @Override
    public int getType() {
        // Type 0 marks file rows; ProjectCompileItem returns -2, and its compareWith relies on
        // that difference.
        return 0;
    }

    @Override
    public String getPath() {
        return file.getAbsolutePath();
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    // Directories come before files; otherwise the shared sorter decides
    @Override
    public int compareWith(ListItem other) {
        // Against any item that is not a FileItem this stays 1, so the file row sorts after it. A
        // folder against a file gives -1, a file against a folder keeps 1, and two folders or two
        // files go to the sorter.
        int result = 1;
        
        if (other instanceof FileItem) {
            File myFile = this.file;
            File otherFile = ((FileItem) other).file;
            
            if (myFile.isDirectory() && otherFile.isFile()) {
                result = -1;
            } else if (!otherFile.isDirectory() || !myFile.isFile()) {
                result = FileSorter.getInstance().compare(myFile, otherFile);
            }
        }
        
        return result;
    }
    
    class FileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FileItem.this.unbind();
            FileItem.this.browser.toggleSelection(FileItem.this.file.getAbsolutePath());
        }
    }
    
    class FileLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            FileItem.this.unbind();
            FileItem.this.browser.selectRange(FileItem.this.file.getAbsolutePath());
            // Makes the select call that follows this long press skip its action once.
            FileItem.this.suppressClick = true;
            return true;
        }
    }
    
    class HighlightFadeTask implements Runnable {
        @Override
        public void run() {
            // The cast holds because reset set the color with setBackgroundColor, which leaves a
            // ColorDrawable as the background.
            ColorDrawable currentBg = (ColorDrawable) FileItem.this.rootView.getBackground();
            // Animates the row's backgroundColor property from its current color to 0 (fully
            // transparent) through ArgbEvaluator.
            FileItem.this.highlightAnimator = ObjectAnimator.ofObject(
                FileItem.this.rootView, 
                "backgroundColor", 
                new ArgbEvaluator(),
                new Object[]{currentBg.getColor(), 0}
            );
            FileItem.this.highlightAnimator.setDuration(500L);
            FileItem.this.highlightAnimator.addListener(new FadeListener());
            FileItem.this.highlightAnimator.start();
        }
        
        /**
         * Every callback is empty, so attaching this listener changes nothing about the animation.
         */
        class FadeListener implements Animator.AnimatorListener {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        }
    }
}
