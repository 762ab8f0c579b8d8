package ru.solranor.apktoom.util;

import android.content.Context;
import android.os.Build;

public class ColorUtils {

	// The colour of a colour resource, in the context's theme from API 23 on
	public static int getColor(Context context, int resId) {
		if (Build.VERSION.SDK_INT >= 23) {
			return context.getColor(resId);
		}
		return context.getResources().getColor(resId);
	}

	public static int resolveColor(Context context, int resId) {
		return getColor(context, resId);
	}

}
