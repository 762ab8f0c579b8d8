/*
 * Static helpers that read hidden system properties by reflection, open the developer settings
 * screen, and detect MIUI and its optimization setting.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

import ru.solranor.apktoom.R;

public class SystemUtils {
	
	/**
	 * Calls the hidden SystemProperties.get(String) by reflection; any failure yields null instead
	 * of an exception.
	 */
	public static String getSystemProperty(String s) {
		String r;
		try {
			Class<?> sp = Class.forName("android.os.SystemProperties");
			Method m = sp.getDeclaredMethod("get", new Class[] { String.class });
			r = (String) m.invoke((Object) null, new Object[] { s });
		} catch (Exception e) { r = null; }
		return r;
	}
	
	public static void openDeveloperSettings(Context context) {
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
			// NEW_TASK lets a context that is not an Activity start the screen; if starting fails,
			// an error toast is shown.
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
		String s;
		try {
			s = String.valueOf(Build.VERSION.INCREMENTAL);
		} catch(Exception e) { s = "0.0.0"; }
		return s;
	}
	
	public static boolean isMiuiXOptMode() {
		boolean xopt;
		String prop = getSystemProperty("persist.sys.miui_optimization");
		
		// A value of "0" counts as XOpt mode; otherwise the answer comes from
		// AppOpsUtils.isXOptMode by reflection, or false if that call fails.
		if(prop != null && prop.equals("0")) {
			xopt = true;
		} else {
			xopt = false;
			try {
				Class<?> clazz = Class.forName("android.miui.AppOpsUtils");
				Method method = clazz.getDeclaredMethod("isXOptMode");
				xopt = (boolean) method.invoke(null);
			} catch(Exception e) { }
		}
		
		return xopt;
	}
}
