/*
 * Small replacement for org.apktool:brut.j.dir (ZipUtils), not served by Maven Central: packs the
 * built APK folder (and its assets) into the APK file.
 */
package brut.directory;

import brut.common.BrutException;
import brut.util.BrutIO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips every file under folder, and those under assets as "assets/...". Files whose extension
     * or entry name is in doNotCompress are stored, the rest deflated.
     */
    public static void zipFolders(File folder, File zip, File assets, Collection<String> doNotCompress) throws BrutException, IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            processFolder(folder, folder, "", out, doNotCompress);
            if (assets != null) {
                processFolder(assets, assets, "assets/", out, doNotCompress);
            }
        }
    }

    private static void processFolder(File root, File folder, String prefix, ZipOutputStream out, Collection<String> doNotCompress) throws BrutException, IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                processFolder(root, file, prefix, out, doNotCompress);
                continue;
            }
            String name = prefix + BrutIO.sanitizeFilepath(root, file.getPath().substring(root.getPath().length() + 1)).replace(File.separatorChar, '/');
            ZipEntry entry = new ZipEntry(name);
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            String extension = dot < 0 ? "" : fileName.substring(dot + 1);
            if (doNotCompress != null && (doNotCompress.contains(extension) || doNotCompress.contains(name))) {
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(file.length());
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    entry.setCrc(BrutIO.calculateCrc(in).getValue());
                }
            } else {
                entry.setMethod(ZipEntry.DEFLATED);
            }
            out.putNextEntry(entry);
            BrutIO.copy(file, out);
            out.closeEntry();
        }
    }
}
