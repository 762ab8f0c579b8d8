/*
 * Maps a file name to an icon drawable id and a resolved color, returned as a two-element int
 * array of {drawable, color}. Checks run in order and the first match wins, ending with a generic
 * file icon.
 */
package ru.solranor.apktool.util;

import android.content.Context;

import ru.solranor.apktoom.R;

public class FileIconResolver {

	/**
	 * Suffix checks are case-sensitive, so "PHOTO.JPG" gets the generic icon; only the backup file
	 * name is compared ignoring case. Each suffix includes its dot, so "a.apkm" does not end with
	 * ".apk" and reaches its own branch.
	 */
	public static int[] getFileIcon(Context context, String name) {
		if(name.equalsIgnoreCase("Apktool_M.backup")) return new int[]{R.drawable.ic_settings_dark, ColorUtils.getColor(context, R.color.colorArchive)};
		else if (name.endsWith(".apk")) return new int[]{R.drawable.ic_apk, ColorUtils.getColor(context, R.color.colorApk)};
		else if (name.endsWith(".jar")) return new int[]{R.drawable.ic_jar, ColorUtils.getColor(context, R.color.colorArchive)};
		else if (name.endsWith(".apkm")) return new int[]{R.drawable.ic_apk, ColorUtils.getColor(context, R.color.colorFile)};
		else if (name.endsWith(".dex")) return new int[]{R.drawable.ic_dex, ColorUtils.getColor(context, R.color.colorDex)};
    	else if (name.endsWith(".arsc")) return new int[]{R.drawable.ic_arsc, ColorUtils.getColor(context, R.color.colorArsc)};
        else if (name.endsWith(".apks") || name.endsWith(".xapk")) return new int[]{R.drawable.ic_apk, ColorUtils.getColor(context, R.color.colorArchive)};
        else if (name.endsWith(".ttf") || name.endsWith(".otf")) return new int[]{R.drawable.ic_font, ColorUtils.getColor(context, R.color.colorText)};
        else if (name.endsWith(".xls") || name.endsWith(".xlsx")) return new int[]{R.drawable.ic_xls, ColorUtils.getColor(context, R.color.xls_green)};
        else if (name.endsWith(".pdf")) return new int[]{R.drawable.ic_pdf, ColorUtils.getColor(context, R.color.red700)};
	    else if (name.endsWith(".jks") || name.endsWith(".keystore") || name.endsWith(".key") || name.endsWith(".pk8")) return new int[]{R.drawable.ic_keystore, ColorUtils.getColor(context, R.color.colorFile)};
	    // ".3gp" does not match "clip.3gpp", which falls through to the audio list below. Text
	    // extensions are tested before the html and image lists, so order decides between
	    // overlapping entries.
	    for (String type : new String[]{"3gp", "asf", "avi", "mp4", "mpe", "mpeg", "mpg", "mpg4", "m4u", "m4v", "mov", "rmvb", "webm"})
	    	if (name.endsWith("." + type)) return new int[]{R.drawable.ic_video, ColorUtils.getColor(context, R.color.colorVideo)};
		for (String type : StringUtil.TEXT_EXTENSIONS)
    		if (name.endsWith("." + type)) return new int[]{R.drawable.ic_text, ColorUtils.getColor(context, R.color.colorText)};
		for (String type : new String[]{"htm", "html"})
			if (name.endsWith("." + type)) return new int[]{R.drawable.ic_html, ColorUtils.getColor(context, R.color.colorHtml)};
		for (String type : new String[]{"jpeg", "jpg", "bmp", "gif", "png", "webp"})
			if (name.endsWith("." + type)) return new int[]{R.drawable.ic_image, ColorUtils.getColor(context, R.color.colorImage)};
		for (String type : new String[]{"m3u", "m4a", "m4b", "m4p", "mp2", "mp3", "mpga", "ogg", "wav", "wma", "wmv", "3gpp", "flac", "amr", "awb"})
    		if (name.endsWith("." + type)) return new int[]{R.drawable.ic_audio, ColorUtils.getColor(context, R.color.colorAudio)};
		// The two-part "tar.gz" entry matches "x.tar.gz", while a file ending only in ".gz" gets
		// the generic icon.
		for (String type : new String[]{"zip", "rar", "7z", "tar", "tar.gz", "hwt", "aab"})
			if (name.endsWith("." + type)) return new int[]{R.drawable.ic_archive, ColorUtils.getColor(context, R.color.colorArchive)};
        return new int[]{R.drawable.ic_file, ColorUtils.getColor(context, R.color.colorFile)};
    }

}
