package ru.solranor.apktoom.fragment.apps;

import java.io.File;
import java.util.List;

import ru.solranor.apktoom.fragment.FilesPagerFragment;

/**
 * Contract for a file browsing view. It covers navigation, scroll positions, queued paths, the
 * selection and whether all selected files are of one type.
 */
public interface FileBrowser {
    
    void clear();
    
    void onFileChosen(File file);
    
    void queuePathList(List<String> list);
    
    void toggleSelectAll(boolean invert);
    
    void queuePaths(String ... names);
    
    boolean isPending(String path);
    
    FilesPagerFragment getFragment();
    
    void scrollToPath(String path);
    
    void saveScrollPosition(String path);
    
    void toggleSelection(String path);
    
    void selectRange(String path);
    
    File getProjectFile();
    
    boolean isSelected(String path);
    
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
