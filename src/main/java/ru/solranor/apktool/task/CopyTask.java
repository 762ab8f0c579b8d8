/*
 * Copies or moves files into destDir, keeping each file's path relative to a base prefix of
 * baseLength characters. Folders themselves are skipped, and each file's parent folders are
 * created as needed. conflictMode sets the handling of clashes: 0 renames the top-level folder
 * once per task and renames clashing files, 1 renames clashing files only, 3 skips them, and other
 * values keep the path. After a successful move, processFiles deletes the source roots unless move
 * was cleared on the way. Errors set failed, which alone decides whether a result is shown.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import apk.util.DirectoryUtils;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.fragment.EditorFragments;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktoom.R;

public class CopyTask extends FileTask {

	private boolean failed;

	private int baseLength;

	private String destDir;

	private boolean move;

	/**
	 * Maps an original top-level folder name to its unique replacement, so every file under that
	 * folder lands in the same renamed folder.
	 */
	private Map<String, String> renamedNames;

	private int conflictMode;

	private int titleRes;

	private Context context;

	public CopyTask(Context context, String destDir, boolean move, FileBrowser fileBrowser, int baseLength) {
		super(context, fileBrowser);
		this.context = context;
		this.destDir = destDir;
		this.move = move;
		failed = false;
		renamedNames = new HashMap<String, String>();
		titleRes = move ? R.string.moving : R.string.copying;
		conflictMode = 0;
		this.baseLength = baseLength;
	}

	@Override
	protected int getTitleResId() {
		return titleRes;
	}

	@Override
	protected Boolean processFiles(File[] fileArr) {
		boolean booleanValue = ((Boolean) super.processFiles(fileArr)).booleanValue();
		// Deletion happens only if every stage left move true and the base result was true, so one
		// skipped or self-nested file keeps all sources.
		if (move && fileArr != null && booleanValue) {
			for (int i = 0; i < fileArr.length; i++) {
				File file = fileArr[i];
				if (file.exists()) {
					if (file.isDirectory()) {
						DirectoryUtils.delete(file);
					} else {
						file.delete();
					}
				}
			}
		}
		return new Boolean(booleanValue);
	}

	public void setConflictMode(int conflictMode) {
		this.conflictMode = conflictMode;
	}

	@Override
	protected boolean processFile(File file) {
		logInfo(move ? R.string.moving_file : R.string.build_copy_file, file.getAbsolutePath());
		boolean result;
		if (!file.exists()) {
			logWarning(R.string.file_not_found, file.getAbsolutePath());
			failed = true;
			result = false;
		} else {
			try {
				File outputDir = new File(destDir);
				if (!outputDir.exists() && !outputDir.mkdirs()) {
					logWarning(R.string.output_directory_not_extsts, destDir);
					failed = true;
					return false;
				}
				if (!outputDir.isDirectory()) {
					logWarning(R.string.not_directory, destDir);
					failed = true;
					return false;
				}
				// Copying into the source itself: never delete the source afterwards
				if (destDir.equals(file.getAbsolutePath()) || destDir.startsWith(file.getAbsolutePath() + File.separator)) {
					move = false;
				}
				// Only regular files produce output.
				if (file.isDirectory()) {
					return true;
				}
				// The +1 skips the separator after the base path: with a base of "/sdcard/a"
				// (length 9), "/sdcard/a/dir/x.txt" becomes "dir/x.txt".
				String relativePath = file.getAbsolutePath().substring(baseLength + 1);
				if (conflictMode == 0) {
					// indexOf > 0 means the file sits inside a folder, whose name is swapped for
					// its cached unique name.
					int indexOf = relativePath.indexOf(File.separatorChar);
					if (indexOf > 0) {
						String topName = relativePath.substring(0, indexOf);
						String newTopName = renamedNames.get(topName);
						if (newTopName == null) {
							newTopName = FileActions.getUniqueFileName(context, destDir, topName, "", 0, true);
							renamedNames.put(topName, newTopName);
						}
						relativePath = new StringBuffer().append(newTopName).append(relativePath.substring(indexOf)).toString();
					}
				}
				if (new File(new StringBuffer().append(new StringBuffer().append(destDir).append(File.separator).toString()).append(relativePath).toString()).exists()) {
					if (conflictMode == 3) {
						// Skipping an existing target also turns off source deletion for the whole
						// task.
						move = false;
						return true;
					}
					if (conflictMode == 0 || conflictMode == 1) {
						// 46 is '.', and the name is split only when the dot comes after the last
						// separator: "dir/x.txt" keeps ".txt" as the extension, while "d.v/file"
						// gets no extension.
						int lastIndexOf = relativePath.lastIndexOf(46);
						int lastIndexOf2 = relativePath.lastIndexOf(File.separatorChar);
						if (lastIndexOf >= 0 && lastIndexOf > lastIndexOf2) {
							relativePath = FileActions.getUniqueFileName(context, destDir, relativePath.substring(0, lastIndexOf), relativePath.substring(lastIndexOf), 0, true);
						} else {
							relativePath = FileActions.getUniqueFileName(context, destDir, relativePath, "", 0, true);
						}
					}
				}
				File targetFile = new File(outputDir, relativePath);
				File parentFile = targetFile.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				// A target equal to the source counts as done. Otherwise the copy honouring move
				// is tried first, then a plain copy.
				if (targetFile.equals(file) || FileActions.copyFile(file, targetFile, move) || FileActions.copyFile(file, targetFile)) {
					logInfo(titleRes, context.getString(R.string.complete).toLowerCase());
					return true;
				}
			} catch (OutOfMemoryError e) {
				logWarning(R.string.errorf, e.getMessage());
				failed = true;
			} catch (Exception e) {
				logWarning(R.string.errorf, e.getMessage());
				failed = true;
			}
			result = false;
		}
		return result;
	}

	@Override
	protected void finishTask(Boolean bool) {
		// Every editor tab is closed, since open files may have been moved or overwritten.
		EditorFragments.tabAdapter.closeAll();
		super.finishTask(bool);
	}

	@Override
	protected boolean shouldShowResult() {
		return failed;
	}

}
