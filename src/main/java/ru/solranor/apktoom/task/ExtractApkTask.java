/*
 * Copies one file into the configured output directory or the app's external cache directory,
 * under a name chosen by FileUtils.findAvailableName. processFile does the copy and reports
 * through info and warning. onFinished acts only in cache mode, sharing the copy on success or
 * showing an error toast, and in that mode isNotifiable returns false.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class ExtractApkTask extends AbstractTask {

	private Context context;
	private String outputName;
	private File extractedFile;
	/**
	 * True sends the copy to the external cache for sharing instead of the output directory.
	 */
	private boolean useCache;

	public ExtractApkTask(Context cxt, String name, boolean isTemp, FileBrowser fb) {
		super(cxt, fb);
		context = cxt;	
		outputName = name;
		useCache = isTemp;
	}

	@Override
	protected int getTitleResId() {
		return R.string.extract;
	}
	
	@Override
	protected boolean processFile(File file) {
		boolean result = false;
		info(R.string.extraction, file.getAbsolutePath());
		String outputDir = !useCache ? AppSettings.outputDirectory : context.getExternalCacheDir().getAbsolutePath();
		if (outputDir == null) {
			warning(R.string.output_directory_not_set);
		} else {
			try {
				File outputDirFile = new File(outputDir);
				if (	!outputDirFile.exists() 
					&& !outputDirFile.mkdirs()) 	
					warning(R.string.output_directory_not_extsts, outputDir);
				else if (!outputDirFile.isDirectory())
					warning(R.string.not_directory, outputDir);
				else {
					// outputName is overwritten here, so the chosen name replaces the
					// constructor's name for any later call.
					outputName = FileUtils.findAvailableName(context, outputDir, outputName, "", 0);
					extractedFile = new File(outputDirFile, outputName);
					result = FileUtils.copyFile(file, extractedFile);
					if (result) {
						info(R.string.successf, extractedFile.getAbsolutePath());
						// The result points at the output directory, not at the copied file.
						setResultFile(new File(outputDir));
					}
				}
			} catch (Exception e) {
				warning(R.string.errorf, e.getMessage());
			}
		}
		return result;
	}

	@Override
	protected void onFinished(Boolean result) {
		super.onFinished(result);
		// extractedFile is set only after the directory checks pass, so sharing relies on result
		// being true.
		if (useCache) {
			if (result) 
				FileUtils.shareFiles(context, new File[]{extractedFile});
			else 
				Toaster.show(context, R.string.error);
		}
	}

	@Override
	protected boolean isNotifiable() {
		return !useCache;
	}

}
