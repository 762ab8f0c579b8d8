/*
 * Reads and shares a crash log kept as a fixed-name text file in the app's external files
 * directory. readLog returns its text, while sendLog also captures logcat into a second file and
 * offers both files either through an email chooser or through the generic file share, depending
 * on ApkUtils.isSignedByApp.
 */
package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.solranor.apktoom.R;

public class CrashLogSender {

    private Activity activity;

    private File logFile;

    public CrashLogSender(Activity activity) {
        this.activity = activity;
        this.logFile = new File(activity.getExternalFilesDir(null), "Apktool_M.crashlog.txt");
    }


    public String readLog() {
        // Lines are joined with "\n" and no trailing newline; any failure, including a missing
        // file, returns null.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)))) {
            StringBuilder s = new StringBuilder();
            String line; int i = 0;
            while ((line = br.readLine()) != null) {
                if (i > 0) {
                    s.append("\n");
                }
                s.append(line);
                i++;
            }
            return s.toString();
        } catch (Exception e) {
            return null;
        }
    }


    public void sendLog(String comments) {
        // Nothing is sent when there is no crash log file.
        if (!logFile.exists() || logFile.isDirectory()) {
            return;
        }
        // An empty description is replaced by a marker line; comments must not be null.
        if (comments.isEmpty()) {
            comments = "##### NO DESCRIPTION #####\n";
        }
        File logCat;
        try {
            // The logcat file name carries the versionCode and a yyyyMMdd_HHmmss timestamp, so
            // repeated sends make separate files; if writing fails or anything throws, only the
            // crash log is shared.
            int v = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            logCat = new File(String.format("%s/Apktool_M_LogCat_%d_%s.txt", activity.getExternalFilesDir(null).getAbsolutePath(), v, Toaster.formatDate("yyyyMMdd_HHmmss")));
            if (!ApkUtils.writeLogcat(logCat)) {
                logCat = null;
            }
        } catch (Exception e) {
            logCat = null;
        }
        boolean isSigned = ApkUtils.isSignedByApp(activity);
        // This branch sends content URIs from FileActions.getFileUri, with a read grant, to an
        // email chooser; the other branch hands the File objects to FileActions.shareFiles.
        if (isSigned) {
            ArrayList<Uri> uris = new ArrayList();
            uris.add(FileActions.getFileUri(activity, logFile));
            if (logCat != null) {
                uris.add(FileActions.getFileUri(activity, logCat));
            }
            Toaster.showToast(activity, R.string.send_log);
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
            intent.setType("vnd.android.cursor.dir/email");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Apktool M Crash");
            intent.putExtra(Intent.EXTRA_TEXT, comments);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_log)));
        } else {
            File[] files;
            if (logCat == null) {
                files = new File[]{logFile};
            } else {
                files = new File[]{logFile, logCat};
            }
            FileActions.shareFiles(activity, files);
        }
    }

}
