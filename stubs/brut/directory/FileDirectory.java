/*
 * Small replacement for org.apktool:brut.j.dir (FileDirectory), not served by Maven Central: a
 * folder on disk as a Directory.
 */
package brut.directory;

import brut.util.BrutIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FileDirectory implements Directory {

    private final File mDir;

    public FileDirectory(File dir) throws DirectoryException {
        if (!dir.isDirectory()) {
            throw new DirectoryException("directory must be a directory: " + dir);
        }
        mDir = dir;
    }

    public FileDirectory(String dir) throws DirectoryException {
        this(new File(dir));
    }

    @Override
    public Set<String> getFiles(boolean recursive) {
        Set<String> files = new LinkedHashSet<>();
        collect(mDir, "", recursive, files);
        return files;
    }

    private static void collect(File dir, String prefix, boolean recursive, Set<String> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            if (file.isFile()) {
                files.add(prefix + file.getName());
            } else if (recursive && file.isDirectory()) {
                collect(file, prefix + file.getName() + separator, true, files);
            }
        }
    }

    @Override
    public Map<String, Directory> getDirs() {
        Map<String, Directory> dirs = new LinkedHashMap<>();
        File[] list = mDir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    try {
                        dirs.put(file.getName(), new FileDirectory(file));
                    } catch (DirectoryException ignored) {
                    }
                }
            }
        }
        return dirs;
    }

    private File file(String path) {
        return new File(mDir, path.replace(separator, File.separatorChar));
    }

    @Override
    public boolean containsFile(String path) {
        return file(path).isFile();
    }

    @Override
    public boolean containsDir(String path) {
        return file(path).isDirectory();
    }

    @Override
    public InputStream getFileInput(String path) throws DirectoryException {
        try {
            return new FileInputStream(file(path));
        } catch (IOException ex) {
            throw new DirectoryException(ex);
        }
    }

    @Override
    public OutputStream getFileOutput(String path) throws DirectoryException {
        File out = file(path);
        out.getParentFile().mkdirs();
        try {
            return new FileOutputStream(out);
        } catch (IOException ex) {
            throw new DirectoryException(ex);
        }
    }

    @Override
    public Directory createDir(String path) throws DirectoryException {
        File dir = file(path);
        dir.mkdirs();
        return new FileDirectory(dir);
    }

    @Override
    public boolean removeFile(String path) {
        return file(path).delete();
    }

    @Override
    public void copyToDir(File out, String path) throws DirectoryException {
        if (containsDir(path)) {
            for (String sub : new FileDirectory(file(path)).getFiles(true)) {
                copyFile(path + separator + sub, out);
            }
        } else {
            copyFile(path, out);
        }
    }

    @Override
    public void copyToDir(File out, String[] paths) throws DirectoryException {
        for (String path : paths) {
            if (containsFile(path) || containsDir(path)) {
                copyToDir(out, path);
            }
        }
    }

    private void copyFile(String path, File out) throws DirectoryException {
        File dest = new File(out, path.replace(separator, File.separatorChar));
        dest.getParentFile().mkdirs();
        try {
            BrutIO.copyAndClose(getFileInput(path), new FileOutputStream(dest));
        } catch (IOException ex) {
            throw new DirectoryException("Error copying file: " + path, ex);
        }
    }

    @Override
    public int getCompressionLevel(String path) {
        return -1;
    }

    @Override
    public long getSize(String path) {
        return file(path).length();
    }
}
