/*
 * Installs each given file through a SessionInstaller session and counts a return of -1 as
 * failure. On finish it posts a notification on the "split_installer" channel with the fixed id
 * 1010, whatever the outcome, then runs the base finish. No file browser is attached, and no
 * result dialog is shown.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.service.NotificationHelper;
import ru.solranor.apktool.util.sai.SessionInstaller;
import ru.solranor.apktoom.R;

public class SplitInstallTask2 extends FileTask {

	private Context context;

	public SplitInstallTask2(Context context) {
		super(context, (FileBrowser) null);
		this.context = context;
	}

	@Override
	protected int getTitleResId() {
		return R.string.install_session;
	}

	@Override
	protected boolean processFile(File file) {
		logInfo(R.string.split_install, (Object) null);
		// A new installer is created for each file, so no session state carries over between
		// files.
		return new SessionInstaller(context).installFile(file) != -1;
	}

	@Override
	protected void finishTask(Boolean result) {
		NotificationHelper notificationHelper = new NotificationHelper(context);
		notificationHelper.setNotificationId(1010);
		notificationHelper.setChannelId("split_installer");
		notificationHelper.createChannel(context.getText(R.string.split_install), context.getText(R.string.split_install_toast));
		notificationHelper.show(context.getString(R.string.app_name), context.getString(R.string.split_install_toast));
		super.finishTask(result);
	}

	@Override
	protected boolean shouldShowResult() {
		return false;
	}

}
