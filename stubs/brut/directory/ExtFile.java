/*
 * Small replacement for org.apktool:brut.j.dir (ExtFile), not served by Maven Central: a File that
 * opens as a Directory, a folder as itself and any other file as a zip.
 */
package brut.directory;

import java.io.File;
import java.io.IOException;

public class ExtFile extends File {

    private Directory mDirectory;

    public ExtFile(File file) {
        super(file.getPath());
    }

    public ExtFile(File parent, String child) {
        super(parent, child);
    }

    public ExtFile(String path) {
        super(path);
    }

    public Directory getDirectory() throws DirectoryException {
        if (mDirectory == null) {
            mDirectory = isDirectory() ? new FileDirectory(this) : new ZipRODirectory(this);
        }
        return mDirectory;
    }

    public void close() throws IOException {
        if (mDirectory instanceof ZipRODirectory) {
            ((ZipRODirectory) mDirectory).close();
        }
        mDirectory = null;
    }
}
