/*
 * Small replacement for org.apktool:brut.j.util (BrutIO), which apktool-lib needs but Maven
 * Central does not serve. Only the members apktool-lib 2.9.3 calls.
 */
package brut.util;

import brut.common.BrutException;
import brut.common.InvalidUnknownFileException;
import brut.common.RootUnknownFileException;
import brut.common.TraversalUnknownFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BrutIO {

    /**
     * Apktool's BrutIO closes both streams quietly; here an exception from closing either stream
     * is thrown to the caller, though out is still closed when closing in fails.
     */
    public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        try {
            copy(in, out);
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    public static void copy(File inputFile, ZipOutputStream outputFile) throws IOException {
        try (InputStream in = new FileInputStream(inputFile)) {
            copy(in, outputFile);
        }
    }

    public static void copy(ZipFile inputFile, ZipOutputStream outputFile, ZipEntry entry) throws IOException {
        try (InputStream in = inputFile.getInputStream(entry)) {
            copy(in, outputFile);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    public static CRC32 calculateCrc(InputStream input) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[8192];
        int n;
        while ((n = input.read(buf)) != -1) {
            crc.update(buf, 0, n);
        }
        return crc;
    }

    public static long recursiveModifiedTime(File[] files) {
        long modified = 0;
        for (File file : files) {
            modified = Math.max(modified, recursiveModifiedTime(file));
        }
        return modified;
    }

    public static long recursiveModifiedTime(File file) {
        long modified = file.lastModified();
        if (file.isDirectory()) {
            File[] subs = file.listFiles();
            if (subs != null) {
                modified = Math.max(modified, recursiveModifiedTime(subs));
            }
        }
        return modified;
    }

    /** The entry's path inside directory, refused when it is empty, absolute or leaves it. */
    public static String sanitizeFilepath(File directory, String entry) throws IOException, BrutException {
        if (entry.length() == 0) {
            throw new InvalidUnknownFileException("Invalid Unknown File");
        }
        if (new File(entry).isAbsolute()) {
            throw new RootUnknownFileException("Absolute Unknown Files is not allowed");
        }
        String dirPath = directory.getCanonicalPath() + File.separator;
        String entryPath = new File(directory, entry).getCanonicalPath();
        if (!entryPath.startsWith(dirPath)) {
            throw new TraversalUnknownFileException("Directory Traversal is not allowed");
        }
        return entryPath.substring(dirPath.length());
    }

    public static boolean detectPossibleDirectoryTraversal(String entry) {
        if (OSDetection.isWindows()) {
            return entry.contains("..\\") || entry.contains("\\..");
        }
        return entry.contains("../") || entry.contains("/..");
    }
}
