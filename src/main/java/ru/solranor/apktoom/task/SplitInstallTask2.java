/*
 * Installs each given file through PackageInstallHelper and, once the batch ends, posts an ongoing
 * notification on its own channel before the base class finishes.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.service.OngoingNotifier;
import ru.solranor.apktoom.util.sai.PackageInstallHelper;

public class SplitInstallTask2 extends AbstractTask {

	private Context context;

	public SplitInstallTask2(Context context) {
		super(context, null);
		this.context = context;
	}

	@Override
	protected int getTitleResId() {
		return R.string.install_session;
	}

	@Override
	protected boolean processFile(File fl) {
		info(R.string.split_install, (Object) null);
		PackageInstallHelper pih = new PackageInstallHelper(context);
		// An installFile result of -1 counts as failure; any other value counts as success.
		return pih.installFile(fl) != -1;
	}

	@Override
	protected void onFinished(Boolean aBoolean) {
		// Uses notification id 1010 on channel "split_installer"; the channel is created before
		// the notification is built.
		OngoingNotifier ongoingNotifier = new OngoingNotifier(context);
		ongoingNotifier.setNotificationId(1010);
		ongoingNotifier.setChannelId("split_installer");
		ongoingNotifier.createChannel(context.getText(R.string.split_install), context.getText(R.string.split_install_toast));
		ongoingNotifier.buildNotification(context.getString(R.string.app_name), context.getString(R.string.split_install_toast));
		super.onFinished(aBoolean);
	}
	
	@Override
	protected boolean isNotifiable() {
		return false;
	}
	
}
