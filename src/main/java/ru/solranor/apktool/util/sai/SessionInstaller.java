/*
 * Installs one or more APK files as a single PackageInstaller session. installFiles records each
 * file's name, size and path, plus the total size and the first package name it can read. It then
 * creates a full-install session sized to that total and streams each file in under its file name.
 * Finally commitSession commits with a PendingIntent aimed at InstallService, which receives the
 * result. packageName is shared state: installFiles resets and sets it before commitSession copies
 * it into the status intent. -1 is returned when reading the files, writing a file or committing
 * fails.
 */
package ru.solranor.apktool.util.sai;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktool.util.Buffers;

public class SessionInstaller {

    private PackageInstaller installer;
    private Context context;
    private String packageName;

    public SessionInstaller(Context context) {
        // Keeps the application context so this object does not hold a caller's Activity alive.
        this.context = context.getApplicationContext();
        installer = this.context.getPackageManager().getPackageInstaller();
        packageName = null;
    }

    private int streamApkToSession(int sessionId, String path, long size, String name, boolean dw) {
        if ("-".equals(path)) {
            path = null;
        } else if (path != null) {
            File sourceFile = new File(path);
            // When the path names an existing regular file, its current length replaces the size
            // passed in.
            if (sourceFile.isFile()) {
                size = sourceFile.length();
            }
        }
        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        // Starts as 1 (failure) and becomes 0 only after all bytes are written and synced; callers
        // treat anything non-zero as failure.
        int r = 1;
        try {
            session = installer.openSession(sessionId);
            if (path != null) {
                in = new FileInputStream(path);
            }
            // Opens a session entry named after the file, starting at offset 0 with the declared
            // size.
            out = session.openWrite(name, 0, size);
            byte[] buffer = new byte[Buffers.getSize()];
            int n;
            int len2 = 0;
            while ((n = in.read(buffer)) != -1) {
                len2 += n;
                out.write(buffer, 0, n);
            }
            // fsync persists the written bytes to the session before the streams are closed.
            session.fsync(out);
            r = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception j) {
                j.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (Exception j) {
                j.printStackTrace();
            }
            if (session != null) session.close();
        }
        return r;
    }

    private int commitSession(int sessionId, boolean k2) {
        PackageInstaller.Session session = null;
        try {
            try {
                session = installer.openSession(sessionId);
            } catch (Exception e) {
                e.printStackTrace();
                // -1 is returned when the session cannot be opened; installFiles treats anything
                // other than 1 as failure.
                return -1;
            }
            Class satClass;
            try {
                satClass = Class.forName("ru.solranor.apktool.util.sai.InstallService");
            } catch (ClassNotFoundException ex) {
                // The service class is looked up by name, and a missing class surfaces as
                // NoClassDefFoundError.
                throw new NoClassDefFoundError(ex.getMessage());
            }
            Intent intent = new Intent(context, satClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("packageName", packageName);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            IntentSender statusReceiver = pendingIntent.getIntentSender();
            // commit returns immediately; the result arrives later at InstallService.
            session.commit(statusReceiver);
            session.close();
            return 1;
        } finally {
            if (session != null) session.close();
        }
    }

    private int writeApkToSession(long size, int sessionId, String name, String apkFilePath) {
        return streamApkToSession(sessionId, apkFilePath, size, name, true);
    }

    private int createSessionId(PackageInstaller.SessionParams sessionParams) {
        // sessionId stays 0 when createSession throws.
        int sessionId = 0;
        try {
            sessionId = installer.createSession(sessionParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    private int createSessionFromHolder(
            SessionHolder sessionHolder
    ) {
        return createSessionId(sessionHolder.sessionParams);
    }

    private SessionHolder createSessionHolder(long apkPairsLengthTotal) {
        // In full-install mode, the files written to the session together make up the whole
        // package.
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        SessionHolder sessionHolder = new SessionHolder();
        sessionHolder.sessionParams = sessionParams;
        // Declares the total byte count so the system can check for free space before accepting
        // the files.
        sessionParams.setSize(apkPairsLengthTotal);
        return sessionHolder;
    }

    private static class SessionHolder {
        PackageInstaller.SessionParams sessionParams;
    }

    public int installFile(File file) {
        return installFiles(new File[]{ file });
    }

    public int installFiles(File[] files) {
        HashMap<String, Long> apkNameSizePairs = new HashMap<>();
        HashMap<String, String> apkNamePathPairs = new HashMap<>();
        long apkPairsLengthTotal = 0;
        // Reset so a package name from an earlier call is not reused.
        packageName = null;
        try {
            for(int i = 0; i < files.length; i++) {
                File file = files[i];
                String name = file.getName();
                long size = file.length();
                // Both maps are keyed by file name, so same-named files from different folders
                // keep only the later path and size, while the total counts both.
                apkNameSizePairs.put(name, size);
                apkNamePathPairs.put(file.getName(), file.getAbsolutePath());
                apkPairsLengthTotal = apkPairsLengthTotal + file.length();
                if (packageName == null) {
                    try {
                        // If the archive cannot be parsed, getPackageArchiveInfo returns null, and
                        // the resulting exception is logged so the next file is tried.
                        final String pn = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0).packageName;
                        if (pn != null) {
                            packageName = pn;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        SessionHolder sessionHolder = createSessionHolder(apkPairsLengthTotal);
        int sessionId = 0;
        try {
            sessionId = createSessionFromHolder(sessionHolder);
            // HashMap order is unspecified, but all entries go into the same session, so write
            // order does not change the result.
            for (Map.Entry<String, Long> pair : apkNameSizePairs.entrySet()) {
                if (writeApkToSession(pair.getValue(), sessionId, pair.getKey(), apkNamePathPairs.get(pair.getKey())) != 0) {
                    // The first failed write abandons the whole session so no partial install is
                    // committed.
                    installer.abandonSession(sessionId);
                    return -1;
                }
            }
            if (commitSession(sessionId, false) != 1) return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a successful commit this is the created session's id.
        return sessionId;
    }

}
