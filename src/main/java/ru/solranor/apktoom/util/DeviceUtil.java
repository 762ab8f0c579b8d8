/*
 * Reads device facts: system properties through reflection on the hidden SystemProperties class,
 * the build's incremental version, and two property-based mode checks, plus a way to open
 * developer settings. Each lookup swallows failures and falls back to null, false or a default
 * string instead of throwing.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

import ru.solranor.apktoom.R;

public class DeviceUtil {

	/**
	 * Returns null whenever the class or method can't be reached or the call throws, so callers
	 * must handle null.
	 */
	public static String getSystemProperty(String key) {
		try {
			Method getMethod = Class.forName("android.os.SystemProperties")
				.getDeclaredMethod("get", String.class);
			return (String)  getMethod.invoke(null, key);
		} catch (Exception ignored) {}
		return null;
	}
	
	public static void openDevSettings(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Toaster.showToast(context, R.string.error);
		}
	}
	
	public static boolean isMiui() {
		return !Toaster.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
	}
	
	public static String getIncrementalVersion() {
		String version = "0.0.0";
		try {
			version = String.valueOf(Build.VERSION.INCREMENTAL);
		}
		catch (Exception ignored) {}
		return version;
	}
	
	/**
	 * A "0" in persist.sys.miui_optimization decides the answer as true; otherwise the result
	 * comes from a reflected isXOptMode call, and false if that call fails in any way.
	 */
	public static boolean isMiuiOptMode() {
		String prop = getSystemProperty("persist.sys.miui_optimization");
		if (prop != null && prop.equals("0")) {
			return true;
		} else {
			try {
				return (Boolean) Class.forName("android.miui.AppOpsUtils")
					.getDeclaredMethod("isXOptMode").invoke(null);
			} catch (Exception ignored) {}
			return false;
		}
	}
	
}
