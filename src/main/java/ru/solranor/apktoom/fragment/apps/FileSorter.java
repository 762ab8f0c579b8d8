package ru.solranor.apktoom.fragment.apps;

import java.io.File;
import java.util.Comparator;

/**
 * The comparator of the file lists. One sort mode is shared by all lists: the index chosen in
 * the sort dialog, for the folder being shown or as the default ("defaultCompator").
 * 0/1 name A-Z/Z-A, 2/3 date newest/oldest first, 4/5 size largest/smallest first, 6/7 type
 * (extension) A-Z/Z-A. Ties are ordered by name.
 */
public class FileSorter implements Comparator<File> {

	private static final FileSorter instance = new FileSorter();
	private static int defaultMode;
	private static int sortMode;

	public static FileSorter getInstance() {
		return instance;
	}

	public static void setDefaultComparator(int mode) {
		defaultMode = mode;
		sortMode = mode;
	}

	public static void setSortMode(int mode) {
		sortMode = mode < 0 ? defaultMode : mode;
	}

	@Override
	public int compare(File a, File b) {
		int byName = a.getName().compareToIgnoreCase(b.getName());
		int result;
		switch (sortMode) {
			case 1:
				return -byName;
			case 2:
				result = Long.compare(b.lastModified(), a.lastModified());
				break;
			case 3:
				result = Long.compare(a.lastModified(), b.lastModified());
				break;
			case 4:
				result = Long.compare(b.length(), a.length());
				break;
			case 5:
				result = Long.compare(a.length(), b.length());
				break;
			case 6:
				result = extension(a).compareToIgnoreCase(extension(b));
				break;
			case 7:
				result = extension(b).compareToIgnoreCase(extension(a));
				break;
			default:
				return byName;
		}
		return result != 0 ? result : byName;
	}

	private static String extension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

}
