/*
 * The recursive file helper of the library the app bundles (also reached as a.d.f and, inside the
 * library, brut.util.OS), written from its callers: deletes and copies folders.
 */
package lib.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.core.FileOperationException;

public class DirectoryUtils {

    /** Deletes a file, or a folder with all it holds. A missing path is left alone. */
    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File sub : files) {
                // a link to a folder is removed, not followed
                if (sub.isDirectory() && !isLink(sub)) {
                    deleteRecursively(sub);
                } else {
                    sub.delete();
                }
            }
        }
        file.delete();
    }

    private static boolean isLink(File file) {
        try {
            File inCanonicalParent = new File(file.getParentFile().getCanonicalFile(), file.getName());
            return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent.getAbsoluteFile());
        } catch (IOException ex) {
            return false;
        }
    }

    public static void deleteRecursively(String path) {
        if (path != null) {
            deleteRecursively(new File(path));
        }
    }

    /** Copies the files and folders in src into dest (made if missing), replacing files there. */
    public static void copyDirectory(File src, File dest) throws FileOperationException {
        File[] files = src.listFiles();
        if (files == null) {
            throw new FileOperationException("Could not read folder: " + src);
        }
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new FileOperationException("Could not make folder: " + dest);
        }
        byte[] buf = new byte[8192];
        for (File file : files) {
            File destFile = new File(dest, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, destFile);
                continue;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(destFile)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } catch (IOException ex) {
                throw new FileOperationException("Could not copy file: " + file, ex);
            }
        }
    }
}
