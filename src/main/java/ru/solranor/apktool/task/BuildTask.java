/*
 * Turns a decoded project folder into an APK. processFile has TaskAnalyzer build into a temp file,
 * zip-aligns that to 4 bytes into a second temp file, then copies or signs the result under a free
 * name. processFiles then removes build leftovers. When the static FileTask running flag is set,
 * signing is forced, the output goes two folders up with an "_antisplit" suffix, and the whole
 * source folder is deleted afterwards. outputDir is written by processFile and read by
 * processFiles, and finishTask clears the running flag.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;
import java.util.logging.Level;

import apk.builder.AppSettings;
import apk.builder.TaskAnalyzer;
import apk.builder.meta.ApkInfo;
import apk.util.DirectoryUtils;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktoom.R;
import ru.solranor.zipalign.ZipAligner;

public class BuildTask extends FileTask {

	/**
	 * Used only when neither the constructor flag nor the shared settings ask to skip signing.
	 */
	private final Signer signer;

	private boolean skipSigning;

	private File outputDir;

	private Context context;

	private FileBrowser listener;

	public BuildTask(Context context, FileBrowser fileBrowser, Signer signer, boolean skipSigning) {
		super(context, fileBrowser);
		this.signer = signer;
		this.skipSigning = skipSigning;
		this.context = context;
		listener = fileBrowser;
	}

	@Override
	protected int getTitleResId() {
		return R.string.build_run_title;
	}

	@Override
	protected Boolean processFiles(File[] fileArr) {
		// Cleanup runs only on a true base result and uses the outputDir stored by the last
		// processFile call.
		boolean booleanValue = ((Boolean) super.processFiles(fileArr)).booleanValue();
		if (booleanValue) {
			// In running mode outputDir is the source's parent, so the whole decoded tree is
			// removed. Otherwise only its "build" subfolder goes, and only if the delete_build
			// preference (default true) is on.
			if (FileTask.isRunning()) {
				logInfo(R.string.deletion, outputDir.getAbsolutePath());
				DirectoryUtils.delete(outputDir);
			} else if (Prefs.getBoolean(context, "delete_build", true)) {
				File file = new File(outputDir, "build");
				if (file.exists() && file.isDirectory()) {
					logInfo(R.string.deletion, file.getAbsolutePath());
					DirectoryUtils.delete(file);
				}
			}
		}
		return new Boolean(booleanValue);
	}

	@Override
	protected boolean processFile(File file) {
		logInfo(R.string.mplease_wait, (Object) null);
		AppSettings settings = AppSettings.instance;
		if (FileTask.isRunning()) {
			// Writes to the shared AppSettings instance, so signing is forced even when those
			// settings had it off.
			settings.skipSigning = false;
		}
		TaskAnalyzer taskAnalyzer = new TaskAnalyzer(settings, this);
		boolean result;
		try {
			// Both temp files are removed in the finally block, whether the build succeeds or
			// throws.
			File unalignedFile = File.createTempFile("APKTOOL_M", null);
			File alignedFile = File.createTempFile("APKTOOL_M", null);
			try {
				ApkInfo info = taskAnalyzer.analyze(file, unalignedFile);
				File targetDir = file;
				outputDir = targetDir;
				// In normal mode the APK is written inside the source folder, under the analyzed
				// base name.
				String outputFileName = FileActions.findAvailableName(context, targetDir.getAbsolutePath(), info.baseName, "", 0);
				if (FileTask.isRunning()) {
					// The rebuilt APK goes two levels up, next to the source folder
					targetDir = targetDir.getParentFile().getParentFile();
					outputFileName = FileActions.findAvailableName(context, targetDir.getAbsolutePath(), info.baseName, "_antisplit", 0);
					outputDir = file.getParentFile();
				}
				ZipAligner.align(unalignedFile.getAbsolutePath(), alignedFile.getAbsolutePath(), 4, true);
				if (unalignedFile.exists()) {
					unalignedFile.delete();
				}
				File outputFile = new File(targetDir, outputFileName);
				if (skipSigning || settings.skipSigning) {
					FileActions.copyFile(alignedFile, outputFile);
				} else {
					// Takes minSdkVersion from the analyzed attributes, or 14 when absent. "21"
					// gives 21, while a non-numeric value throws, and the catch below turns that
					// into a failed file.
					int minSdk = (info.attributes == null || (String) info.attributes.get("minSdkVersion") == null) ? 14 : Integer.parseInt((String) info.attributes.get("minSdkVersion"));
					signer.signApk(alignedFile, outputFile, minSdk, this);
				}
				setOutputFile(outputFile);
			} finally {
				if (unalignedFile.exists()) {
					unalignedFile.delete();
				}
				if (alignedFile.exists()) {
					alignedFile.delete();
				}
			}
			result = true;
		} catch (OutOfMemoryError outOfMemoryError) {
			logRecord(Level.SEVERE, outOfMemoryError.getMessage(), outOfMemoryError);
			result = false;
		} catch (Exception e) {
			logRecord(Level.WARNING, e.getMessage(), e);
			result = false;
		}
		return result;
	}

	@Override
	protected void finishTask(Boolean bool) {
		// Cleared before the base finish so a later build starts in normal mode.
		FileTask.setRunning(false);
		super.finishTask(bool);
		// The result notification and the ongoing one below each follow their own preference, both
		// defaulting to on.
		if (Prefs.getBoolean(context, "build_notification", true)) {
			notifyResult(bool.booleanValue());
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (Prefs.getBoolean(context, "ongoing_notification", true)) {
			startOngoing(context.getString(getTitleResId()), "build_task");
		}
	}

}
