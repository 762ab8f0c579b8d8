/*
 * Copies one APK file into the output directory or the app's external cache, under a name that is
 * not taken yet. For the cache case, no result is shown; the copy is offered through the share
 * sheet when the task finishes.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktoom.R;

public class ExtractApkTask extends FileTask {
    
    /**
     * When true, the app's external cache directory is the target, and sharing replaces the usual
     * result display.
     */
    private boolean externalCache;
    private Context context;
    private String outputName;
    /**
     * The last copy made; finishTask shares this file.
     */
    private File extractedFile;
    
    public ExtractApkTask(Context context, String output, boolean toCache, FileBrowser listener) {
        super(context, listener);
		this.context = context;
        outputName = output;
        externalCache = toCache; 
	}
    
    @Override
	protected int getTitleResId() {
		return R.string.extract;
	}
    
    @Override
	protected boolean processFile(File inputFile) {
		boolean result = false;
		logInfo(R.string.extraction, inputFile.getAbsolutePath()); 
		// Prefs.outputDir may be null, and that case is logged as a warning with no copy made.
		String dirFile = externalCache ? context.getExternalCacheDir().getAbsolutePath() : Prefs.outputDir;
		if (dirFile == null) {
			logWarning(R.string.output_directory_not_set); 
		} else {
			try {
				File dir = new File(dirFile);
				if (!dir.exists() && !dir.mkdirs()) {
					logWarning(R.string.output_directory_not_extsts, dirFile);
				} else if (!dir.isDirectory()) {
					logWarning(R.string.not_directory, dirFile);
				} else {
                    // The available name is stored back into outputName, so each later call starts
                    // from the name that was picked before.
                    outputName = FileActions.findAvailableName(context, dirFile, outputName, "", 0);
					extractedFile = new File(dir, outputName);
					boolean copied = FileActions.copyFile(inputFile, extractedFile);
					if (copied) {
						logInfo(R.string.successf, extractedFile.getAbsolutePath());
						// The output shown to the user is the directory that holds the copy, not
						// the copy itself.
						setOutputFile(new File(dirFile));
					}
					result = copied;
				}
			} catch (Exception e) {
				logWarning(R.string.errorf, e.getMessage());
			}
		}
		return result;
	}
    
    @Override
	protected void finishTask(Boolean result) {
        super.finishTask(result);
        if (externalCache) {
            if (result) {
                FileActions.shareFiles(context, new File[] { extractedFile }); 
            } else {
                Toaster.show(context, R.string.error);
            }
        }
    }
    
    @Override
    protected boolean shouldShowResult() {
        return !externalCache;
    }
    
}
