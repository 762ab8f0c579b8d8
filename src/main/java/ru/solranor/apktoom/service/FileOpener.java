package ru.solranor.apktoom.service;

import java.io.File;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.fragment.FilesPagerFragment;

/**
 * Opens a file of the errors tree in the editor, selecting the chars of a fault (start to end,
 * both included) when they are given.
 */
class FileOpener {

	static void open(File file) {
		FilesPagerFragment files = files();
		if (files != null) {
			files.openFile(file);
		}
	}

	static void open(File file, int start, int end) {
		FilesPagerFragment files = files();
		if (files != null) {
			files.openFileRange(file, start, end);
		}
	}

	private static FilesPagerFragment files() {
		MainActivity activity = MainActivity.getInstance();
		return activity == null ? null : activity.getFileListFragment();
	}

}
