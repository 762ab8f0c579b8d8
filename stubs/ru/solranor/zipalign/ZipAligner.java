package ru.solranor.zipalign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktoom.util.AlignedZipOutputStream;

/**
 * Stands in for the zip aligner library (ru.solranor.zipalign.ZipAligner): copies a zip so that
 * the data of every stored entry starts on an alignment boundary, through the app's own
 * util/AlignedZipOutputStream. Like zipalign's exit status, align returns true when it failed;
 * without force an existing output file is a failure.
 */
public class ZipAligner {

    public static boolean align(String inFile, String outFile, int alignment, boolean force) {
        File out = new File(outFile);
        if (!force && out.exists()) {
            return true;
        }
        try (ZipFile zip = new ZipFile(inFile);
             AlignedZipOutputStream zos = AlignedZipOutputStream.createAligned(new FileOutputStream(out), alignment)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setTime(entry.getTime());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    copy.setSize(entry.getSize());
                    copy.setCompressedSize(entry.getSize());
                    copy.setCrc(entry.getCrc());
                }
                zos.putNextEntry(copy);
                try (InputStream in = zip.getInputStream(entry)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, read);
                    }
                }
                zos.closeEntry();
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
