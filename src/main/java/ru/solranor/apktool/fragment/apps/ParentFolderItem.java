/*
 * Row for ".." at the top of a file browser list. Tapping its icon moves the browser to the parent
 * of the given folder unless the browser is in selection mode. A long press calls
 * toggleSelectAll(false) and sets a flag so the next click is ignored once.
 */
package ru.solranor.apktool.fragment.apps;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.IconDrawer;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktoom.R;

public class ParentFolderItem implements ListItem {

	private final File folder;
	private boolean skipClick;

	public ParentFolderItem(File folder) {
		this.folder = folder;
		this.skipClick = false;
	}

	@Override
	public void openIn(FileBrowserAdapter adapter) {
	}

	public int compareRank(ListItem item) {
		// Example: against another parent row of kind -1 this gives 0, against kind 0 it gives -1
		// so this row sorts first, and against kind -2 it gives 1.
		return -1 - item.getKind();
	}

	public void fadeHighlight() {}

	public void bind(final View row, ImageView icon, TextView title, TextView details, final FileBrowser browser) {
		row.setBackgroundColor(Color.TRANSPARENT);
		IconDrawer id = new IconDrawer(title.getContext());
		id.setStyle(Prefs.iconStyle);
		String goBack = row.getContext().getString(R.string.go_back);
		// The folder icon is drawn in the chosen icon style, with a color resolved for the current
		// theme.
		icon.setImageBitmap(id.draw(ColorUtils.resolveColor(title.getContext(), Prefs.darkTheme ? R.color.colorFolderLight:R.color.colorFolderDark), R.drawable.ic_folder));
		title.setText("..");
		title.setContentDescription(goBack);
		details.setVisibility(View.GONE);
		icon.setContentDescription(goBack);

		icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onItemClick(row, browser);
				}
			});

		icon.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					browser.toggleSelectAll(false);

					// If the browser is in selection mode after the toggle, the click that follows
					// this long press is swallowed by onItemClick.
					skipClick = browser.isSelectionMode();
					return true;
				}
			});
	}

	public int compareTo(Object obj) {
		return compareRank((ListItem) obj);
	}

	public int getKind() {
		return -1;
	}

	public boolean isHighlighted() {
		return false;
	}

	public boolean onItemClick(View v, FileBrowser browser) {
		// The flag is reset after swallowing one click. At the file system root getParentFile
		// returns null, and that null is passed to navigateTo.
		if (skipClick) skipClick = false;
		else if (!browser.isSelectionMode())
			browser.navigateTo(folder.getParentFile());
		// The click is reported as handled in every branch.
		return true;
	}

	public boolean openFile(FilesFragment files) {
		return false;
	}

	public void cancelFade() {}

	public boolean showMenu(View v, FileBrowser browser) {
		return false;
	}

	/**
	 * The row has no path of its own, so it cannot be opened and shows no menu.
	 */
	public String getPath() {
		return null;
	}

}
