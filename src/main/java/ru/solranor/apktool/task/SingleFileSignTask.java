/*
 * Signs one APK per processFile call with a shared Signer, writing a new file with _sign added to
 * its base name. processFile reads the minimum SDK from the APK manifest, picks the target with
 * getOutputFile and registers it via setOutputFile. It then passes the task itself as the logger,
 * so warnings and progress land in the task log.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.ManifestReader;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktoom.R;

public class SingleFileSignTask extends FileTask {

	private final Signer signer;

	private Context context;

	private FileBrowser fragment;

	public SingleFileSignTask(Context context, FileBrowser fragment, Signer signer) {
		super(context, fragment);
		this.context = context;
		this.signer = signer;
		this.fragment = fragment;
	}

	@Override
	protected int getTitleResId() {
		return R.string.sign_run_title;
	}

	/**
	 * Splits the name into base and extension and inserts _sign between them before making it
	 * unique. Output goes to Prefs.outputDirectory when all_to_out_dir is set or the input folder
	 * is not writable. An unset, uncreatable or non-directory path is logged on fileTask and
	 * yields null.
	 */
	public File getOutputFile(File inFile, String outName, FileTask fileTask) {
		String outDir = inFile.getParent();
		if (outName == null) outName = inFile.getName();
		boolean toOutDir = Prefs.getBoolean(context, "all_to_out_dir", false);
		boolean no_write = !FileActions.canModifyFile(context, inFile);
		if (toOutDir || no_write) {
			outDir = Prefs.outputDirectory;
			if (outDir == null) {
				fileTask.logWarning(R.string.output_directory_not_set);
				return null;
			}
			File out = new File(outDir);
			if (!out.exists() && !out.mkdirs()) {
				fileTask.logWarning(R.string.output_directory_not_extsts, outDir);
				return null;
			} else if (!out.isDirectory()) {
				fileTask.logWarning(R.string.not_directory, outDir);
				return null;
			}
		}
		String[] outNameSplit = FileActions.splitFileName(outName);
		String filename = FileActions.getUniqueFileName(context, outDir, outNameSplit[0] + "_sign", "." + outNameSplit[1], 0);
		return new File(outDir, filename);
	}

	@Override
	protected boolean processFile(File apkFile) {
		logInfo(R.string.sign_run_title, (Object) null);
		int minSDK;
		try {
			ManifestReader reader = new ManifestReader(apkFile);
			minSDK = reader.getMinSdkVersion();
		} catch(Exception e) {
			e.printStackTrace();
			// An unreadable manifest, or a value below 1, falls back to 14 so signing still goes
			// ahead.
			minSDK = 14;
		}
		if (minSDK < 1) {
			minSDK = 14;
		}
		File signed = getOutputFile(apkFile, apkFile.getName(), this);
		if (signed == null) return false;
		setOutputFile(signed);
		return signer.signApk(apkFile, signed, minSDK, this);
	}

	@Override
	protected void finishTask(Boolean result) {
		super.finishTask(result);
		// When the task was started without a browser fragment, the activity's file list is
		// refreshed directly.
		if (fragment == null) {
			MainActivity.getInstance().refreshFiles((File) null);
		}
	}

}
