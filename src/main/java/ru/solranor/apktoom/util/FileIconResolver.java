/*
 * Maps a file name to a two-element array of a drawable resource id and a resolved color int, used
 * to show a file's icon. Suffix tests run in a fixed order and return at the first match, and a
 * generic file icon is the fallback.
 */
package ru.solranor.apktoom.util;

import android.content.Context;

import ru.solranor.apktoom.R;

public class FileIconResolver {

    /**
     * Index 0 is the drawable id and index 1 is the color from ColorUtils. Only the backup name is
     * compared case-insensitively; every suffix test is case-sensitive, so "APP.APK" falls through
     * to the generic icon.
     */
    public static int[] getFileIcon(Context context, String name) {
        if (name.equalsIgnoreCase("Apktool_M.backup")) {
            return new int[] { R.drawable.ic_settings_dark,
                ColorUtils.getColor(context, R.color.colorArchive) };
        }
        if (name.endsWith(".apk")) {
            return new int[] { R.drawable.ic_apk, ColorUtils
                    .getColor(context, R.color.colorApk) };
        }
        if (name.endsWith(".jar")) {
            return new int[] { R.drawable.ic_jar,
                ColorUtils.getColor(context, R.color.colorArchive) };
        }
        // Does not clash with the .apk test above, because a name ending in ".apkm" does not end
        // in ".apk". It uses the apk icon with the file color.
        if (name.endsWith(".apkm")) {
            return new int[] { R.drawable.ic_apk, ColorUtils
                    .getColor(context, R.color.colorFile) };
        }
        if (name.endsWith(".dex")) {
            return new int[] { R.drawable.ic_dex, ColorUtils
                    .getColor(context, R.color.colorDex) };
        }
        if (name.endsWith(".arsc")) {
            return new int[] { R.drawable.ic_arsc, ColorUtils
                    .getColor(context, R.color.colorArsc) };
        }
        // Split and bundle packages reuse the apk icon but take the archive color.
        if (name.endsWith(".apks") || name.endsWith(".xapk")) {
            return new int[] { R.drawable.ic_apk, ColorUtils
                    .getColor(context, R.color.colorArchive) };
        }
        if (name.endsWith(".ttf") || name.endsWith(".otf")) {
            return new int[] { R.drawable.ic_font, ColorUtils
                    .getColor(context, R.color.colorText) };
        }
        if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return new int[] { R.drawable.ic_xls, ColorUtils
                    .getColor(context, R.color.xls_green) };
        }
        if (name.endsWith(".pdf")) {
            return new int[] { R.drawable.ic_pdf, ColorUtils
                    .getColor(context, R.color.red700) };
        }
        // Keystore and key files, including .key and .pk8, share one icon.
        if (name.endsWith(".jks") || name.endsWith(".keystore") || name
                .endsWith(".key") || name.endsWith(".pk8")) {
            return new int[] { R.drawable.ic_keystore, ColorUtils
                    .getColor(context, R.color.colorFile) };
        }
        // Each format is prefixed with a dot before matching, so "x.3gpp" does not match "3gp"
        // here and falls through to the audio list.
        for (String videoFormat : new String[] { "3gp", "asf", "avi", "mp4",
            "mpe", "mpeg", "mpg", "mpg4", "m4u", "m4v", "mov", "rmvb", "webm" }) {
            if (name.endsWith("." + videoFormat)) {
                return new int[] { R.drawable.ic_video, ColorUtils
                        .getColor(context, R.color.colorVideo) };
            }
        }
        // Text suffixes come from Toaster.textExtensions and are checked before the html, image,
        // audio and archive lists, so a suffix present there wins over later lists.
        for (String textFormat : Toaster.textExtensions) {
            if (name.endsWith("." + textFormat)) {
                return new int[] { R.drawable.ic_text, ColorUtils
                        .getColor(context, R.color.colorText) };
            }
        }
        for (String htmlFormat : new String[] { "htm", "html" }) {
            if (name.endsWith("." + htmlFormat)) {
                return new int[] { R.drawable.ic_html, ColorUtils
                        .getColor(context, R.color.colorHtml) };
            }
        }
        for (String imageFormat : new String[] { "jpeg", "jpg", "bmp", "gif", "png", "webp" }) {
            if (name.endsWith("." + imageFormat)) {
                return new int[] { R.drawable.ic_image, ColorUtils
                        .getColor(context, R.color.colorImage) };
            }
        }
        for (String audioFormat : new String[] { "m3u", "m4a", "m4b", "m4p",
            "mp2", "mp3", "mpga", "ogg", "wav", "wma", "wmv", "3gpp",
            "flac", "amr", "awb" }) {
            if (name.endsWith("." + audioFormat)) {
                return new int[] { R.drawable.ic_audio, ColorUtils
                        .getColor(context, R.color.colorAudio) };
            }
        }
        // "tar.gz" matches only the full double suffix; a name ending in ".gz" alone gets the
        // generic icon.
        for (String archiveFormat : new String[] { "zip", "rar", "7z", "tar", "tar.gz", "hwt", "aab" }) {
            if (name.endsWith("." + archiveFormat)) {
                return new int[] { R.drawable.ic_archive, ColorUtils
                        .getColor(context, R.color.colorArchive) };
            }
        }
        return new int[] { R.drawable.ic_file, ColorUtils
                .getColor(context, R.color.colorFile) };
    }

}
