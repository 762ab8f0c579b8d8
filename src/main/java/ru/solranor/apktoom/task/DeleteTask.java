/*
 * Deletes each selected file or folder, recursing into folders. It then closes the unmodified
 * editor tabs and never asks for a result notification.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import lib.io.DirectoryUtils;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;

public class DeleteTask extends AbstractTask {
	
	private File target;
	
    public DeleteTask(Context context, 
				  	  FileBrowser listener) {
        super(context, listener);
    }

    @Override
    protected int getTitleResId() {
        return R.string.delete;
    }

    @Override
    protected boolean processFile(File file) {
		info(R.string.deletion, file.getAbsolutePath());
		target = file;
		if (target.isDirectory()) {
			DirectoryUtils.deleteRecursively(target);
		} else {
			target.delete();
		}
		// Reports success whether or not the deletion happened, because the result of the delete
		// is not checked.
		return true;
	}

    @Override
	protected void onFinished(Boolean b) {
		super.onFinished(b);
		EditorPagerAdapter.INSTANCE.closeUnmodified();
	}
	@Override
	protected boolean isNotifiable() {
        return false;
    }
	
}
