/*
 * Copies the split APKs of one app into a hidden per-run directory, saves base.apk's icon there as
 * icon.png, then zips that directory into a single .apks file beside it and deletes the directory.
 * The copy happens in processFile for each file; packing and cleanup happen in processFiles once
 * the base processing has succeeded. With the cache target, the .apks file is shared instead of
 * being shown.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import lib.io.DirectoryUtils;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.ApkInfo;
import ru.solranor.apktool.util.BitmapUtil;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.ZipUtils;
import ru.solranor.apktoom.R;

public class ExtractSplitsTask extends FileTask {

	/**
	 * Taken once in the constructor, so every split of one run lands in the same
	 * ".AM_ExtractSplit_" directory.
	 */
	private long sessionId;
	private int compressionLevel;
	/**
	 * extractDir is set in processFile and read by processFiles; apksFile is the archive that
	 * finishTask shares.
	 */
	private File extractDir, apksFile;
    private boolean externalCache;
	
	private Context context;
	private String outputName;
	
	public ExtractSplitsTask(Context context, String outputName, boolean toCache, FileBrowser listener) {
        super(context, listener);
		this.context = context;
        this.outputName = outputName;
		sessionId = System.currentTimeMillis();
		compressionLevel = 5;
        externalCache = toCache;
    }
	
	/**
	 * Draws the icon from base.apk's ApkInfo and writes it as icon.png next to the APK, so that it
	 * ends up in the archive. Nothing is written when the info is not valid or has no icon.
	 */
	private void extractIcon(File base) {
		ApkInfo info = new ApkInfo(context, base.getAbsolutePath());
		if (info.isValid() && info.getIcon() != null) {
			File iconFile = new File(base.getParentFile(), "icon.png");
			BitmapUtil.saveOptimizedPng(BitmapUtil.drawableToBitmap(info.getIcon()), iconFile);
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.extract;
	}
	
	@Override
	protected Boolean processFiles(File[] files) {
		// Packing happens only if the base processing reports success, so a failed copy leaves no
		// .apks file.
		boolean result = super.processFiles(files);
		if (result) {
			// The archive goes in the parent of the temporary directory, which is the output
			// directory or the cache, under a unique name with the ".apks" extension.
			outputName = FileActions.getUniqueFileName(context, extractDir.getParent(), outputName, ".apks", 0);
			apksFile = new File(new StringBuffer().append(extractDir.getParent()).append("/").toString() + outputName);
			logInfo(R.string.successf, apksFile.getAbsolutePath()); 
			// The zip is built from the directory's listing: the copied splits and, when one was
			// saved, icon.png.
			ZipUtils.zipFiles(extractDir.listFiles(), apksFile.getAbsolutePath(), compressionLevel);
			setOutputFile(extractDir.getParentFile());
            // The temporary directory is removed once the zip has been made, and only the .apks
            // file stays.
            DirectoryUtils.deleteDirectory(extractDir);
		}
		return result;
	}

	@Override
	protected boolean processFile(File inputFile) {
		boolean result = false;
		logInfo(R.string.extraction, inputFile.getAbsolutePath()); 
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
					// The directory name starts with a dot and ends with the session time. For
					// example, a run started at 1000 ms uses ".AM_ExtractSplit_1000".
					extractDir = new File(new StringBuffer().append(new StringBuffer().append(dirFile).append("/.AM_ExtractSplit_").toString()).append(sessionId).toString());
					if (!extractDir.exists()) {
                        extractDir.mkdir();
                    }
					File outFile = new File(extractDir, inputFile.getName());
					boolean copied = FileActions.copyFile(inputFile, outFile);
					// Only a file named exactly "base.apk" that copied without error gives the
					// icon.
					if (outFile.getName().equals("base.apk") && copied) {
						extractIcon(outFile);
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
            if (result) FileActions.shareFiles(context, new File[] { apksFile });
            else Toaster.show(context, R.string.error);
        }
	}
        
    @Override
    protected boolean shouldShowResult() {
        return !externalCache;
    }
    
}
