/*
 * Static helpers for reading, extracting and writing zip archives on Android. extractZipFiltered
 * selects entries by exact or suffix name, may strip a shared top-level folder, keeps every target
 * inside the destination folder and gives each file a unique name. removeZipEntries copies an
 * archive minus named entries. zipFilesWithMode writes files and folders through ZipAligner2,
 * optionally merged with the archive's old entries, and puts the old archive back from a
 * timestamped backup when writing fails. All copies go through a buffer sized by
 * Buffers.getBufferSize().
 */
package ru.solranor.apktool.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Returns the length of the top-level folder name that all entries share plus its slash, so
     * ["app/a.txt", "app/b/c"] gives 4. Any entry without a slash gives 0, which turns stripping
     * off, and so do entries under different top-level folders.
     */
    private static int computeRootPrefixLength(List<String> entryNames, boolean parseRoot, boolean ignoreRoot) {
        // Stripping needs both flags and a non-empty list; extractZipFiltered passes its filter
        // and parseRoot here, in that order.
        if (!parseRoot || !ignoreRoot || entryNames == null || entryNames.isEmpty()) {
            return 0;
        }
        int prefixLength = Integer.MAX_VALUE;
        for (String entryName : entryNames) {
            // A name without a slash gives rootLen 0, and a zero-length regionMatches is always
            // true, so the name passes the check and drives the minimum to 0.
            int slashIdx = entryName.indexOf('/');
            int rootLen = slashIdx + 1;
            // Names under different root folders share no root, so nothing is stripped.
            if (!entryName.regionMatches(0, entryNames.get(0), 0, rootLen)) {
                return 0;
            }
            if (rootLen < prefixLength) {
                prefixLength = rootLen;
            }
        }
        return prefixLength;
    }

	/**
	 * Returns path unchanged when it is not taken; otherwise tries k = 1, 2, ... until a free name
	 * appears, so a taken "lib/data" becomes "lib/data (1)", then "lib/data (2)".
	 */
	private static String uniqueName(String path, List<String> zipEntries) {
		if (zipEntries.isEmpty() || !zipEntries.contains(path)) {
			return path;
		}
		int k = 1;
		int n = path.lastIndexOf(46);
		int x = path.lastIndexOf('/');
		while (true) {
			// When char 46 occurs after the last slash, " (k)" is inserted just before it;
			// otherwise " (k)" is appended to the whole path.
			if (n > x) {
				String newPath = new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(path.substring(0, n))).append(" (").toString())).append(k).toString())).append(")").toString() + path.substring(n);
				if (!zipEntries.contains(newPath)) {
					path = newPath;
					return path;
				}
			} else {
				String newPath = new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(path)).append(" (").toString())).append(k).toString())).append(")").toString();
				if (!zipEntries.contains(newPath)) {
					path = newPath;
					return path;
				}
			}
			k++;
		}
	}

	/**
	 * Directory entries are kept even when their names end with ext; the order is the archive's
	 * entry order, and the archive is closed in finally even if reading fails.
	 */
	public static List<String> listEntries(String filePath, String ext) throws IOException {
		List<String> entries = new ArrayList();
		ZipFile zipFile = new ZipFile(filePath);
		try {
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		while (e.hasMoreElements()) {
			ZipEntry zipEntry = e.nextElement();
			String name = zipEntry.getName();
			// files ending with ext are left out
			if (!zipEntry.isDirectory() && name.endsWith(ext)) {
				continue;
			}
			entries.add(name);
		}
		} finally {
			zipFile.close();
		}
		return entries;
	}

	/**
	 * Pre-order: each file is followed by everything under it if it is a folder; a null array, as
	 * listFiles gives for a non-folder or on an I/O error, yields an empty list.
	 */
	private static List<File> listFilesRecursive(File[] files) {
		List<File> fileList = new ArrayList();
		if (files != null) {
			for (File each : files) {
				fileList.add(each);
				if (each.isDirectory()) {
					fileList.addAll(listFilesRecursive(each.listFiles()));
				}
			}
		}
		return fileList;
	}

    /**
     * Passes parseRoot false, so no top-level folder is stripped.
     */
    public static void extractZip(Context ctx, File zip, File dir, List<String> entries, boolean filter) throws Exception {
        extractZipFiltered(ctx, zip, dir, entries, filter, false, null);
    }

    /**
     * Same as above, with entryPrefixMap adding a name prefix per extracted file.
     */
    public static void extractZip(Context ctx, File zip, File dir, List<String> entries, boolean filter, Map<String,String> entryPrefixMap) throws Exception {
        extractZipFiltered(ctx, zip, dir, entries, filter, false, entryPrefixMap);
    }

    public static void extractZipFiltered(Context ctx, File zip, File dir, List<String> entries, boolean filter, boolean parseRoot, Map<String,String> entryPrefixMap) throws Exception {
        // dir must be a folder or creatable; an existing plain file or a failed mkdirs aborts
        // before the archive is opened.
        if (dir.exists()) {
            if (dir.isFile()) {
                throw new Exception(new StringBuffer(String.valueOf(new StringBuffer("File \"").append(dir.getAbsolutePath()).toString())).append("\" is exists, break").toString());
            }
        } else if (!dir.mkdirs()) {
            throw new Exception(new StringBuffer(String.valueOf(new StringBuffer("Failed to create folder \"").append(dir.getAbsolutePath()).toString())).append("\", break").toString());
        }
        // Only when filter and parseRoot are both true is the shared root stripped, so with
        // entries ["app/a.txt", "app/b/c"] the entry "app/b/c" is written as "b/c".
        int rootPrefixLen = computeRootPrefixLength(entries, filter, parseRoot);
        byte[] buffer = new byte[Buffers.getBufferSize()];
        ZipFile zipfile = new ZipFile(zip);
        try {
        Enumeration<? extends ZipEntry> enumeration = zipfile.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry ze = enumeration.nextElement();
            String entryName = ze.getName();
            // A null or empty list extracts everything; otherwise an entry must be listed exactly,
            // or, with filter false, end with a listed name, so "classes.dex" also matches
            // "a/classes.dex".
            if (!(entries == null || entries.isEmpty())) {
                boolean p = entries.contains(entryName);
                if (!(p || filter)) {
                    // without exact filtering, a suffix match is enough
                    Iterator it = entries.iterator();
                    while (it.hasNext()) {
                        if (entryName.endsWith((String) it.next())) {
                            p = true;
                        }
                    }
                }
                if (!p) {
                    continue;
                }
            }
            String displayName = entryName;
            if (rootPrefixLen > 0) {
                displayName = displayName.substring(rootPrefixLen);
            }
            // The stripped name is resolved under dir; names that land outside it, such as "../x",
            // are skipped before any folder is made.
            if (!isInsideDir(dir, new File(dir, displayName))) {
                continue;
            }
            // Directory entries only get their folders made here; no file is written for them.
            ensureParentDir(displayName, ze.isDirectory(), dir);
            if (!ze.isDirectory()) {
                // A non-empty second part gets a leading dot before the unique-name lookup, so a
                // name without one stays dotless.
                String[] p2 = FileActions.splitFileName(displayName);
                if (!p2[1].equals("")) {
                    p2[1] = new StringBuffer(".").append(p2[1]).toString();
                }
                if (entryPrefixMap != null) {
                    // The map is keyed by the name after root stripping, and its prefix goes in
                    // front of the first part only.
                    String prefix = entryPrefixMap.get(displayName);
                    if (prefix != null) {
                        p2[0] = prefix + p2[0];
                    }
                }
                // The chosen name is checked again because the prefix and the renaming change the
                // path.
                String uniqueFileName = FileActions.getUniqueFileName(ctx, dir.getAbsolutePath(), p2[0], p2[1], 0);
                File f = new File(new StringBuffer(new StringBuffer(String.valueOf(dir)).append(File.separator).toString()).append(uniqueFileName).toString());
                if (!isInsideDir(dir, f)) {
                    continue;
                }
                f.createNewFile();
                // Both streams are closed in finally, and the archive itself is closed by the
                // outer finally even when one entry fails.
                BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(ze), buffer.length);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f), buffer.length);
                try {
                    while (true) {
                        int br = bis.read(buffer);
                        if (br == -1) {
                            break;
                        }
                        bos.write(buffer, 0, br);
                    }
                } finally {
                    bis.close();
                    bos.close();
                }
            }
        }
        } finally {
            zipfile.close();
        }
    }


	/**
	 * Copies every entry of inputPath to outputPath except names in list and names that
	 * Toaster.isExcludedEntry rejects; an empty list removes nothing by name.
	 */
	public static void removeZipEntries(String inputPath, String outputPath, List<String> list) throws IOException {
		ZipFile zip = new ZipFile(inputPath);
		ZipAligner2 zipOut = null;
		try {
		Enumeration<? extends ZipEntry> entries = zip.entries();
		zipOut = ZipAligner2.create(new FileOutputStream(outputPath));
		byte[] buffer = new byte[Buffers.getBufferSize()];
		while (true) {
			if (!entries.hasMoreElements()) {
				break;
			}
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			if (name != null && !Toaster.isExcludedEntry(name) && (list.isEmpty() || !list.contains(name))) {
				InputStream is = new BufferedInputStream(zip.getInputStream(entry), buffer.length);
				ZipEntry newEntry = new ZipEntry(name);
				long eSize = entry.getSize();
				long eCrc = entry.getCrc();
				// stored entries keep their method when size and crc are known
				if (entry.getMethod() != 0 || eCrc < 0 || eSize < 0) {
					// Other entries, and stored ones whose crc or size is unknown, are written
					// deflated (method 8) with compressed size -1, meaning unknown.
					newEntry.setMethod(8);
					newEntry.setCompressedSize(-1);
				} else {
					// Size, compressed size and crc are copied from the source and set before
					// putNextEntry, and the data is written unchanged.
					newEntry.setMethod(0);
					newEntry.setSize(eSize);
					newEntry.setCompressedSize(eSize);
					newEntry.setCrc(eCrc);
				}
				zipOut.putNextEntry(newEntry);
				while (true) {
					int read = is.read(buffer);
					if (read == -1) {
						break;
					}
					zipOut.write(buffer, 0, read);
				}
				is.close();
				zipOut.flush();
				zipOut.closeEntry();
			}
		}
		zipOut.flush();
		} finally {
			// zipOut is closed first and zip in an inner finally, so the input archive is closed
			// even when closing the output throws.
			try {
				if (zipOut != null) {
					zipOut.close();
				}
			} finally {
				zip.close();
			}
		}
	}

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; the trailing
     * separator keeps a sibling such as "/data/out2" from counting as inside "/data/out", and
     * baseDir itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(basePrefix);
    }

    /**
     * Works on the zip name with File.separatorChar: a file "a/b/c.txt" makes "a/b", a directory
     * entry "a/b/" makes "a/b", a directory name with no separator past the first character is
     * made whole, and a file with none needs nothing.
     */
    private static void ensureParentDir(String name, boolean isDirectory, File baseDir) {
        int sep = name.lastIndexOf(File.separatorChar);
        int end;
        if (sep > 0) {
            end = sep;
        } else if (!isDirectory) {
            return;
        } else {
            end = name.length();
        }
        File parentFile = new File(baseDir, name.substring(0, end));
        if (!parentFile.isDirectory()) {
            parentFile.mkdirs();
        }
    }

    /**
     * Plain write: no append, conflict mode 0.
     */
    public static void zipFiles(File[] files, String zipFile, int compressionLevel) {
        zipFilesWithMode(files, zipFile, compressionLevel, false, 0);
    }

    // conflictMode: 0 renames clashing new files, 1 replaces old entries with new files, 2 keeps old entries
    public static void zipFilesWithMode(File[] files, String zipFile, int compressionLevel, boolean append, int conflictMode) {
		// The backup name is zipFile plus ".bak_" and the current time in milliseconds.
		File tmpFile = new File(new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(zipFile)).append(".bak_").toString())).append(System.currentTimeMillis()).toString());
		File oldFile = new File(zipFile);
		// Decided before the rename below, after which oldFile no longer exists.
		boolean modeAppend = (oldFile.exists() && oldFile.isFile() && append);
		ZipAligner2 zipOut = null;
		boolean success = false;
		try {
			List<String> existingZipEntries = new ArrayList();
			List<File> newFiles = listFilesRecursive(files);
			// The old archive is moved aside in every mode so zipFile can be opened for writing;
			// the backup is both the source for append mode and the copy put back on failure.
			if (oldFile.exists() && oldFile.isFile()) {
				oldFile.renameTo(tmpFile);
			}
			// Archive paths are relative to the parent of files[0]: with parent "/sdcard/out" (11
			// chars) this is 12, and "/sdcard/out/app/a.txt" becomes "app/a.txt"; an empty array
			// throws here and is handled like any other failure.
			int rootPathLen = files[0].getParent().length() + 1;
			zipOut = ZipAligner2.create(new FileOutputStream(zipFile));
			zipOut.setLevel(compressionLevel);
			zipOut.setComment("Created by Apktool M \u2013 https://app-home.example/apktool");
			byte[] buffer = new byte[Buffers.getBufferSize()];
			if (modeAppend) {
				ZipFile zip = null;
				try {
					zip = new ZipFile(tmpFile);
					Enumeration<? extends ZipEntry> zipEntries = zip.entries();
					while (zipEntries.hasMoreElements()) {
						ZipEntry zipEntry = zipEntries.nextElement();
						String name = zipEntry.getName();
						// Mode 1 drops an old entry whose name, resolved under that same parent,
						// is a regular file among the new inputs, so the new file takes its place
						// without a duplicate name.
						if (conflictMode == 1) {
							File existingFile = new File(new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(files[0].getParent())).append(File.separator).toString())).append(name).toString());
							if (newFiles.contains(existingFile) && existingFile.isFile()) {
								continue;
							}
						}
						// Only copied names are recorded, so in mode 1 a replaced name is not a
						// clash later.
						existingZipEntries.add(name);
						InputStream is = zip.getInputStream(zipEntry);
						BufferedInputStream bis = new BufferedInputStream(is, buffer.length);
						ZipEntry newEntry = new ZipEntry(name);
						// Data is read through getInputStream and written again, so each old entry
						// is re-encoded by zipOut rather than copied raw.
						newEntry.setCompressedSize(-1);
						zipOut.putNextEntry(newEntry);
						while (true) {
							int read = bis.read(buffer);
							if (read == -1) {
								break;
							}
							zipOut.write(buffer, 0, read);
						}
						zipOut.flush();
						zipOut.closeEntry();
						is.close();
						bis.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A read failure fails the whole write, so the old archive is put back.
					throw e;
				} finally {
					if (zip != null) {
						zip.close();
					}
				}
			}
			for (File fl : newFiles) {
				String path = fl.getAbsolutePath().substring(rootPathLen);
				if (fl.isDirectory()) {
					// Folder entries get a trailing separator and are skipped if the old archive
					// already has them.
					if (!path.endsWith(File.separator)) {
						path = new StringBuffer(String.valueOf(path)).append(File.separator).toString();
					}
					if (!existingZipEntries.contains(path)) {
						zipOut.putNextEntry(new ZipEntry(path));
						zipOut.flush();
						zipOut.closeEntry();
					}
				} else {
					// Mode 0 renames through uniqueName and records the new name, mode 2 keeps the
					// old entry and skips the file, and mode 1 writes it under the same name
					// because its old entry was left out above.
					if (existingZipEntries.contains(path)) {
						if (conflictMode == 0) {
							path = uniqueName(path, existingZipEntries);
							existingZipEntries.add(path);
						} else if (conflictMode == 2) {
							continue;
						}
					}
					zipOut.putNextEntry(new ZipEntry(path));
					// If zipFile itself is among the inputs, its bytes come from the backup, since
					// the original path now holds the archive being written.
					FileInputStream fis = new FileInputStream(fl.equals(oldFile) ? tmpFile : fl);
					BufferedInputStream bis2 = new BufferedInputStream(fis, buffer.length);
					try {
					while (true) {
						int read2 = bis2.read(buffer);
						if (read2 == -1) {
							break;
						}
						zipOut.write(buffer, 0, read2);
					}
					zipOut.flush();
					zipOut.closeEntry();
					} finally {
					fis.close();
					bis2.close();
					}
				}
			}
			// success is set only after finish and close return; OutOfMemoryError and any
			// Exception are printed and not rethrown, so callers see no error.
			zipOut.finish();
			zipOut.close();
			success = true;
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failed write closes the partial output, ignoring errors, before the backup is
			// handled; with no earlier archive there is no backup, so the partial output stays at
			// zipFile.
			if (!success && zipOut != null) {
				try {
					zipOut.close();
				} catch (Exception ignored) {
				}
			}
			// If writing fails the old archive is put back at zipFile. Otherwise, in append mode it
			// is kept under zipFile + ".bak", and in other modes the backup is deleted.
			if (tmpFile.exists()) {
				if (!success) {
					oldFile.delete();
					tmpFile.renameTo(oldFile);
				} else if (modeAppend) {
					tmpFile.renameTo(new File(new StringBuffer(String.valueOf(zipFile)).append(".bak").toString()));
				} else {
					tmpFile.delete();
				}
			}
		}
	}

}
