/*
 * Reads and shares the crash log kept in the app's external files directory. sendCrashLog also
 * dumps logcat into a file beside it and attaches both files. When AppUtils.isOriginalSignature
 * holds, it opens an email chooser with a fixed recipient and subject and the given description as
 * text. Otherwise it hands the files to FileUtils.shareFiles.
 */
package ru.solranor.apktoom.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.solranor.apktoom.R;

public class CrashLogSender {
	
	private File crashLogFile;
	private Activity activity;
	
	public CrashLogSender(Activity activity) {
		this.activity = activity;
		crashLogFile = new File(activity.getExternalFilesDir(null), "Apktool_M.crashlog.txt");
	}
	
	/**
	 * Joins the lines with "\n" and adds no trailing newline; any failure, including a missing
	 * file, returns null.
	 */
	public String readCrashLog() {
		try {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(crashLogFile)))) {
				String s;
				while ((s = br.readLine()) != null) {
					if (i > 0) {
						sb.append("\n");
					}
					sb.append(s);
					i++;
				}
				return sb.toString();
			}
		} catch (Exception error) {
			return null;
		}
	}
	
	public void sendCrashLog(String description) {
		// Nothing is sent unless the crash log exists as a regular file.
		if (!crashLogFile.exists() || crashLogFile.isDirectory()) {
			return;
		}
		// description must be non-null; an empty one is replaced by a placeholder line.
		if (description.isEmpty()) {
			description = "##### NO DESCRIPTION #####\n";
		}
		File logCatFile;
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// The file name carries the versionCode and the current time in yyyyMMdd_HHmmss form,
			// so each dump gets its own file.
			String logCatFilePath = String.format("%s/Apktool_M_LogCat_%d_%s.txt", activity.getExternalFilesDir(null).getAbsolutePath(), packageInfo.versionCode, Toaster.formatDate("yyyyMMdd_HHmmss"));
			logCatFile = new File(logCatFilePath);
			boolean r = AppUtils.dumpLogcatTo(logCatFile);
			// A failed dump, or any exception here, leaves logCatFile null, so only the crash log
			// is attached.
			if (!r) {
				logCatFile = null;
			}
		} catch (Exception error) {
			logCatFile = null;
		}
		if (AppUtils.isOriginalSignature(activity)) {
			ArrayList<Uri> files = new ArrayList<Uri>();
			files.add(FileUtils.getFileUri(activity, crashLogFile));
			if (logCatFile != null) {
				files.add(FileUtils.getFileUri(activity, logCatFile));
			}
			Toaster.show(activity, R.string.send_log);
			Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);	
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "crash-reports@mail.example" });
			i.setType("vnd.android.cursor.dir/email"); 
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files); 
			i.putExtra(Intent.EXTRA_SUBJECT, "Apktool M Crash");
			i.putExtra(Intent.EXTRA_TEXT, description);
			// Lets the receiving app read the URIs that getFileUri returned.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(i, activity.getString(R.string.send_log)));
		} else {
			// Shares one or two files, depending on whether the logcat dump succeeded.
			File[] files = (logCatFile == null) ? new File[] { crashLogFile } : new File[] { crashLogFile, logCatFile };
			FileUtils.shareFiles(activity, files);
		}
	}

}
