/*
 * Turns an uncaught exception into a plain-text crash report, saves it, shows a crash screen and
 * then passes the exception on. uncaughtException builds the report in one StringBuilder in a
 * fixed order: timestamp, exception, stack trace, the direct cause, app and system details, then
 * the android.os.Build fields written by appendBuildInfo. It writes the report to a file in the
 * activity's external files directory and starts a crash activity in a new task. Finally it calls
 * the handler that was the default when this object was constructed. The stored Activity supplies
 * the package info, the file location and the context used to start the crash activity.
 */
package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ru.solranor.apktool.util.FileUtils;

import java.io.File;
import java.lang.reflect.Field;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Activity activity;
    /**
     * Read once, at construction, so it holds whichever handler was the default at that moment
     * rather than at crash time; the last step of uncaughtException passes the exception to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    
    public CrashHandler(Activity context) {
        activity = context;
    }

    // Dumps all static fields of android.os.Build via reflection
    public void appendBuildInfo(StringBuilder sb) {
        Class<?> buildClass;
        try {
            buildClass = Class.forName("android.os.Build");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        // Each declared field, public or private, is listed as "name: value" on its own line;
        // String[] values are joined with ", ".
        Field[] fields = buildClass.getDeclaredFields();
        if (fields == null || fields.length == 0) {
            sb.append("*** Build declared fields is null ***");
        } else {
            for (int index = 0; index < fields.length; index++) {
                try {
                    fields[index].setAccessible(true);
                    // The fields read here are static, so the object passed to get is ignored and
                    // the empty string only fills the parameter.
                    Object value = fields[index].get("");
                    if (value instanceof String[]) {
                        sb.append(fields[index].getName() + ": " + ApkUtils.joinArray(((String[]) value), ", ")).append("\n");
                    } else {
                        sb.append(fields[index].getName() + ": " + value.toString()).append("\n");
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Stays 1 when the package lookup fails, so the report still gets a build code.
        int versionCode = 1;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch(Exception e1) {
            e1.printStackTrace();
        }
        String timeString = Toaster.formatTimestamp("yyyy/MM/dd HH:mm:ss");
        StackTraceElement[] stackTraceEls = e.getStackTrace();
        StringBuilder builder = new StringBuilder();
        builder.append("##### " + timeString + " #####\n\n");
        builder.append(e.toString()).append("\n\n");
		builder.append("--------------------------------\n\n");
		builder.append("---------- Stack trace ---------\n\n");
		builder.append("--------------------------------\n\n");
		for (int i=0;i<stackTraceEls.length;i++) {
			builder.append("    " + stackTraceEls[i].toString()).append("\n");
		}
		// Only the immediate cause is printed; causes nested deeper than that are not walked.
		Throwable cause = e.getCause();
		if (cause != null) {
			builder.append("\n--------------------------------\n\n");
			builder.append("------------- Cause ------------\n\n");
			builder.append("--------------------------------\n\n");
			builder.append(cause.toString() + "\n\n");
			stackTraceEls = cause.getStackTrace();
			for (int i=0;i<stackTraceEls.length;i++) {
				builder.append("    " + stackTraceEls[i].toString()).append("\n");
			}
		}
		builder.append("\n--------------------------------\n\n");
		builder.append("------------- System -----------\n\n");
		builder.append("--------------------------------\n\n");
        builder.append("BUILD Code: " + versionCode).append("\n");
        builder.append("SDK Code: " + Build.VERSION.SDK_INT + " (" + ApkUtils.getAndroidVersionLabel(Build.VERSION.SDK_INT, true) + ")\n");
        // The signature is followed directly by 1 or 0 from isSignedByApp, then Prefs.hashFlag in
        // parentheses.
        builder.append("HASH Code: " + ApkUtils.getAppSignature((Context) activity) + ((ApkUtils.isSignedByApp(activity) ? 1 : 0)) + " (" + String.valueOf(Prefs.hashFlag) + ")\n");
        builder.append("HEAP: " + new HeapInfo().toString()).append("\n");
        if (SystemUtils.isMiui()) {
            // Written as "0" in XOpt mode or "1" otherwise, then a hyphen and the incremental
            // version.
            builder.append("MO: " + (SystemUtils.isMiuiXOptMode() ? "0" : "1") + "-" + SystemUtils.getIncrementalVersion()).append("\n");
        }
		builder.append("\n\n--------------------------------\n\n");
		builder.append("------------- Build ------------\n\n");
		builder.append("--------------------------------\n\n");
        appendBuildInfo(builder);
		builder.append("----------------------------------\n\n\n\n");
        try {
            File extDir = activity.getExternalFilesDir(null);
            File file = new File(extDir, "Apktool_M.crashlog.txt");
            if (!file.exists()) {
              file.createNewFile();
            }
            FileUtils.writeFileUtf8(file, builder.toString());
            Class<?> activityClass;
            try {
                activityClass = Class.forName("ru.solranor.apktool.CrashActivity");
            } catch (ClassNotFoundException e2) {
                String message = e2.getMessage();
                throw new NoClassDefFoundError(message);
            }
            Intent intent = new Intent(activity, activityClass);
            // Places the crash screen in its own new task, apart from the task that is crashing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch(Exception e1) {
            e1.printStackTrace();
        }
        // Runs after the report is saved and the crash screen is started, so the previous
        // handler's normal handling still happens.
        defaultHandler.uncaughtException(thread, e); 
    }
    
}
