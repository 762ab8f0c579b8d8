/*
 * The OS/file helper of the resource decoder/builder library the app bundles (its OS.rmdir), under
 * its obfuscated name. Hands on to lib.io.DirectoryUtils.
 */
package a.d;

import java.io.File;

import lib.io.DirectoryUtils;

public class f {

    /** Deletes a folder with all it holds (or a file). */
    public static void a(File dir) {
        DirectoryUtils.deleteRecursively(dir);
    }

    public static void a(String dir) {
        DirectoryUtils.deleteRecursively(dir);
    }
}
