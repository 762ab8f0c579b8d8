/*
 * Deletes each given file, or each directory recursively, and reports success for every one
 * without checking the outcome. After the base finish it closes editor tabs that have no unsaved
 * changes, and no result dialog is shown.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import apk.util.DirectoryUtils;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.fragment.EditorFragments;
import ru.solranor.apktoom.R;

public class DeleteTask extends FileTask {

	private File target;

	public DeleteTask(Context context, FileBrowser fileBrowser) {
		super(context, fileBrowser);
	}

	@Override
	protected int getTitleResId() {
		return R.string.delete;
	}

	@Override
	protected boolean processFile(File file) {
		logInfo(R.string.deletion, file.getAbsolutePath());
		target = file;
		if (file.isDirectory()) {
			DirectoryUtils.delete(file);
		} else {
			file.delete();
		}
		return true;
	}

	@Override
	protected void finishTask(Boolean bool) {
		super.finishTask(bool);
		EditorFragments.tabAdapter.closeUnmodified();
	}

	@Override
	protected boolean shouldShowResult() {
		return false;
	}

}
