package ru.solranor.apktoom.fragment.apps;

import java.io.File;
import java.util.List;

import ru.solranor.apktoom.fragment.FilesPagerFragment;

/**
 * Contract for a file browsing view. It covers the current path and root, filters by extension,
 * prefix and suffix, excluded paths, and single or multi selection.
 */
public interface FileBrowser {
    
    void clear();
    
    void onFileChosen(File file);
    
    void setSelection(List<String> list);
    
    void toggleSelectAll(boolean multiSelect);
    
    void addNames(String ... names);
    
    boolean isExcluded(String path);
    
    FilesPagerFragment getFragment();
    
    void scrollToPath(String ext);
    
    void saveScrollPosition(String suffix);
    
    void toggleSelection(String prefix);
    
    void selectRange(String path);
    
    File getPath();
    
    boolean isSelected(String ext);
    
    List<String> getSelection();
    
    File[] getFiles();
    
    boolean isAllApk();
    
    boolean isAllDex();
    
    boolean isAllJar();
    
    boolean isAllXml();
    
    boolean isEmpty();
    
    boolean isAllPng();
    
    boolean isAllImages();
    
    boolean isSelectionMode();
}
