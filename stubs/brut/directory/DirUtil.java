/*
 * Small replacement for org.apktool:brut.j.dir (DirUtil), not served by Maven Central.
 */
package brut.directory;

import brut.util.BrutIO;

import java.io.IOException;

public class DirUtil {

    /** Copies a file, or every file under a folder, from in to out under the name outFile. */
    public static void copyToDir(Directory in, Directory out, String inFile, String outFile) throws DirectoryException {
        try {
            if (in.containsDir(inFile)) {
                String prefix = inFile + Directory.separator;
                for (String file : in.getFiles(true)) {
                    if (file.startsWith(prefix)) {
                        BrutIO.copyAndClose(in.getFileInput(file), out.getFileOutput(outFile + Directory.separator + file.substring(prefix.length())));
                    }
                }
            } else {
                BrutIO.copyAndClose(in.getFileInput(inFile), out.getFileOutput(outFile));
            }
        } catch (IOException ex) {
            throw new DirectoryException("Error copying file: " + inFile, ex);
        }
    }
}
