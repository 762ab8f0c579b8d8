/*
 * Installs a set of split APK files together, optionally signing each one first. The work happens
 * in processFiles, and processFile just returns true. When signing is enabled, each input is
 * signed to a _sign copy and the original deleted; the resulting array goes to SessionInstaller.
 * finishTask posts a notification on the split_installer channel and processes the first input's
 * folder before the base finish runs.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import core.util.DirectoryUtils;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.service.NotificationHelper;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.sai.SessionInstaller;
import ru.solranor.apktoom.R;

public class SplitInstallTask extends FileTask {

	private File[] signedFiles;
	private Context context;
	private File outputDir;
	private Signer signer;
	private boolean signEnabled;

	public SplitInstallTask(Context context, FileBrowser fragment, Signer signer, boolean signEnabled) {
		super(context, fragment);
		this.context = context;
		this.signer = signer;
		this.signEnabled = signEnabled;
	}

	@Override
	protected int getTitleResId() {
		return R.string.split_install;
	}

	@Override
	protected boolean shouldShowResult() {
		return false;
	}

	@Override
	protected boolean processFile(File apkFile) {
		return true;
	}

	/**
	 * Always writes into the input's own folder; getUniqueFileNameWithSuffix adds the _sign suffix
	 * and keeps the name unique.
	 */
	public File getSignedFile(File inFile, String outName) {
		String outDir = inFile.getParent();
		if (outName == null) outName = inFile.getName();
		String filename = FileActions.getUniqueFileNameWithSuffix(context, outDir, outName, "_sign", 0);
		return new File(outDir, filename);
	}

	@Override
	protected Boolean processFiles(File[] inFiles) {
		// The first input's folder is kept so finishTask can process it after installing.
		outputDir = inFiles[0].getParentFile();
		if (signEnabled) {
			logInfo(R.string.sign_run_title, (Object) null);
			signedFiles = new File[inFiles.length];
			for (int i = 0; i < inFiles.length; i++) {
				File outFile = getSignedFile(inFiles[i], inFiles[i].getName());
				// Signing uses a fixed minSdk of 14. The first failure returns false at once, and
				// copies signed earlier stay on disk.
				if (!signer.signApk(inFiles[i], outFile, 14, this)) {
					return new Boolean(false);
				}
				signedFiles[i] = outFile;
				// The unsigned input is deleted only after its signed copy was written
				// successfully.
				inFiles[i].delete();
			}
		} else signedFiles = inFiles;
		logInfo(R.string.split_install, (Object) null);
		SessionInstaller sai = new SessionInstaller(context);
		// Success means installFiles did not return -1.
		return new Boolean(sai.installFiles(signedFiles) != -1);
	}

	@Override
	protected void finishTask(Boolean result) {
		NotificationHelper helper = new NotificationHelper(context);
		helper.setNotificationId(1010);
		helper.setChannelId("split_installer");
		// The channel is created before show so the notification has a channel to post to.
		helper.createChannel(context.getText(R.string.split_install), context.getText(R.string.split_install_toast));
		helper.show(context.getString(R.string.app_name), context.getString(R.string.split_install_toast));
		DirectoryUtils.processFile(outputDir);
		super.finishTask(result);
	}

}
