/*
 * Represents the row that returns to the parent folder in a file browser list. bind draws a folder
 * icon titled ".." and puts click and long-click listeners on the icon. Both listeners route back
 * into this object, with skipNextClick carrying state from a long press to the next click. select
 * asks the browser to open the parent unless the browser is in selection mode.
 */
package ru.solranor.apktoom.fragment.apps;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.IconCache;

/**
 * The ".." row that leads to the parent of folder. It has no path, never opens in the editor and does
 * nothing on selection hooks.
 */
public class ParentFolderItem implements ListItem {

    /**
     * The folder being listed; select opens its parent.
     */
    private final File folder;

    // Set by a long press so the click that follows it is ignored
    private boolean skipNextClick;

    public ParentFolderItem(File folder) {
        this.folder = folder;
        this.skipNextClick = false;
    }

    @Override
    public void openIn(FileCollector collector) {
    }

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public boolean openFile(FilesPagerFragment fragment) {
        return false;
    }

    /**
     * This item's type is -1, so against an item of type t it returns -1 - t. For t = 0 that is -1
     * and for t = 2 it is -3, so it sorts ahead of every item with a non-negative type. Against
     * another parent row, t = -1 gives 0.
     */
    @Override
    public int compareWith(ListItem other) {
        return -1 - other.getType();
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    @Override
    public int compareTo(Object object) {
        return compareWith((ListItem) object);
    }

    @Override
    public void reset() {
    }

    @Override
    public void bind(View view, ImageView icon, TextView title, TextView subtitle, FileBrowser browser) {
        // Color 0 is fully transparent.
        view.setBackgroundColor(0);
        IconCache iconCache = new IconCache(title.getContext());
        iconCache.setRound(AppSettings.roundIcons);
        String desc = view.getContext().getString(R.string.go_back);
        int color = ColorUtils.resolveColor(title.getContext(),
                                            AppSettings.lightTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
        icon.setImageBitmap(iconCache.render(color, R.drawable.ic_folder));
        title.setText("..");
        title.setContentDescription(desc);
        subtitle.setVisibility(View.GONE);
        icon.setContentDescription(desc);
        // Listeners go on the icon only. FolderClickListener passes the row view captured here to
        // select.
        icon.setOnClickListener(new FolderClickListener(view, browser));
        icon.setOnLongClickListener(new FolderLongClickListener(browser));
    }

    @Override
    public void unbind() {
    }

    @Override
    public boolean longSelect(View view, FileBrowser browser) {
        return false;
    }

    @Override
    public boolean select(View view, FileBrowser browser) {
        // A pending skip from a long press is used up by exactly one select call, and nothing else
        // happens on that call. For a root folder getParentFile returns null, and that null is
        // passed to onFileChosen.
        if (skipNextClick) {
            skipNextClick = false;
        } else if (!browser.isSelectionMode()) {
            browser.onFileChosen(folder.getParentFile());
        }
        return true;
    }

    class FolderClickListener implements View.OnClickListener {

        private final View view;

        private final FileBrowser browser;

        FolderClickListener(View v, FileBrowser h) {
            view = v;
            browser = h;
        }

        @Override
        public void onClick(View v) {
            select(view, browser);
        }

    }

    class FolderLongClickListener implements View.OnLongClickListener {

        private final FileBrowser browser;

        FolderLongClickListener(FileBrowser b) {
            browser = b;
        }

        @Override
        public boolean onLongClick(View v) {
            // Selection is toggled first, then skipNextClick is set only if the browser is in
            // selection mode afterwards. In that case the click after the long press is swallowed.
            // Returning true consumes the long press.
            browser.toggleSelectAll(false);
            skipNextClick = browser.isSelectionMode();
            return true;
        }

    }

}
