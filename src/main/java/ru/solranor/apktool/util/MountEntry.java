/*
 * Parses the kernel mount tables into MountEntry records and lists the directories under a path
 * that hold or contain mount points. findMountedDirs merges both tables and keeps, for each
 * matching mount, the first path component under the requested directory. It also adds fixed
 * entries for "/" and "/data/", and for paths under /data/app/ it falls back on the installed
 * package list.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// One entry of the mount table, read from /proc/mounts or /proc/self/mountinfo.
public class MountEntry {

    public String source;
    public String mountPoint;
    public String fsType;
    public String options;

    public static List<MountEntry> readProcMounts() {
        List<MountEntry> result = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Fields are split on single spaces. Lines under six fields are skipped, and
                    // only the first four fields are kept.
                    String[] s = line.split(" ");
                    if (s.length >= 6) {
                        MountEntry e = new MountEntry();
                        e.source = s[0];
                        e.mountPoint = s[1];
                        e.fsType = s[2];
                        e.options = s[3];
                        result.add(e);
                    }
                } 
            } finally {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            } 
        } catch (Exception e) {
            // Any read error discards entries read so far, giving an empty list rather than null.
            result = new ArrayList<>();
        }
        return result;
    }

    // Returns the entries directly below the given directory that are reachable only through mount points.
    public static File[] findMountedDirs(Context context, String path, boolean showHidden) {
        List<MountEntry> e = readMountInfo();
        // The same mount can appear in both tables; result.contains drops the duplicates.
        e.addAll(readProcMounts());
        // A null path becomes "" and then "/", the root.
        if (path == null) {
            path = "";
        }
        if (!path.endsWith("/")) {
            path = new StringBuffer().append(path).append("/").toString();
        }
        List<File> result = new ArrayList<>();
        for (MountEntry i : e) {
            if (i.fsType.equals("tmpfs") || i.fsType.equals("none")) {
                continue;
            }
            if (i.mountPoint.startsWith(path)) {
                // Path "/mnt/" and mount point "/mnt/a/b" give t = "a/b" and File "/mnt/a".
                String t = i.mountPoint.substring(path.length());
                if (t.length() <= 0 || t.equals("/")) {
                    continue;
                }
                String[] s = t.split("/");
                if (s.length < 1) {
                    continue;
                }
                File f = new File(new StringBuffer().append(path).append(s[0]).toString());
                // Only existing entries are added. Names starting with '.' are added only when
                // showHidden is set.
                if (f.isFile() || f.isDirectory()) {
                    if (showHidden || f.getName().charAt(0) != '.') {
                        if (!result.contains(f)) {
                            result.add(f);
                        }
                    }
                }
            }
        }
        // These entries are added whether or not any mount matched.
        if (path.equals("/")) {
            File p = Environment.getRootDirectory();
            if (!result.contains(p)) {
                result.add(p);
            }
        }
        if (path.equals("/data/")) {
            File p = new File("/data/app/");
            if (!result.contains(p)) {
                result.add(p);
            }
        }
        // Each package entry starting with the rest of the path contributes one File. h starts as
        // appDirPrefix minus its last character and gains one '/'-separated segment of the entry
        // per pass until it is longer than path.
        if (path.startsWith("/data/app/") && result.isEmpty()) {
            try {
                String t = path.substring(FileSignatures.appDirPrefix.length());
                for (String i : new InstalledPackageList(context).getEntries()) {
                    if (i.startsWith(t)) {
                        String[] v = i.substring(0, i.lastIndexOf(':')).split("/");
                        int l = 0;
                        String h = FileSignatures.appDirPrefix.substring(0, FileSignatures.appDirPrefix.length() - 1);
                        while (h.length() <= path.length()) {
                            h = new StringBuffer().append(h).append(new StringBuffer().append(File.separator).append(v[l]).toString()).toString();
                            l++;
                        }
                        if (!result.contains(new File(h))) {
                            result.add(new File(h));
                        }
                    }
                }
            } catch (Exception w) {}
        }
        // Returns null, not an empty array, when nothing is found.
        return (result.isEmpty() ? null : result.toArray(new File[result.size()]));
    }

    /**
     * Mountinfo lines need at least nine fields. Field 4 is taken as the mount point, and the three
     * fields after the "-" separator as type, source and options.
     */
    public static List<MountEntry> readMountInfo() {
        List<MountEntry> result = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/mountinfo"), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] s = line.split(" ");
                    if (s.length >= 9) {
                        // The search for "-" starts at field 6. A line without "-" ends with d
                        // equal to the length and is skipped.
                        int d = 6;
                        while (d < s.length && !s[d].equals("-")) {
                            d++;
                        }
                        if (d + 3 < s.length) {
                            MountEntry e = new MountEntry();
                            e.source = s[d + 2];
                            e.mountPoint = s[4];
                            e.fsType = s[d + 1];
                            e.options = s[d + 3];
                            result.add(e);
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
        } catch (Exception e) {
            result = new ArrayList<>();
        }
        return result;
    }
}
