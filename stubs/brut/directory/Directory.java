/*
 * Small replacement for org.apktool:brut.j.dir (Directory), which apktool-lib needs but Maven
 * Central does not serve: a folder or a zip file seen as a tree of '/'-separated paths. Only the
 * members apktool-lib 2.9.3 calls.
 */
package brut.directory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public interface Directory {

    char separator = '/';

    /** Paths of the files, of this level only or of the whole tree. */
    Set<String> getFiles(boolean recursive);

    Map<String, Directory> getDirs();

    boolean containsFile(String path);

    boolean containsDir(String path);

    InputStream getFileInput(String path) throws DirectoryException;

    OutputStream getFileOutput(String path) throws DirectoryException;

    Directory createDir(String path) throws DirectoryException;

    boolean removeFile(String path);

    /** Copies the file or folder at path to out/path. */
    void copyToDir(File out, String path) throws DirectoryException;

    void copyToDir(File out, String[] paths) throws DirectoryException;

    /** The zip method of the entry (0 stored, 8 deflated); -1 outside a zip. */
    int getCompressionLevel(String path) throws DirectoryException;

    long getSize(String path) throws DirectoryException;
}
