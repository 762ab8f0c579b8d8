/*
 * Builds a plain-text crash report when a thread dies from an uncaught exception, saves it to a
 * file in the activity's external files directory, opens CrashActivity in a new task, then passes
 * the exception on. The report holds a timestamp, the exception with its stack trace, one level of
 * cause, app and system details, and every declared field of android.os.Build. The constructor
 * stores whichever handler is default at that moment, so it must run before this object is
 * installed as the default handler.
 */
package ru.solranor.apktoom.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;

import ru.solranor.apktoom.util.files.ResourceUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Receives every exception after the report step, so the usual crash handling still happens.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Activity activity;

	public CrashHandler(Activity activity) {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.activity = activity;
	}

	// Dumps all static fields of android.os.Build into the log
	public void appendBuildFields(StringBuilder log) {
		Class<?> clazz = null;
		try {
			clazz = Class.forName("android.os.Build");
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
		Field[] fields = clazz.getDeclaredFields();
		if (fields == null || fields.length == 0) {
			log.append("*** Build declared fields is null ***");
		} else {
			// A reflection error on one field only skips that field; running out of memory ends
			// the loop, keeping the lines already appended.
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				try {
					f.setAccessible(true);
					// The argument is ignored when the field is static.
					Object value = f.get("");
					if ((value instanceof String[])) {
						log.append(f.getName() + ": " + AppUtils.join((String[]) value, ", ") + "\n");
					} else {
						log.append(f.getName() + ": " + value.toString() + "\n");
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError ee) {
					ee.printStackTrace();
					break;
				}
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Stays 1 when the package lookup fails, so the report is still written.
		int versionCode = 1;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		String thisTime = Toaster.formatDate("yyyy/MM/dd HH:mm:ss");
		StackTraceElement[] arr = throwable.getStackTrace();
		StringBuilder log = new StringBuilder();
		log.append("##### " + thisTime + " #####\n\n");
		log.append(throwable.toString() + "\n\n");
		log.append("--------------------------------\n\n");
		log.append("---------- Stack trace ---------\n\n");
		log.append("--------------------------------\n\n");
		for (int i = 0; i < arr.length; i++) {
			log.append("    " + arr[i].toString() + "\n");
		}
		// Only the direct cause is printed; deeper causes are left out.
		Throwable cause = throwable.getCause();
		if (cause != null) {
			log.append("\n--------------------------------\n\n");
			log.append("------------- Cause ------------\n\n");
			log.append("--------------------------------\n\n");
			log.append(cause.toString() + "\n\n");
			arr = cause.getStackTrace();
			for (int i = 0; i < arr.length; i++) {
				log.append("    " + arr[i].toString() + "\n");
			}
		}
		log.append("\n--------------------------------\n\n");
		log.append("------------- System -----------\n\n");
		log.append("--------------------------------\n\n");
		log.append("BUILD Code: " + versionCode + "\n");
		log.append("SDK Code: " + Build.VERSION.SDK_INT + " (" + AppUtils.getAndroidVersionLabel(Build.VERSION.SDK_INT, true) + ")\n");
		// The 1 or 0 for the signature check is glued onto the signature with no separator, e.g.
		// "ab12" plus an original signature gives "ab121".
		log.append("HASH Code: " + AppUtils.getAppSignature((Context) activity) + (AppUtils.isOriginalSignature(activity) ? 1 : 0) + " (" + String.valueOf(AppSettings.bufferSize) + ")\n");
		log.append("HEAP: " + new HeapInfo().toString() + "\n");
		if (DeviceUtil.isMiui()) {
			// Writes "0" when the MIUI optimization mode is on, otherwise "1", followed by the
			// incremental version.
			log.append("MO: " + (DeviceUtil.isMiuiOptMode() ? "0" : "1") + "-" + (DeviceUtil.getIncrementalVersion()) + "\n");
		}
		log.append("\n\n--------------------------------\n\n");
		log.append("------------- Build ------------\n\n");
		log.append("--------------------------------\n\n");
		appendBuildFields(log);
		log.append("----------------------------------\n\n\n\n");
		try {
			File dir = activity.getExternalFilesDir(null);
			File bug = new File(dir, "Apktool_M.crashlog.txt");
			if (!bug.exists()) {
				bug.createNewFile();
			}
			ResourceUtils.writeFileUtf8(bug, log.toString());

			Activity mActivity = activity;
			Class clas = null;
			try {
				clas = Class.forName("ru.solranor.apktoom.CrashActivity");
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
			Intent intent = new Intent(mActivity, clas);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		defaultHandler.uncaughtException(thread, throwable);
	}
}
