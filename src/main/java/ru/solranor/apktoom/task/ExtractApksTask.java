/*
 * Gathers the given files into a hidden staging folder and packs them into one .apks archive.
 * processFile copies each file into a folder under the output directory or external cache, and
 * saves the APK icon as icon.png next to a copied base.apk. processFiles runs the base processing
 * and, when that succeeds, zips the staging folder's contents into a uniquely named .apks file in
 * the folder's parent. In cache mode onFinished shares that archive or shows an error toast.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.ApkInfo;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.ZipUtils;

public class ExtractApksTask extends AbstractTask {

	private Context context;
	private File apksFile;
	private String outputName;
	private File extractDir;
	private boolean useCache;
	/**
	 * Set once at construction, so every file of one run lands in the same staging folder.
	 */
	private long startTime2;
	/**
	 * Level passed to ZipUtils.zipFiles when the staging folder is packed.
	 */
	private int compressionLevel;
	
	public ExtractApksTask(Context cxt, String name, boolean isTemp, FileBrowser fb) {
		super(cxt, fb);
		context = cxt;	
		outputName = name;
		startTime2 = System.currentTimeMillis();
		compressionLevel = 5;
		useCache = isTemp;
	}

	@Override
	protected int getTitleResId() {
		return R.string.extract;
	}
	
	/**
	 * Only an icon that ApkInfo can load is saved; an APK it cannot load leaves no icon.png and
	 * raises no warning.
	 */
	private void extractIcon(File _file) {
		ApkInfo apkInfo = new ApkInfo(context, _file.getAbsolutePath());
		if (apkInfo.isLoaded() && apkInfo.getIcon()!=null) {
			File icon = new File(_file.getParentFile(), "icon.png");
			BitmapUtils.saveQuantizedPng(BitmapUtils.drawableToBitmap(apkInfo.getIcon()), icon);
		}
	}
	
	@Override
	protected Boolean processFiles(File[] files) {
		boolean result = super.processFiles(files);
		if (result) {
			// The archive goes beside the staging folder, not inside it, so the folder listing
			// zipped below does not include it.
			outputName = FileUtils.getUniqueName(context, extractDir.getParent(), outputName, ".apks", 0);
			apksFile = new File(extractDir.getParent() + "/" + outputName);
			info(R.string.successf, apksFile.getAbsolutePath());
			try {
				ZipUtils.zipFiles(extractDir.listFiles(), apksFile.getAbsolutePath(), compressionLevel);
			} catch (RuntimeException e) {
				// A zipping failure makes the whole result false, so in cache mode onFinished
				// shows an error toast instead of sharing.
				error(R.string.errorf, e.getMessage());
				result = false;
			}
			setResultFile(extractDir.getParentFile());
			a.d.f.a(extractDir);
		}
		return result ? true : false;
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
					extractDir = new File(outputDir + "/.AM_ExtractSplit_" + startTime2);
					if (!extractDir.exists())
						extractDir.mkdir();
					File _file= new File(extractDir, file.getName());
					boolean copied = FileUtils.copyFile(file, _file);
					// The icon is taken only from a file named exactly base.apk, and only when its
					// copy succeeded.
					if (_file.getName().equals("base.apk") && copied) 
						extractIcon(_file);	
					result = copied;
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
		if (useCache) {
			if (result) FileUtils.shareFiles(context, new File[]{apksFile});
			else 
				Toaster.show(context, R.string.error);
		}
	}

	@Override
	protected boolean isNotifiable() {
		return !useCache;
	}
	
	
}
