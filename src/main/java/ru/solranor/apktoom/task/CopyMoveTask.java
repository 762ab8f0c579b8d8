/*
 * Copies or moves files into one destination folder, one processFile call per entry passed in by
 * the base task. Each source path is made relative by cutting prefixLength+1 characters, placed
 * under destination, and its name clashes are handled according to mode. A move happens in two
 * stages. processFile copies, asking FileUtils to move when move is set, and processFiles deletes
 * any sources still present once every file has succeeded. processFile can clear move, which
 * cancels that deletion.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import lib.io.DirectoryUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.util.FileUtils;

public class CopyMoveTask extends AbstractTask {
	
	private Context context;
	private boolean move;
	private String destination;
	private boolean failed;
	/**
	 * Maps each top-level source folder to the free name chosen for it in mode 0, so every file
	 * under one folder lands in the same renamed folder.
	 */
	private Map<String, String> renamedNames;
	private int titleRes;

	private int mode;

	private int prefixLength;

	public CopyMoveTask(Context context, 
						String destination, 
						boolean deleteOnError, 
						FileBrowser listener, 
						int prefix) {
        super(context, listener);
        this.context = context;
        this.destination = destination;
		// The deleteOnError argument is what turns move on.
		move = deleteOnError;
		failed = false;
		renamedNames = new HashMap<>();
		titleRes = move ? R.string.moving : R.string.copying;
		mode = 0;
		prefixLength = prefix;
    }

    @Override
    protected int getTitleResId() {
        return titleRes;
    }
	
    @Override
	protected Boolean processFiles(File[] files) {
        Boolean result = super.processFiles(files);
		// move is read after super.processFiles, so any processFile call that cleared it prevents
		// all source deletion.
		if (move) {
			if (files != null && result.booleanValue()) {
				for (int i=0; i < files.length; i++) {
					File file = files[i];
					if (file.exists()) {
						if (file.isDirectory()) {
							DirectoryUtils.deleteRecursively(file);
						} else {
							file.delete();
						}
					}
				}
			}
		}
		return new Boolean(result);
	}
	
	public void setMode(int newmode) {
		mode = newmode;
	}
	
    @Override
	protected boolean processFile(File f) {
		info(move ? R.string.moving_file : R.string.build_copy_file, f.getAbsolutePath());
		if (!f.exists()) {
			warning(R.string.file_not_found, f.getAbsolutePath()); ;
			failed = true;
			return false;
		}
		try {
			File d = new File(destination);
			if (!d.exists()) {
				if (!d.mkdirs()) {
					warning(R.string.output_directory_not_extsts, destination); ;
					failed = true;
					return false;
				}
			}
			if (!d.isDirectory()) {
				warning(R.string.not_directory, destination); ;
				failed = true;
				return false;
			}
			// A destination that is the source or lies inside it turns move off for the rest of
			// the task, so no source is deleted.
			if (destination.equals(f.getAbsolutePath()) || destination.startsWith(f.getAbsolutePath() + File.separator)) move = false;
			if (f.isDirectory()) {
				// Folders are created only as parents of copied files, so an empty source folder
				// is not recreated.
				return true;
			}
			// Example: a prefixLength of 9 for "/sdcard/a" turns "/sdcard/a/dir/x.txt" into
			// "dir/x.txt". The +1 drops the separator.
			String name = f.getAbsolutePath().substring(prefixLength + 1);
			// Mode 0: give each top-level folder a free name in the destination
			if (mode == 0) {
				int p = name.indexOf(File.separatorChar);
				// A file directly under the prefix has no separator (p is -1), so it keeps its
				// name in this step.
				if (p > 0) {
					String old = name.substring(0, p);
					String newes = renamedNames.get(old);
					if (newes == null) {
						newes = FileUtils.getUniqueName(context, destination, old, "", 0, true);
						renamedNames.put(old, newes);
					}
					name = new StringBuffer().append(newes).append(name.substring(p)).toString();
				}
			}
			// On a name clash mode 3 skips the file, modes 0 and 1 pick a free name
			if (new File(new StringBuffer().append(new StringBuffer().append(destination).append(File.separator).toString()).append(name).toString()).exists()) {
				if (mode == 3) {
					move = false;
					return true;
				}
				if (mode == 0 || mode == 1) {
					// Splits off the extension only when the last dot follows the last separator.
					// "dir/x.txt" gives "dir/x" and ".txt", while "d.v/x" keeps the whole name.
					// Any mode other than 0, 1 or 3 keeps the clashing name.
					int e = name.lastIndexOf('.');
					int slash = name.lastIndexOf(File.separatorChar);
					if (e >= 0 && e > slash) {
						String temp = name.substring(0, e);
						String ext = name.substring(e);
						name = FileUtils.getUniqueName(context, destination, temp, ext, 0, true);
					} 
					else {
						name = FileUtils.getUniqueName(context, destination, name, "", 0, true);
					}
				}
			}
			File n = new File(d, name);
			File m = n.getParentFile();
			if (!m.exists()) m.mkdirs();
			// A file that maps onto itself counts as done. Otherwise the move-aware copy is tried
			// first, with a plain copy as the fallback.
			if (n.equals(f) || FileUtils.copyFile(f, n, move) || FileUtils.copyFile(f, n)) {
				info(titleRes, context.getString(R.string.complete).toLowerCase());
				return true;
			}
		}
		catch (final OutOfMemoryError e) {
			warning(R.string.errorf, e.getMessage()); ;
			failed = true;
		}
		catch (final Exception e) {
			warning(R.string.errorf, e.getMessage()); ;
			failed = true;
		}
		return false;
    }
	
    @Override
	protected void onFinished(Boolean result) {
		// Closes every editor tab before the base handler runs.
		EditorPagerAdapter.INSTANCE.closeAll();
		super.onFinished(result);
	}
    
	@Override
	protected boolean isNotifiable() {
        // A notification is shown only when some file failed.
        return failed;
    }
	
}
