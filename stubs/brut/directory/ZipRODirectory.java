/*
 * Small replacement for org.apktool:brut.j.dir (ZipRODirectory), not served by Maven Central: a
 * zip file (an APK) as a read-only Directory.
 */
package brut.directory;

import brut.util.BrutIO;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipRODirectory implements Directory, Closeable {

    private final ZipFile mZip;
    private final String mPrefix;
    private final List<String> mNames;

    public ZipRODirectory(File zip) throws DirectoryException {
        try {
            mZip = new ZipFile(zip);
        } catch (IOException ex) {
            throw new DirectoryException(ex);
        }
        mPrefix = "";
        mNames = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = mZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                mNames.add(entry.getName());
            }
        }
    }

    private ZipRODirectory(ZipRODirectory parent, String prefix) {
        mZip = parent.mZip;
        mNames = parent.mNames;
        mPrefix = prefix;
    }

    @Override
    public Set<String> getFiles(boolean recursive) {
        Set<String> files = new LinkedHashSet<>();
        for (String name : mNames) {
            if (name.startsWith(mPrefix)) {
                String rel = name.substring(mPrefix.length());
                if (recursive || rel.indexOf(separator) < 0) {
                    files.add(rel);
                }
            }
        }
        return files;
    }

    @Override
    public Map<String, Directory> getDirs() {
        Map<String, Directory> dirs = new LinkedHashMap<>();
        for (String name : mNames) {
            if (name.startsWith(mPrefix)) {
                String rel = name.substring(mPrefix.length());
                int pos = rel.indexOf(separator);
                if (pos > 0 && !dirs.containsKey(rel.substring(0, pos))) {
                    dirs.put(rel.substring(0, pos), new ZipRODirectory(this, mPrefix + rel.substring(0, pos + 1)));
                }
            }
        }
        return dirs;
    }

    private ZipEntry entry(String path) throws DirectoryException {
        ZipEntry entry = mZip.getEntry(mPrefix + path);
        if (entry == null) {
            throw new DirectoryException("file not found: " + path);
        }
        return entry;
    }

    @Override
    public boolean containsFile(String path) {
        return mNames.contains(mPrefix + path);
    }

    @Override
    public boolean containsDir(String path) {
        String dir = mPrefix + path + separator;
        for (String name : mNames) {
            if (name.startsWith(dir)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public InputStream getFileInput(String path) throws DirectoryException {
        try {
            return mZip.getInputStream(entry(path));
        } catch (IOException ex) {
            throw new DirectoryException(ex);
        }
    }

    @Override
    public OutputStream getFileOutput(String path) throws DirectoryException {
        // Apktool's ZipRODirectory throws UnsupportedOperationException when asked for an output
        // stream; this stub throws a checked DirectoryException that names the zip instead.
        throw new DirectoryException("read-only: " + mZip.getName());
    }

    @Override
    public Directory createDir(String path) throws DirectoryException {
        // As with getFileOutput, apktool's ZipRODirectory throws UnsupportedOperationException
        // here, while this stub throws a DirectoryException.
        throw new DirectoryException("read-only: " + mZip.getName());
    }

    @Override
    public boolean removeFile(String path) {
        // Apktool's ZipRODirectory throws UnsupportedOperationException on removal; this stub
        // leaves the zip untouched and just returns false.
        return false;
    }

    @Override
    public void copyToDir(File out, String path) throws DirectoryException {
        if (containsFile(path)) {
            copyFile(path, out);
        } else {
            String dir = path + separator;
            for (String file : getFiles(true)) {
                if (file.startsWith(dir)) {
                    copyFile(file, out);
                }
            }
        }
    }

    @Override
    public void copyToDir(File out, String[] paths) throws DirectoryException {
        for (String path : paths) {
            copyToDir(out, path);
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
    public int getCompressionLevel(String path) throws DirectoryException {
        return entry(path).getMethod();
    }

    @Override
    public long getSize(String path) throws DirectoryException {
        return entry(path).getSize();
    }

    @Override
    public void close() throws IOException {
        mZip.close();
    }
}
