/*
 * Contract for one row of a file list: a row binds to and unbinds from its views, reacts to tap
 * and long press, opens files and orders itself against other rows.
 */
package ru.solranor.apktoom.fragment.apps;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.solranor.apktoom.fragment.FilesPagerFragment;

public interface ListItem
  extends Comparable
{
  void bind(View view, ImageView icon, TextView name, TextView descr, FileBrowser filebrowser);
  
  void reset();
  
  void openIn(FileCollector collector);
  
  boolean select(View view, FileBrowser filebrowser);
  
	boolean openFile(FilesPagerFragment f);
  
  void unbind();
  
  boolean longSelect(View v, FileBrowser b);
  
  boolean isHighlighted();
  
  String getPath();
  
  int getType();
  
  int compareWith(ListItem other);
}
