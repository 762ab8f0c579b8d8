/*
 * Contract for rows in the file browser list: binding views, the path, navigation, click and menu
 * handling, and the highlight fade. It extends raw Comparable, so sorting goes through compareTo.
 */
package ru.solranor.apktool.fragment.apps;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.solranor.apktool.fragment.FilesFragment;

public interface ListItem extends Comparable {

	public void bind(View view, ImageView imageview, TextView text, TextView extra, FileBrowser callback);

	public String getPath();
	
	public void openIn(FileBrowserAdapter adapter);
	
	public int getKind();
	
	public boolean isHighlighted();
	
	public void fadeHighlight();
	
	public boolean onItemClick(View view, FileBrowser callback);
	
	public boolean showMenu(View view, FileBrowser callback);
	
	public boolean openFile(FilesFragment fragment);
	
	public void cancelFade();
	
}
