package ru.solranor.apktoom.util;

/**
 * Checks by file name for the files that get a picture in the lists: vector images (SVG and XML
 * drawables, read through ApkIconReader), videos, and APKs and APK bundles, whose icon is shown.
 * Raster images are recognised by their type icon (R.drawable.ic_image) at the callers.
 */
public class FileTypes {

	private static final String[] IMAGES = {"svg", "xml"};
	private static final String[] VIDEOS = {"3gp", "asf", "avi", "mp4", "mpe", "mpeg", "mpg", "mpg4", "m4u", "m4v", "mov", "rmvb", "webm", "mkv"};
	private static final String[] PACKAGES = {"apk", "apks", "xapk", "apkm"};

	private static boolean endsWithAny(String name, String[] extensions) {
		name = name.toLowerCase();
		for (String ext : extensions) {
			if (name.endsWith("." + ext)) return true;
		}
		return false;
	}

	public static boolean isImage(String name) {
		return endsWithAny(name, IMAGES);
	}

	public static boolean isVideo(String name) {
		return endsWithAny(name, VIDEOS);
	}

	// Whether ThumbnailTask2 can draw a picture for the name
	public static boolean hasThumbnail(String name) {
		return isImage(name) || isVideo(name) || endsWithAny(name, PACKAGES);
	}

	public static boolean supportsThumbnail(String name) {
		return hasThumbnail(name);
	}

}
