/*
 * Builds a project folder into an APK. TaskAnalyzer writes the raw package to a temp file, and
 * ZipAligner aligns it into a second temp file. That file is then signed or copied to a free name
 * next to the project. processFile records the project in the apkFile field, so that processFiles,
 * after every file succeeds, can delete either the whole folder (when isRunning() is true) or only
 * its build subfolder. When isRunning() is true, the output goes two levels up with an
 * "_antisplit" suffix and noSigning is cleared in the options object.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import a.a.d_2;
import core.build.TaskAnalyzer;
import core.build.info.ApkInfo;
import lib.io.DirectoryUtils;

import java.io.File;
import java.util.logging.Level;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.zipalign.ZipAligner;

public class BuildTask extends AbstractTask {
	
    private final ApkSignHelper signer;
	private Context context;
	private FileBrowser listener;
	/**
	 * Last processed project folder. processFile writes it and processFiles reads it for cleanup;
	 * it holds the project's parent folder when isRunning() is true.
	 */
	private File apkFile;
	private boolean skipSigning;
	
	public BuildTask(Context context, 
					 FileBrowser listener, 
					 ApkSignHelper signer, 
					 boolean skipSigning) {
        super(context, listener);
        this.signer = signer;
		this.skipSigning = skipSigning;
		this.context = context;
		this.listener = listener;
    }

    @Override
    protected int getTitleResId() {
        return R.string.build_run_title;
    }

	@Override
	protected Boolean processFiles(File[] files) {
		Boolean result = super.processFiles(files);
		// Cleanup runs only after the base task reports that every file succeeded.
		if (result) {
			if (isRunning()) {
				info(R.string.deletion, apkFile.getAbsolutePath());
				DirectoryUtils.deleteRecursively(apkFile);
			} else {
				if (AppSettings.getPrefBoolean(context, "delete_build", true)) {
					File build = new File(apkFile, "build");
					if (build.exists() && build.isDirectory()) {
						info(R.string.deletion, build.getAbsolutePath());
						DirectoryUtils.deleteRecursively(build);
					}
				}
			}
		}
		return new Boolean(result);
	}
	
    @Override
    protected boolean processFile(File apkFile) {
		info(R.string.mplease_wait, null);
		d_2 options = d_2.t;
		// d_2.t is a static field, so this write stays on that object after the task ends.
		if (isRunning()) options.noSigning = false;
		TaskAnalyzer analyzer = new TaskAnalyzer(options, this);
		boolean state;
		try {
			// Two temp files: tmp_apk is removed right after aligning, and both are removed in the
			// finally block if still present.
			File tmp_apk = File.createTempFile("APKTOOL_M", null);
			File aligned_apk = File.createTempFile("APKTOOL_M", null);
			try {
                ApkInfo apkInfo = analyzer.analyze(apkFile, tmp_apk);
				
				String fileName = apkFile.getAbsolutePath();
				this.apkFile = apkFile;
				// The default output name is computed before the isRunning() branch, which may
				// replace it with a name two levels up.
				String outputName = FileUtils.findAvailableName(context, fileName, apkInfo.name, "", 0);

				// The result goes two levels up, next to the original project
				if (isRunning()) {
					apkFile = apkFile.getParentFile().getParentFile();
					fileName = apkFile.getAbsolutePath();
					outputName = FileUtils.findAvailableName(context, fileName, apkInfo.name, "_antisplit", 0);
					this.apkFile = this.apkFile.getParentFile();
				}

				ZipAligner.align(tmp_apk.getAbsolutePath(), aligned_apk.getAbsolutePath(), 4, true);
				if (tmp_apk.exists()) {
					tmp_apk.delete();
				}

				File output = new File(apkFile, outputName);

				// Either skipSigning from the constructor or noSigning in the options leads to a
				// plain copy of the aligned file.
				if (!skipSigning && !options.noSigning) {
					// Falls back to 14 when the manifest info or its minSdkVersion entry is
					// missing. A non-numeric value throws, and the build returns false through the
					// Exception handler.
					int minSdkVersion = 
						(
						 apkInfo.manifestInfo != null 
						 && apkInfo.manifestInfo.get("minSdkVersion") != null
						) ? Integer.parseInt(apkInfo.manifestInfo.get("minSdkVersion")) : 14;
					signer.signApkWithLog(aligned_apk, output, minSdkVersion, this);
				} else {
					FileUtils.copyFile(aligned_apk, output);
				}

				setResultFile(output);
			} finally {
				if (tmp_apk.exists()) {
					tmp_apk.delete();
				}
				if (aligned_apk.exists()) {
					aligned_apk.delete();
				}
			}
			state = true;
		}
		catch (OutOfMemoryError e) {
			log(Level.SEVERE, e.getMessage(), e);
			state = false;
		}
		catch (Exception e) {
			log(Level.WARNING, e.getMessage(), e);
			state = false;
		}
		return state;
    }

    @Override
	protected void onFinished(Boolean state) {
        setRunning(false);
        super.onFinished(state);
		// The result notification is on by default and can be turned off with the
		// build_notification preference.
		if (AppSettings.getPrefBoolean(context, "build_notification", true)) notifyResult(state);
	}
	
    @Override
	protected void onPreExecute() {
        super.onPreExecute();
		if (AppSettings.getPrefBoolean(context, "ongoing_notification", true)) showNotification(context.getString(getTitleResId()), "build_task");
    }
	
}
