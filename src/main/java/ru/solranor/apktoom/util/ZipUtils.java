/*
 * Reads, extracts, copies and builds zip archives. listEntries and extractZipFiltered walk a
 * ZipFile's entries. Extraction filters entries against a name list, can strip a shared leading
 * folder, checks that each target stays inside the output folder, and writes through a buffer
 * sized by Constants.getBufferSize(). copyZipExcluding and zipFilesWithMode write through
 * AlignedZipOutputStream; zipFilesWithMode packs a file tree and can first merge in the entries of
 * the archive it replaces. No state is kept between calls, and each method that touches an archive
 * opens and closes it within the call.
 */
package ru.solranor.apktoom.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Returns the length of the leading folder that all names share, slash included. For
     * "res/a.png" and "res/values/b.xml" this is 4. Any name without a slash gives indexOf -1 and
     * so a result of 0, which means nothing is stripped; so do names under different folders.
     */
    private static int findCommonPrefixLength(
            List<String> entries,
            boolean includeDirs,
            boolean stripParents) {
        // Stripping happens only when the caller asks for exact resource names (includeDirs) and
        // for stripping, and only when there is at least one name to compare.
        if (!includeDirs || !stripParents || entries == null || entries.isEmpty())
            return 0;
        int shortestPrefix = Integer.MAX_VALUE;
        for (String entry : entries) {
            // Only the first slash counts, so just the top folder is ever stripped: for
            // "res/values/a.xml" the prefix is "res/" (4), not "res/values/".
            int slash = entry.indexOf('/');
            int prefixLength = slash + 1;
            // Names under different top folders share no folder, so nothing is stripped.
            if (!entry.regionMatches(0, entries.get(0), 0, prefixLength))
                return 0;
            if (prefixLength < shortestPrefix)
                shortestPrefix = prefixLength;
        }
        return shortestPrefix;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended before the prefix test so that a folder "/out" does not accept
     * "/outside/x". The folder itself counts as inside.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(folderPath)) return true;
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Returns name unchanged unless existing holds it; otherwise it tries " (1)", " (2)" and so on
     * until a free name is found. The counter goes before the extension only when the last dot
     * follows the last slash, so "img/a.png" becomes "img/a (1).png" while "lib.v2/file" becomes
     * "lib.v2/file (1)". The caller must add the result to existing itself.
     */
    private static String makeUniqueName(
            String name,
            List<String> existing) {

        if (!existing.isEmpty() && existing.contains(name)) {

            int count = 1;
            int dotIndex = name.lastIndexOf('.');
            int slashIndex = name.lastIndexOf('/');
            if (dotIndex > slashIndex) {
                while (true) {
                    String newName = name.substring(0, dotIndex) + " (" + count + ")" + name.substring(dotIndex);
                    if (!existing.contains(newName)) {
                        name = newName;
                        break;
                    }
                    count++;
                }
            } else {
                while (true) {
                    String newName = name + " (" + count + ")";
                    if (!existing.contains(newName)) {
                        name = newName;
                        break;
                    }
                    count++;
                }
            }
        }
        return name;
    }

    /**
     * Returns, in archive order, the names of all entries except files whose name ends with
     * backExt; directory entries are always kept. With backExt ".bak", "a.bak" is left out and
     * "a.txt" is kept. The finally block closes the archive even when reading fails.
     */
    public static List<String> listEntries(String zipPath, String backExt) throws IOException {

        List<String> names = new ArrayList<>();

        ZipFile zip = new ZipFile(zipPath);

        try {

        Enumeration<? extends ZipEntry> entries = zip.entries();

        while (entries.hasMoreElements()) {

            ZipEntry entry = entries.nextElement();

            String name = entry.getName();

            if (entry.isDirectory() || !name.endsWith(backExt))
                names.add(name);

        }

        } finally {

            zip.close();

        }

        return names;

    }

    /**
     * Flattens the given files into one pre-order list, in which each directory comes right before
     * everything under it, at any depth. A null array, which listFiles gives for a folder it
     * cannot read, yields an empty list, so such a folder contributes only itself.
     */
    private static List<File> listFilesRecursive(File[] files) {

        List<File> list = new ArrayList<>();

        if (files != null)
            for (int i = 0; i < files.length; i++) {

                File file = files[i];

                list.add(file);

                if (file.isDirectory()) list.addAll(listFilesRecursive(file.listFiles()));
            }

        return list;

    }

    /**
     * Extracts without stripping a shared folder and without name prefixes.
     */
    public static void extractZip(
            Context context,
            File zipFile,
            File outputFolder,
            List<String> names,
            boolean onlyResources
    ) throws Exception {
        extractZipFiltered(context, zipFile, outputFolder, names, onlyResources, false, null);
    }

    /**
     * Same as the previous overload, but expandMap supplies per-entry prefixes for the extracted
     * file names.
     */
    public static void extractZip(
            Context context,
            File zipFile,
            File outputFolder,
            List<String> names,
            boolean onlyResources,
            Map<String, String> expandMap
    ) throws Exception {
        extractZipFiltered(context, zipFile, outputFolder, names, onlyResources, false, expandMap);
    }

    /*
     * Extracts the entries listed in "names" (all entries when it is null or
     * empty). Unless onlyResources is set, entries whose name ends with one of
     * the listed names are extracted too. When onlyResources and stripParents
     * are both set, the leading folder that all listed names share is cut off
     * the extracted paths.
     */
    public static void extractZipFiltered(
            Context context,
            File zipFile,
            File outputFolder,
            List<String> names,
            boolean onlyResources,
            boolean stripParents,
            Map<String, String> expandMap
    ) throws Exception {

        // An existing plain file at the output path stops extraction before the archive is opened.
        if (outputFolder.exists() && outputFolder.isFile())
            throw new Exception("File \"" + outputFolder.getAbsolutePath() + "\" is exists, break");

        if (!outputFolder.exists() && !outputFolder.mkdirs())
            throw new Exception("Failed to create folder \"" + outputFolder.getAbsolutePath() + "\", break");

        // A non-zero length requires onlyResources, which turns off suffix matching. Every
        // extracted entry is then one of the names, so it is long enough for the substring below.
        // An empty or null list gives 0, and all entries are extracted.
        int commonPrefixLength = findCommonPrefixLength(names, onlyResources, stripParents);

        byte[] buffer = new byte[Constants.getBufferSize()];

        ZipFile zipFileHandle = new ZipFile(zipFile);

        try {

        Enumeration<? extends ZipEntry> zipEntries = zipFileHandle.entries();

        while (zipEntries.hasMoreElements()) {

            ZipEntry zipEntry = zipEntries.nextElement();

            String entryName = zipEntry.getName();

            boolean shouldExtract;

            if (names == null || names.isEmpty()) {

                shouldExtract = true;

            } else {

                // An exact match is tried first. With onlyResources false, a suffix match also
                // counts, so the name "a.png" selects both "res/a.png" and "xa.png".
                shouldExtract = names.contains(entryName);

                if (!shouldExtract && !onlyResources) {
                    for (String name : names) {
                        if (entryName.endsWith(name)) {
                            shouldExtract = true;
                            break;
                        }
                    }
                }
            }

            if (!shouldExtract) continue;

            // With names "res/a.png" and "res/values/b.xml" the length is 4, so the files land at
            // "a.png" and "values/b.xml" in the output folder.
            if (commonPrefixLength > 0)
                entryName = entryName.substring(commonPrefixLength);

            // Rejects entry names that resolve outside the output folder, such as "../x". The
            // archive is closed before throwing, the remaining entries are not processed, and
            // files already extracted stay in place.
            if (!isInsideFolder(outputFolder, new File(outputFolder, entryName))) {
                zipFileHandle.close();
                throw new Exception("Entry \"" + zipEntry.getName() + "\" is outside of folder \"" + outputFolder.getAbsolutePath() + "\", break");
            }

            createParentDirs(entryName, zipEntry.isDirectory(), outputFolder);

            if (!zipEntry.isDirectory()) {

                String split[] = FileUtils.splitNameAndExtension(entryName);

                if (!split[1].equals(""))
                    split[1] = "." + split[1];

                // Optional prefix from the map, prepended to the file name.
                if (expandMap != null) {
                    // The lookup key is the name after stripping, so with a prefix of 4 the map
                    // needs "a.png", not "res/a.png".
                    String expandPrefix = expandMap.get(entryName);
                    if (expandPrefix != null)
                        split[0] = expandPrefix + split[0];
                }

                // The base name and the extension are passed separately, so any map prefix goes
                // before the extension. The path is checked again below because this name is not
                // the entry name that was checked above.
                String fileName = FileUtils.getUniqueName(
                        context,
                        outputFolder.getAbsolutePath(),
                        split[0],
                        split[1],
                        0
                );

                File extractedFile = new File(outputFolder + File.separator + fileName);

                if (!isInsideFolder(outputFolder, extractedFile)) {
                    zipFileHandle.close();
                    throw new Exception("Entry \"" + zipEntry.getName() + "\" is outside of folder \"" + outputFolder.getAbsolutePath() + "\", break");
                }

                extractedFile.createNewFile();

                BufferedInputStream inputStream = new BufferedInputStream(
                        zipFileHandle.getInputStream(zipEntry),
                        buffer.length
                );

                BufferedOutputStream outputStream = new BufferedOutputStream(
                        new FileOutputStream(extractedFile),
                        buffer.length
                );

                try {

                    // Copies the entry in buffer-sized chunks until read returns -1. The finally
                    // block closes both streams even if a read or write throws.
                    while (true) {

                        int bytesRead = inputStream.read(buffer);

                        if (bytesRead == -1) break;

                        outputStream.write(buffer, 0, bytesRead);

                    }


                } finally {

                    inputStream.close();

                    outputStream.close();

                }

            }

        }

        } finally {

        zipFileHandle.close();

        }

    }

    /**
     * Copies the entries of apk into a new archive at out, in source order. It skips entries with
     * a null name, names that Toaster.isIgnored accepts, and names listed in exclude. The data is
     * read uncompressed and written again into a fresh ZipEntry, so only the name, the method,
     * and, for stored entries, the sizes and CRC carry over.
     */
    public static void copyZipExcluding(String apk, String out, List<String> exclude) throws IOException {

        ZipFile zin = new ZipFile(apk);
        AlignedZipOutputStream zout = null;
        try {
        Enumeration<? extends ZipEntry> pacEntries = zin.entries();
        zout = AlignedZipOutputStream.create(new FileOutputStream(out));
        byte[] data = new byte[Constants.getBufferSize()];
        while (pacEntries.hasMoreElements()) {
            ZipEntry entry = pacEntries.nextElement();
            String name = entry.getName();
            if (name == null || Toaster.isIgnored(name) || (!exclude.isEmpty() && exclude.contains(name))) continue;
            BufferedInputStream bis = new BufferedInputStream(zin.getInputStream(entry), data.length);
            try {
            ZipEntry newEntry = new ZipEntry(name);
            long uncompressedSize = entry.getSize();
            long crc = entry.getCrc();
            // ZipEntry reports -1 for an unknown size or CRC. An entry stays stored only when both
            // are known, since a stored entry's sizes and CRC must be set before its data is
            // written. Any other entry, including a stored one with unknown values, is deflated.
            if (entry.getMethod() == ZipEntry.STORED && crc >= 0 && uncompressedSize >= 0) {
                newEntry.setMethod(ZipEntry.STORED);
                newEntry.setSize(uncompressedSize);
                newEntry.setCompressedSize(uncompressedSize);
                newEntry.setCrc(crc);
            } else {
                newEntry.setMethod(ZipEntry.DEFLATED);
                newEntry.setCompressedSize(-1);
            }
            zout.putNextEntry(newEntry);
            int len;
            while ((len = bis.read(data)) != -1) {
                zout.write(data, 0, len);
            }
            } finally {
            bis.close();
            }
            zout.flush();
            zout.closeEntry();
        }
        zout.flush();
        } finally {
            // The nested finally closes the source archive even when closing the output throws.
            try {
                if (zout != null) zout.close();
            } finally {
                zin.close();
            }
        }
    }

    /**
     * Creates the folders an entry needs under outputDir. For a file, that is the part before its
     * last separator: "res/values/a.xml" gives "res/values", while "a.xml" (index -1) or "/a"
     * (index 0) needs no folder, and the method returns. The else binds to the inner if, so it
     * applies only to directories. A directory with no separator past index 0 is created under its
     * whole name, and "res/values/" also gives "res/values".
     */
    private static void createParentDirs(String filePath, boolean isDir, File outputDir) {

        int lastSeparator = filePath.lastIndexOf(File.separatorChar);

        if (lastSeparator <= 0) if (!isDir) return;
        else lastSeparator = filePath.length();

        File parentDir = new File(outputDir, filePath.substring(0, lastSeparator));

        if (!parentDir.isDirectory()) parentDir.mkdirs();

    }

    /**
     * Packs without merging: any existing output is replaced, and duplicate mode 0 is passed.
     */
    public static void zipFiles(File[] f, String output, int level) {
        zipFilesWithMode(f, output, level, false, 0);
    }

    /*
     * Same as zipFiles, but when combine is true and the output file already
     * exists, the entries of the existing archive are copied into the new one
     * first, and the old archive is kept as "<output>.bak".
     *
     * duplicateMode selects how entries that also exist as new files are resolved:
     *   0 - the new file is added under a name with an incremental suffix;
     *   1 - the old entry is dropped and the new file replaces it;
     *   2 - the old entry is kept and the new file is skipped.
     */
    public static void zipFilesWithMode(File[] f, String output, int level, boolean combine, int duplicateMode) {

        // The timestamp gives the backup a name distinct from any existing "<output>.bak".
        File backupFile = new File(output + ".bak_" + System.currentTimeMillis());

        File tmpf = new File(output);

        // Taken before the rename below, because after the rename tmpf no longer exists.
        boolean overwrite = tmpf.exists() && tmpf.isFile() && combine; // Check if we're overwriting an existing file

        boolean done = false;

        try {

            List<String> zipedList = new ArrayList<>();

            // Listed before the rename, so the backup itself is never packed.
            List<File> files = listFilesRecursive(f);

            // The existing output is always moved aside. When combine is false, the finally block
            // deletes the backup, unless writing failed.
            if (tmpf.exists() && tmpf.isFile())
                tmpf.renameTo(backupFile); // Create a backup if it's overwriting an existing file

            // Entry names are paths relative to the parent of f[0]. With f[0] "/sdcard/p/res" the
            // offset is 10, and "/sdcard/p/res/a.png" becomes "res/a.png". The same offset is cut
            // from every input, so the inputs are expected to share that parent. An empty f throws
            // here; the catch wraps the error, and the finally restores the backup.
            int unnecessary_offset = f[0].getParent().length() + 1;

            AlignedZipOutputStream zipos = AlignedZipOutputStream.create(new FileOutputStream(output));

            try {

            zipos.setLevel(level);

            zipos.setComment("Created by Apktool M – https://tools.example/app");

            byte[] data = new byte[Constants.getBufferSize()];

            // In merge mode the old archive, now at backupFile, is copied first, so its entries
            // come before the new files. Every copied name goes into zipedList for the duplicate
            // checks below. Old entries are recompressed at the set level, and the -1 compressed
            // size leaves that value for the stream to compute.
            if (overwrite) {

                try {

                    ZipFile zip = new ZipFile(backupFile), zip1 = zip;

                    try {

                    Enumeration<? extends ZipEntry> newFiles = zip.entries();

                    while (newFiles.hasMoreElements()) {

                        ZipEntry ze = newFiles.nextElement(), pacEntry = ze;

                        String pacEntryName = pacEntry.getName(), newName = pacEntryName;

                        if (duplicateMode == 1) {

                            // This is the old entry's path as it would lie on disk under the same
                            // parent. The entry is dropped only if that path is a regular file
                            // among the files being packed, so an old entry that matches a folder
                            // is still copied.
                            File tf = new File(f[0].getParent() + File.separator + pacEntryName);

                            // In mode 1 an old entry that is replaced by a new file is dropped

                            if (!files.contains(tf) || !tf.isFile()) {

                                zipedList.add(newName);

                                BufferedInputStream bis = new BufferedInputStream(
                                        zip1.getInputStream(pacEntry), data.length
                                );

                                ZipEntry tempEntry = new ZipEntry(newName);

                                tempEntry.setCompressedSize(-1);

                                zipos.putNextEntry(tempEntry);

                                int len;

                                while ((len = bis.read(data)) != -1)
                                    zipos.write(data, 0, len);

                                zipos.flush();

                                zipos.closeEntry();

                                bis.close();

                            }

                        } else {

                            zipedList.add(newName);

                            BufferedInputStream bis = new BufferedInputStream(
                                    zip1.getInputStream(pacEntry), data.length
                            );

                            ZipEntry tempEntry = new ZipEntry(newName);

                            tempEntry.setCompressedSize(-1);

                            zipos.putNextEntry(tempEntry);

                            int len;

                            while ((len = bis.read(data)) != -1)
                                zipos.write(data, 0, len);

                            zipos.flush();

                            zipos.closeEntry();

                            bis.close();

                        }

                    }

                    } finally {

                        zip.close();

                    }

                } catch (Exception e) {

                    // Logged here and rethrown to the outer handler, which wraps it; the finally
                    // block then restores the backup.
                    e.printStackTrace();

                    throw e;

                }

            }

            // Files come in the pre-order of listFilesRecursive, so each folder entry is written
            // before the files inside it.
            for (File entryFile : files) {

                String name = entryFile.getAbsolutePath().substring(unnecessary_offset);

                if (entryFile.isDirectory()) {

                    // Directory entries end with a separator, and a directory already copied from
                    // the old archive is not written twice.
                    if (!name.endsWith(File.separator))
                        name += File.separator;

                    if (!zipedList.contains(name)) {

                        zipos.putNextEntry(new ZipEntry(name));

                        zipos.flush();

                        zipos.closeEntry();

                    }

                } else {

                    String newName = name;

                    // If we're overwriting, resolve a duplicate as configured:
                    // rename the file, remove the old entry, or keep the old one
                    boolean skipFile = false;

                    // Only names already written are checked. In mode 1, replaced old entries
                    // never reached zipedList, so the new file goes in under its own name. Mode 2
                    // skips the file. Mode 0 writes it under the name from makeUniqueName, and
                    // that name is recorded so a later clash gets the next number.
                    if (zipedList.contains(newName))
                        if (duplicateMode == 2)
                            skipFile = true;
                        else if (duplicateMode == 0)
                            zipedList.add(newName = makeUniqueName(newName, zipedList));

                    if (!skipFile) {

                        ZipEntry ze = new ZipEntry(newName);

                        zipos.putNextEntry(ze);

                        // The output file itself has been moved to the backup

                        if (entryFile.equals(tmpf)) entryFile = backupFile;

                        FileInputStream inputStream = new FileInputStream(entryFile);

                        BufferedInputStream in = new BufferedInputStream(inputStream, data.length);

                        try {

                        int len;

                        while ((len = in.read(data)) != -1)
                            zipos.write(data, 0, len);

                        zipos.flush();

                        zipos.closeEntry();

                        } finally {

                        inputStream.close();

                        in.close();

                        }

                    }

                }

            }

            // finish completes the archive; the finally block closes the stream whether or not
            // this point is reached.
            zipos.finish();

            } finally {

            zipos.close();

            }

            // Set only after the stream has been closed without error; the finally block decides
            // on it whether to restore or discard the backup.
            done = true;

        } catch (OutOfMemoryError e) {

            // An OutOfMemoryError is only logged, not rethrown, so the caller sees a normal return
            // while the finally block puts the previous output back.
            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

            // Checked failures, such as a missing input file, reach the caller as a
            // RuntimeException after the finally block has run.
            throw new RuntimeException(e);

        } finally {

            // When writing failed, the backup is put back at output. Otherwise, when combining, the
            // timestamped backup becomes "<output>.bak", and it is removed when not.
            if (backupFile.exists())
                if (!done) {
                    tmpf.delete();
                    backupFile.renameTo(tmpf);
                } else if (overwrite) backupFile.renameTo(new File(output + ".bak"));
                else backupFile.delete();

        }

    }


}
