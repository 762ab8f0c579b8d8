/*
 * Collects mount records from /proc/self/mountinfo and /proc/mounts and uses them to list the
 * immediate children of a directory that lead to mount points. Extra entries are added for "/" and
 * "/data/", and when nothing is found under DATA_APP_PATH, children are built from the paths that
 * ApkScanner reports. Both readers return an empty list on any failure, so getMountedDirs never
 * sees an exception from them.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MountEntry {

	public String device;
	public String fsType;
	public String mountPoint;
	public String options;

	/**
	 * Fields are device, mount point, type, options, dump and pass; lines with fewer than six
	 * space-separated fields are skipped, and spaces inside paths are escaped in this file, so
	 * fields stay aligned.
	 */
	public static List<MountEntry> readProcMounts() {
		try {
			InputStreamReader file = new InputStreamReader(new FileInputStream("/proc/mounts"), StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(file);
			String line;
			List<MountEntry> entries = new ArrayList<MountEntry>();
			try {
				while ((line = br.readLine()) != null) {
					String[] parts = line.split(" ");
					if (parts.length >= 6) {
						MountEntry entry = new MountEntry();
						entry.device = parts[0];
						entry.mountPoint = parts[1];
						entry.fsType = parts[2];
						entry.options = parts[3];
						entries.add(entry);
					}
				}
			} finally {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return entries;
		} catch (Exception e) {
			return new ArrayList<MountEntry>();
		}
	}
	
	/**
	 * Both sources are merged, so one mount can appear twice, and the File contains check removes
	 * duplicates; null becomes "/". Example: path "/mnt" and mount point "/mnt/media_rw/ABCD" give
	 * the child "/mnt/media_rw". Returns null rather than an empty array when nothing matches.
	 */
	public static File[] getMountedDirs(Context context, String path, boolean isShowHiddenFilesChecked) {
		List<MountEntry> entryArray = readMountInfo();
		entryArray.addAll(readProcMounts());
		if (path == null) path = "";
		if (!path.endsWith("/")) { path = path + "/"; }
		List<File> fileArray = new ArrayList<>();
		for (MountEntry entry : entryArray) {
			if (!entry.fsType.equals("tmpfs") && !entry.fsType.equals("none") && entry.mountPoint.startsWith(path)) {
				String mountPoint = entry.mountPoint.substring(path.length());
				if (mountPoint.length() > 0 && !mountPoint.equals("/")) {
					String[] parts = mountPoint.split("/");
					if (parts.length >= 1) {
						File file = new File(path + parts[0]);
						// A child is kept only if it exists, if it is not hidden (leading dot)
						// unless the flag allows hidden files, and if it is not already listed.
						if ((file.isFile() || file.isDirectory()) &&
							(isShowHiddenFilesChecked || file.getName().charAt(0) != '.') &&
							!fileArray.contains(file)) {
							fileArray.add(file);
						}
					}
				}
			}
		}
		if (path.equals("/")) {
			File dataDir = Environment.getRootDirectory();
			if (!fileArray.contains(dataDir)) {
				fileArray.add(dataDir);
			}
		}
		if (path.equals("/data/")) {
			File dataDir = new File(Constants.DATA_APP_PATH);
			if (!fileArray.contains(dataDir)) {
				fileArray.add(dataDir);
			}
		}
		// Runs only when nothing else matched: for each scanned path, the part before its last ':'
		// is split on "/" and segments are appended to DATA_APP_PATH (minus its last character)
		// until the result is longer than path, which gives the next level down; any exception
		// ends this step with what was collected.
		if (path.startsWith(Constants.DATA_APP_PATH) && fileArray.isEmpty()) {
			try {
				String spath = path.substring(Constants.DATA_APP_PATH.length());
				for (String apkFile : new ApkScanner(context).listApkPaths()) {
					if (apkFile.startsWith(spath)) {
						String[] segments = apkFile.substring(0, apkFile.lastIndexOf(':')).split("/");
						String childPath = Constants.DATA_APP_PATH.substring(0, Constants.DATA_APP_PATH.length() - 1);
						int index = 0;
						while (childPath.length() <= path.length()) {
							childPath += File.separator + segments[index++];
						}
						File child = new File(childPath);
						if (!fileArray.contains(child)) {
							fileArray.add(child);
						}
					}
				}
			} catch (Exception e) {}
		}
		return fileArray.isEmpty() ? null : fileArray.toArray(new File[fileArray.size()]);
	}

	/**
	 * Field 4 is the mount point; the optional fields start at index 6 and end at "-", which is
	 * followed by type, source and super options. Example: "36 35 98:0 /mnt1 /mnt/parent rw
	 * master:1 - ext3 /dev/root rw" gives sep 7, type ext3, device /dev/root.
	 */
	public static List<MountEntry> readMountInfo() {
		try {
			InputStreamReader file = new InputStreamReader(new FileInputStream("/proc/self/mountinfo"), StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(file);
			String line;
			List<MountEntry> entries = new ArrayList<MountEntry>();
			try {
				while ((line = br.readLine()) != null) {
					String[] parts = line.split(" ");
					if (parts.length >= 9) {
						int sep = 6;
						while (sep < parts.length && !parts[sep].equals("-")) {
							sep++;
						}
						if (sep + 3 < parts.length) {
							MountEntry entry = new MountEntry();
							entry.device = parts[sep + 2];
							entry.mountPoint = parts[4];
							entry.fsType = parts[sep + 1];
							entry.options = parts[sep + 3];
							entries.add(entry);
						}
					}
				}
			} finally {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return entries;
		} catch (Exception e) {
			return new ArrayList<MountEntry>();
		}
	}

}
